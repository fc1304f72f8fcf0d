/*
 * Walks the title screens: the splash, the sound question at state 6, the menu and its sliding
 * pages, and the sound setting that settings[0] keeps across restarts on disk.
 */
package cat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest {
    private static int state() throws Exception {
        return (Integer) Phone.field(Phone.current(), "state");
    }

    private static int sound() throws Exception {
        return Phone.element(Phone.stat("cat.GameView", "settings"), 0);
    }

    @Test
    public void startShowsTheSplashThenTheSoundQuestion() throws Exception {
        Phone.start();
        assertEquals(true, Phone.field(Phone.current(), "splashShowing"));
        Phone.pastSplash();
        assertEquals(6, state());
        Phone.key(-4);
        // Answering with -4 stores 0 in settings[0]; answering with -1 stores 1.
        assertEquals(0, sound());
        assertEquals(0, state());
    }

    @Test
    public void theLeftSoftKeyTurnsTheSoundOff() throws Exception {
        Phone.start();
        Phone.pastSplash();
        // 5 is no answer, so the question stays at state 6.
        Phone.key(53);
        assertEquals(6, state());
        Phone.key(-1);
        assertEquals(1, sound());
        assertEquals(0, state());
    }

    @Test
    public void menuKeysFollowTheTransitionsAndSlideThePages() throws Exception {
        Phone.start();
        Phone.pastSplash();
        Phone.keys(-1, 50, 56, 56, 56);
        assertEquals(3, state());
        Phone.key(53);
        assertEquals(5, state());
        assertEquals(0xEEE4B1, Phone.element(Phone.stat("cat.GameView", "colorTable"), 1));
        Phone.press(54);
        // Holding 6 starts a slide that ends on state 7; another 6 stays there, and 4 slides back
        // to 5.
        Phone.waitFor(() -> (Boolean) Phone.field(Phone.current(), "sliding"), 1000);
        Phone.release(54);
        Phone.waitFor(() -> !(Boolean) Phone.field(Phone.current(), "sliding"), 2000);
        assertEquals(7, state());
        Phone.key(54);
        assertEquals(7, state());
        Phone.key(52);
        Phone.waitFor(() -> !(Boolean) Phone.field(Phone.current(), "sliding"), 2000);
        assertEquals(5, state());
        Phone.key(-4);
        assertEquals(3, state());
    }

    @Test
    public void theSoundSwitchAndExitSaveTheChoiceForTheNextStart() throws Exception {
        Phone.startOnDisk();
        Phone.pastSplash();
        Phone.keys(-1, 56, 56, 53);
        assertEquals(0, sound());
        Phone.keys(56, 56, 53);
        // 8, 8, 5 from the menu exits, so the current MIDlet is no longer cat.gameMIDlet.
        assertNotEquals("cat.gameMIDlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
        Phone.startOnDisk();
        // The setting is read at start, before the splash ends, so it came from the disk record.
        assertEquals(0, sound());
        Phone.pastSplash();
        Phone.keys(-4, 56, 56, 53);
        assertEquals(1, sound());
        // No exit came before this restart, so the switch alone wrote the new value.
        Phone.startOnDisk();
        assertEquals(1, sound());
    }
}
