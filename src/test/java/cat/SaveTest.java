/*
 * Checks that pausing stores the game and Continue restores it, in the same run and after a
 * restart that rebuilds the scene from a record store on disk.
 */
package cat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class SaveTest {
    private static final String SCENE = "cat.engine.GameScene";

    /** Walks to the top, takes item 1 with the hand, closes its text and pauses. */
    private static void takeItemAndPause() throws Exception {
        Phone.hold(50, 3200);
        // 5 opens the bar and 5 takes item 1; the 2 and -4 that follow must end on cat.GameView in
        // state 1, the pause screen.
        Phone.keys(53, 53, 50, -4);
        Phone.waitFor(() -> "cat.GameView".equals(Phone.className()), 3000);
        assertEquals(1, Phone.field(Phone.current(), "state"));
    }

    private static void assertSameGame() throws Exception {
        Phone.waitFor(() -> SCENE.equals(Phone.className()), 3000);
        Thread.sleep(300);
        assertEquals(0, Phone.intStat(SCENE, "stage"));
        assertEquals(97, Phone.intStat(SCENE, "targetX"));
        assertEquals(2, Phone.intStat(SCENE, "targetY"));
        // Direction 3 is up in GameData.keyBindings, the way the hero last walked.
        assertEquals(3, Phone.intStat(SCENE, "heroDirection"));
        assertEquals(100, Phone.element(Phone.stat(SCENE, "vars"), 0));
        assertEquals(1, Phone.element(Phone.field(Phone.current(), "inventory"), 1));
        assertEquals(-1, Phone.element(Phone.field(Phone.current(), "inventory"), 2));
    }

    @Test
    public void pauseSavesAndContinueGoesOnWithTheSameGame() throws Exception {
        Phone.newGame();
        Displayable game = Phone.current();
        takeItemAndPause();
        Phone.key(53);
        assertSameGame();
        // Continue in the same run shows the very same scene object, and walking down still moves
        // the hero.
        assertSame(game, Phone.current());
        Phone.hold(56, 600);
        assertEquals(true, Phone.intStat(SCENE, "targetY") > 2);
    }

    @Test
    public void continueAfterARestartRebuildsTheGameFromTheRecord() throws Exception {
        Phone.startOnDisk();
        Phone.pastSplash();
        Phone.keys(-4, 53);
        Phone.waitFor(() -> SCENE.equals(Phone.className()), 3000);
        Thread.sleep(300);
        takeItemAndPause();
        Phone.keys(56, 56, 56, 53);
        Phone.startOnDisk();
        Phone.pastSplash();
        // After the restart -1 answers the sound question, then 8 and 5 pick Continue, which must
        // rebuild the game saved in the first run.
        Phone.keys(-1, 56, 53);
        assertSameGame();
    }
}
