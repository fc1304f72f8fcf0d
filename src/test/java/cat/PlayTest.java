/*
 * Plays levels 0 and 9 through Phone: each test starts a fresh game, drives it with held keys and
 * single presses, and reads the scene's static fields and the current canvas's fields by
 * reflection. Walk times are long enough to reach a wall or hotspot, so results rest on where
 * movement stops, not on exact timing.
 */
package cat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

public class PlayTest {
    /**
     * These are MIDP key codes: 50, 56, 52 and 54 are the digit keys 2, 8, 4 and 6, which
     * GameData.keyBindings maps to up, down, left and right, and 53 is the 5 key that opens and
     * uses the item bar.
     */
    private static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIVE = 53;
    private static final String SCENE = "cat.engine.GameScene";

    private static int x() throws Exception {
        return Phone.intStat(SCENE, "targetX");
    }

    private static int y() throws Exception {
        return Phone.intStat(SCENE, "targetY");
    }

    private static Object hero() throws Exception {
        // Sprite 0 of the current level is the hero whose frame and x the tests read.
        return Array.get(Phone.field(Phone.field(Phone.current(), "level"), "sprites"), 0);
    }

    private static int var(int index) throws Exception {
        return Phone.element(Phone.stat(SCENE, "vars"), index);
    }

    private static int slot(int index) throws Exception {
        return Phone.element(Phone.field(Phone.current(), "inventory"), index);
    }

    private static int scriptPc() throws Exception {
        return (Integer) Phone.field(Phone.current(), "scriptPc");
    }

    /** Opens the item bar, moves the cursor right the given number of times and uses the item. */
    private static void use(int rightSteps) throws Exception {
        // The second 5 uses the item under the cursor on the touched hotspot, so rightSteps 0 uses
        // slot 0, the hand.
        Phone.key(FIVE);
        for (int i = 0; i < rightSteps; i++) {
            Phone.key(RIGHT);
        }
        Phone.key(FIVE);
    }

    @Test
    public void newGameStartsOnLevelZeroWithTheHand() throws Exception {
        Phone.newGame();
        assertEquals(0, Phone.intStat(SCENE, "stage"));
        assertEquals(97, x());
        assertEquals(42, y());
        assertEquals(0, slot(0));
        assertEquals(-1, slot(1));
        assertEquals(-1, Phone.intStat(SCENE, "hotspotKind"));
    }

    @Test
    public void walkingStopsAtWallsAndEdgesAndTheViewFollows() throws Exception {
        Phone.newGame();
        Phone.press(RIGHT);
        Thread.sleep(400);
        int frame = ((Number) Phone.field(hero(), "frame")).intValue();
        Thread.sleep(200);
        assertNotEquals(frame, ((Number) Phone.field(hero(), "frame")).intValue());
        Thread.sleep(3000);
        Phone.release(RIGHT);
        Thread.sleep(200);
        // After about 3.6 s walking right the hero rests at x 151 and the view has scrolled 46 to
        // follow; walking back left undoes the scroll.
        assertEquals(151, x());
        assertEquals(46, Phone.intStat(SCENE, "scrollX"));
        Phone.hold(LEFT, 5000);
        assertEquals(40, x());
        assertEquals(0, Phone.intStat(SCENE, "scrollX"));
        Phone.hold(DOWN, 4000);
        assertEquals(92, y());
        Phone.hold(UP, 6000);
        assertEquals(2, y());
    }

    @Test
    public void itemBarUsesTheSelectedItemOnTheTouchedHotspot() throws Exception {
        Phone.newGame();
        Phone.hold(UP, 3200);
        // Walking up for 3.2 s ends on the hotspot of kind 3, which event 0 ties to taking item 1.
        assertEquals(3, Phone.intStat(SCENE, "hotspotKind"));
        Phone.key(FIVE);
        assertEquals(true, Phone.field(Phone.current(), "menuOpen"));
        Phone.key(FIVE);
        assertEquals(false, Phone.field(Phone.current(), "menuOpen"));
        assertEquals(1, slot(1));
        Phone.key(-1);
        Phone.key(FIVE);
        // Only slots 0 and 1 are filled, so two steps right stop at cursor 1 and two steps left
        // stop at 0.
        Phone.keys(RIGHT, RIGHT);
        assertEquals(1, Phone.field(Phone.current(), "menuCursor"));
        Phone.keys(LEFT, LEFT);
        assertEquals(0, Phone.field(Phone.current(), "menuCursor"));
    }

    @Test
    public void takeAnItemReadItsTextAndChangeIt() throws Exception {
        Phone.newGame();
        Phone.hold(UP, 3200);
        use(0);
        assertEquals(1, slot(1));
        assertEquals(100, var(0));
        // scriptPc 0 means the item's text is showing; soft key -1 closes it, setting it to -1.
        assertEquals(0, scriptPc());
        Phone.key(-1);
        assertEquals(-1, scriptPc());
        Phone.hold(DOWN, 6000);
        assertEquals(92, y());
        // One step right selects item 1; using it on the kind 5 hotspot runs event 2, turning it
        // into item 2 and setting var 3.
        use(1);
        assertEquals(2, slot(1));
        assertEquals(100, var(3));
        assertEquals(1, scriptPc());
        Phone.key(-1);
        Phone.hold(LEFT, 5000);
        // With var 3 set, the kind 6 hotspot no longer pushes back, so the hero reaches x 1.
        assertEquals(1, x());
    }

    private static int lampFrame() throws Exception {
        // Sprite 10 is the lamp whose picture GameData.spriteRects takes from var 2; getFrame is
        // called by reflection because the class lives in the emulator's loader.
        Object lamp = Array.get(Phone.field(Phone.field(Phone.current(), "level"), "sprites"), 10);
        return ((Number) lamp.getClass().getMethod("getFrame").invoke(lamp)).intValue();
    }

    @Test
    public void theHandFlipsASwitchAndItsPicture() throws Exception {
        Phone.newGame();
        Phone.hold(RIGHT, 3000);
        assertEquals(4, Phone.intStat(SCENE, "hotspotKind"));
        use(0);
        // Event 1 flips var 2 between 0 and 1 on each use, and the lamp frame follows.
        assertEquals(1, var(2));
        assertEquals(1, lampFrame());
        use(0);
        assertEquals(0, var(2));
        assertEquals(0, lampFrame());
    }

    @Test
    public void theGuardPushesBackAndVibratesUntilItsVarIsSet() throws Exception {
        Phone.newGame();
        Phone.hold(DOWN, 4000);
        int before = VibratingDevice.vibrations;
        Phone.hold(LEFT, 3000);
        // Var 3 is still 0, so hotspot kind 6 keeps the hero at x 16 or more and the device count
        // rises.
        assertTrue(((Number) Phone.field(hero(), "x")).intValue() >= 16);
        assertTrue(VibratingDevice.vibrations > before);
    }

    @Test
    public void aDoorLoadsAnotherLevel() throws Exception {
        Phone.newGame();
        Phone.hold(LEFT, 3000);
        use(0);
        // Event 3 sends the hero through the door to stage 9 at 97, 42; waitFor allows for the
        // level load.
        Phone.waitFor(() -> Phone.intStat(SCENE, "stage") == 9 && x() == 97, 3000);
        assertEquals(42, y());
    }

    /** Starts a new game, walks across for 3 s, then along for the given time, and uses the hand. */
    private static void walkAndUse(int across, int along, long millis) throws Exception {
        Phone.newGame();
        Phone.hold(across, 3000);
        Phone.hold(along, millis);
        use(0);
    }

    private static int encounterType() throws Exception {
        return ((Number) Phone.field(Phone.current(), "encounterType")).intValue();
    }

    @Test
    public void aConversationTurnsItsPagesWithTheRightSoftKey() throws Exception {
        walkAndUse(RIGHT, DOWN, 4000);
        assertEquals(0, encounterType());
        Phone.keys(-4, -4);
        // Two presses of -4 reach page index 2 of encounterData[0]; a third ends the conversation
        // without changing the stage.
        assertEquals(2, Phone.field(Phone.field(Phone.current(), "encounter"), "frameIndex"));
        Phone.key(-4);
        assertEquals(-1, encounterType());
        assertEquals(0, Phone.intStat(SCENE, "stage"));
    }

    private static void openCodeLock() throws Exception {
        walkAndUse(RIGHT, UP, 3200);
        assertEquals(1, encounterType());
    }

    @Test
    public void theCodeLockOpensWithTheCodeAfterACorrection() throws Exception {
        openCodeLock();
        // Three digits then -1 keep the lock showing.
        Phone.keys(53, 50, 56, -1);
        assertEquals(1, encounterType());
        // Here 5, 2, 8, 6, # and 0: the test expects # to take back the 6, leaving 5 2 8 0, which
        // matches GameData.codeDigits, sets var 22 and starts the sway through var 25.
        Phone.keys(53, 50, 56, 54, 35, 48, -1);
        assertEquals(-1, encounterType());
        assertEquals(100, var(22));
        assertEquals(0, var(24));
        assertEquals(1, var(25));
    }

    @Test
    public void threeWrongCodesEndTheLockAndMinusFourLeavesIt() throws Exception {
        openCodeLock();
        // Wrong codes 0000 and 2222 keep the lock; the third, 8888, ends it with var 24 set and
        // var 22 clear, so the hand reopens the lock and -4 leaves it.
        Phone.keys(48, 48, 48, 48, -1, 50, 50, 50, 50, -1);
        assertEquals(1, encounterType());
        Phone.keys(56, 56, 56, 56, -1);
        assertEquals(-1, encounterType());
        assertEquals(0, var(22));
        assertEquals(100, var(24));
        use(0);
        assertEquals(1, encounterType());
        Phone.key(-4);
        assertEquals(-1, encounterType());
    }

    private static void waitForLevelNine() throws Exception {
        Phone.waitFor(() -> Phone.intStat(SCENE, "stage") == 9 && x() == 2 && y() == 34, 3000);
    }

    /** Walks to the message picture (a mode 2 encounter) and leaves it with -4. */
    private static void throughTheMessagePicture() throws Exception {
        walkAndUse(LEFT, DOWN, 4000);
        // Mode 2 is the message picture of event 6; leaving it with -4 runs on to level 9.
        assertEquals(2, encounterType());
        Phone.key(-4);
        waitForLevelNine();
    }

    @Test
    public void theMessageScreenLeadsToLevelNine() throws Exception {
        walkAndUse(LEFT, UP, 3200);
        // Event 7 shows the message screen and puts item 3 in slot 1.
        assertEquals(true, Phone.field(Phone.current(), "showingMessage"));
        assertEquals(3, slot(1));
        Phone.key(-4);
        waitForLevelNine();
    }

    @Test
    public void theEndingShowsItsTextsThenCreditsAndDropsTheSave() throws Exception {
        throughTheMessagePicture();
        // On level 9 the hand at hotspot kind 3 runs event 8; -4 moves to the credits and 8
        // returns to the title canvas at state 0 with savedData dropped.
        use(0);
        assertEquals(true, Phone.field(Phone.current(), "showingEnding"));
        Phone.key(-4);
        assertEquals(true, Phone.field(Phone.current(), "showingCredits"));
        Phone.key(DOWN);
        Phone.waitFor(() -> "cat.GameView".equals(Phone.className()), 3000);
        assertEquals(0, Phone.field(Phone.current(), "state"));
        assertEquals(null, Phone.stat("cat.GameView", "savedData"));
    }
}
