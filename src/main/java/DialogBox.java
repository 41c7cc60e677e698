/*
 * Plays one MIDI resource at a time through a single static Player, with curIdx holding the loaded
 * track index or -1 when none is loaded. play closes any previous player, loads and starts the new
 * track, then applies the stored volume. stop, pause, resume and setVolume do nothing to the
 * player while curIdx is -1. The track constants are consecutive track indexes from 0 to 9.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class DialogBox {

	/**
	 * Each track constant is the previous one plus one, so inserting a new one shifts every later
	 * value.
	 */
	public static byte TRACK_TITLE = 0;//0
	public static byte TRACK_MENU = (byte)(TRACK_TITLE + 1);//1
	public static byte TRACK_BATTLE = (byte)(TRACK_MENU + 1);//2
	public static byte TRACK_VICTORY = (byte)(TRACK_BATTLE + 1);//3
	public static byte TRACK_DEFEAT = (byte)(TRACK_VICTORY + 1);//4
	public static byte TRACK_SHOP = (byte)(TRACK_DEFEAT + 1);//5
	public static byte TRACK_MAP = (byte)(TRACK_SHOP + 1);//6
	public static byte TRACK_BOSS = (byte)(TRACK_MAP + 1);//7
	public static byte TRACK_ENDING = (byte)(TRACK_BOSS + 1);//8
	public static byte TRACK_EXTRA = (byte)(TRACK_ENDING + 1);//9
	
	
	private static Player player;
	
	/**
	 * Every public control method checks this before touching player.
	 */
	private static int curIdx = -1;
	/**
	 * Loop count given to the most recent play call.
	 */
	private static int currentLoop = -1;
	public DialogBox() {
	}
	
	/**
	 * 加载音乐
	 * @param nIndex
	 */
	private static void loadMidi(int nIndex, int nLoop)
	{
		//open a InputStream
		InputStream stream = "".getClass().getResourceAsStream("/mid/" + nIndex + ".mid");
		//create a player and config it
		try {
			// The resource path is /mid/<index>.mid, so index 3 loads /mid/3.mid; setLoopCount
			// comes before start because a started MIDP player rejects it.
			player = Manager.createPlayer(stream, "audio/midi");
			player.realize();
			player.prefetch();
			player.setLoopCount(nLoop);
		} catch (Exception e) {
			e.printStackTrace();
			// play set curIdx before this load; clearing it lets a later play try the track again.
			curIdx = -1;
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Kept between tracks in the range 0 to 100 and applied to each new player in play.
	 */
	static int volume = 50;
	
	/**
	 * 设置音量
	 * @param level
	 */
	public static void setVolume(int level)
	{
		// Clamped so that 130 becomes 100 and -5 becomes 0; it is stored even with no track so the
		// next play uses it.
		volume = level;
		volume = Math.max(0, volume);
		volume = Math.min(100, volume);
		
		if (curIdx == -1)
		{
			return;
		}
		((VolumeControl)(((Controllable)player).getControl("VolumeControl"))).setLevel(volume);
	}
	
	/**
	 * 新建音乐
	 * @param nIndex
	 */
	public static void play(int nIndex, int nLoop)
	{
		if (nIndex == -1)
		{
			return;
		}
		
		// Asking for the loaded track keeps it playing without a restart, even if nLoop differs.
		if (nIndex == curIdx)
		{
			return;
		}
		if (curIdx != -1)
		{
			// The old player is closed before loadMidi replaces the static reference to it.
			releasePlayer();
		}
		curIdx = nIndex;
		currentLoop = nLoop;
		loadMidi(nIndex, nLoop);
		try {
			player.start();
			// Applies the stored level to the newly created player.
			setVolume(volume);
		} catch (Exception e) {
		}
	}
	
	private static void releasePlayer()
	{
		//close player
		try {
			player.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * 停止当前播放
	 */
	public static void stop()
	{
		if (curIdx == -1)
		{
			return;
		}
		try {
			player.close();
			// curIdx is cleared only if close does not throw.
			curIdx = -1;
		} catch (Exception e) {
		}
	}
	
	/**
	 * 暂停播放
	 */
	public static void pause()
	{
		if (curIdx == -1)
		{
			return;
		}
		try {
			// Player.stop keeps the player and its media position, so resume continues from the
			// same point.
			player.stop();
		} catch (Exception e) {
		}
	}
	
	/**
	 * 重新开始播放
	 */
	public static void resume()
	{
		if (curIdx == -1)
		{
			return;
		}
		try {
			player.start();
		} catch (Exception e) {
		}
	}
}
