/*
 * Plays at most one MIDI track at a time, loaded from /mid/<trackId>.mid into a single shared
 * Player. currentTrack is -1 when nothing is loaded, and pause, restart, release and setVolume
 * leave the player alone in that state. play replaces any loaded track and applies the stored
 * volume before starting.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    public static byte TRACK_TITLE = 0;
    public static byte TRACK_MENU = 1;
    public static byte TRACK_BATTLE = 2;
    public static byte TRACK_VICTORY = 3;
    public static byte TRACK_DEFEAT = 4;
    public static byte TRACK_SHOP = 5;
    public static byte TRACK_MAP = 6;
    public static byte TRACK_BOSS = 7;
    public static byte TRACK_ENDING = 8;
    public static byte TRACK_EXTRA = 9;
    private static Player player;
    private static int currentTrack = -1;
    private static int currentLoop = -1;
    static int volume = 50;

    private static void loadMidi(int trackId, int loopCount) {
        // Track 3 loads /mid/3.mid; the loop count goes straight to setLoopCount, where -1 means
        // loop forever.
        InputStream midiStream = "".getClass().getResourceAsStream("/mid/" + trackId + ".mid");
        try {
            player = Manager.createPlayer(midiStream, "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(loopCount);
            midiStream.close();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    public static void setVolume(int level) {
        volume = level;
        // Clamped to 0 to 100: 130 becomes 100 and -5 becomes 0; the level reaches the player only
        // when a track is loaded, otherwise it is kept for the next play.
        volume = Math.max(0, volume);
        volume = Math.min(100, volume);
        if (currentTrack != -1) {
            ((VolumeControl) ((Controllable) player).getControl("VolumeControl"))
                    .setLevel(volume);
            return;
        }
    }

    public static void play(int trackId, int loopCount) {
        if (trackId == -1) {
            return;
        }

        // Asking for the track already loaded leaves the player as it is, even when paused.
        if (trackId == currentTrack) {
            return;
        }

        if (currentTrack != -1) {
            closePlayer();
        }

        currentTrack = trackId;
        currentLoop = loopCount;
        loadMidi(trackId, loopCount);
        try {
            setVolume(volume);
            player.start();
            return;
        } catch (Exception ex) {
        }
    }

    private static void closePlayer() {
        try {
            player.close();
            return;
        } catch (Exception ex) {
        }
    }

    public static void release() {
        if (currentTrack == -1) {
            return;
        }
        try {
            player.close();
            // Resetting currentTrack lets a later play of the same id load it again.
            currentTrack = -1;
            return;
        } catch (Exception ex) {
        }
    }

    public static void pause() {
        if (currentTrack == -1) {
            return;
        }
        try {
            player.stop();
            return;
        } catch (Exception ex) {
        }
    }

    public static void restart() {
        if (currentTrack == -1) {
            return;
        }
        try {
            // A failed rewind is ignored so start is still tried.
            player.setMediaTime(0L);
        } catch (MediaException ex) {
        }
        try {
            player.start();
            return;
        } catch (Exception ex) {
        }
    }
}
