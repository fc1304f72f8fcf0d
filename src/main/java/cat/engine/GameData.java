package cat.engine;

import cat.ui.GameView;

import javax.microedition.lcdui.Canvas;

/**
 * The game's tables. texts is filled from "/m.d" by cat.GameView; the rest is the content of the
 * shipped levels 0 and 9.
 */
public class GameData {
    // Glyph texts, each with the two header bytes that drawText skips.
    public static byte[][] texts;

    // All start at 0; 100 marks a flag as set. Var 0 marks item 1 as taken, 2 is the switch, 3 lets
    // the hero past the guard; 22 to 24 are written by the code lock, 25 and 26 drive the sway that
    // an opened lock starts.
    public static byte[] initialVars = new byte[27];

    public static byte[] codeDigits = {5, 2, 8, 0};

    // Each event is type, hotspot kind, hero direction (-1 for any), stage, then the parameters that
    // runScriptEvents reads for that type.
    public static short[][] events = {
        // the hand takes item 1 and sets var 0
        {6, 3, -1, 0, 1, 0, 0},
        // the hand flips switch var 2
        {5, 4, -1, 0, 0, 2},
        // item 1 becomes item 2 and sets var 3, which lets the hero past the guard
        {4, 5, -1, 0, 1, 2, 3, 1},
        // door to level 9
        {0, 7, -1, 0, 9, 0, 97, 42, 0, -1},
        // conversation with the pages of encounterData[0]
        {3, 8, -1, 0, 0, 0, 0, -1, -1, 0, -1, 0},
        // code lock, while var 22 is clear
        {3, 9, -1, 0, 0, 1, 1, 22},
        // message picture, then level 9
        {3, 10, -1, 0, 0, 2, 2, -1},
        // message screen while vars 6 to 9 are clear; hands over item 3
        {13, 11, -1, 0, 11, 0, 6, 7, 8, 9, -1, -1, -1, -1, 3},
        // the ending, on level 9
        {13, 3, -1, 9, 12, 0, 5, 0}
    };

    // Hero action of each key: 1 left, 2 right, 3 up, 4 down.
    public static int[][] keyBindings = {{Canvas.KEY_NUM4, 1}, {Canvas.KEY_NUM6, 2}, {Canvas.KEY_NUM2, 3}, {Canvas.KEY_NUM8, 4},
        {GameView.KEY_LEFT, 1}, {GameView.KEY_RIGHT, 2}, {GameView.KEY_UP, 3}, {GameView.KEY_DOWN, 4}};

    // Type 8: kind, -1, stage, var; the hotspot pushes the hero back while the var is 0.
    public static short[][] hotspots = {{8, 6, -1, 0, 3}};

    // Mode 0 pages are portrait, text, first line; modes 1 and 2 only hold a first byte.
    public static byte[][] encounterData = {{0, 2, 1, 1, 3, 1, 2, 4, 1}, {0}, {0}};

    public static byte[][][] animations = {};

    // Picture rectangles in the level image of sprite types 10 (lamp, from var 2) and 11 (guard, from
    // var 3).
    public static short[][] spriteRects = {{0, 100, 10, 10}, {20, 100, 10, 20}};

    public static short[][] clipRects = new short[80][];

    static {
        // the item bar above and below the map view
        clipRects[78] = new short[]{0, 0, 130, 5};
        clipRects[79] = new short[]{0, 5, 130, 41};
    }
}
