import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootShowsTheTitleAndMakesTheStore() {
        GameRunner g = GameRunner.start();
        g.press(GameRunner.FIRE); // any key skips a logo; the next one ends by itself
        g.awaitState(12); // sound prompt
        g.press(GameRunner.SOFT_LEFT); // sound on
        g.awaitState(2); // title menu, after the loading bar and the intro
        byte[][] bs = g.records("bs");
        assertEquals(4, bs.length); // three empty slots, then the purchase flags
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(new byte[4], bs[i]);
        }
    }
}
