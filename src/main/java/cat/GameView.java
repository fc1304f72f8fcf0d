/*
 * Runs the title and menu screens that come before play: a GameLoop repaints it through
 * renderScene, and keyPressed moves between menu states. The constructor reads settings from the
 * record store and the splash image, then loadGameData parses the binary /m.d into colours, sprite
 * frames, placed items, scenes, key transition rows, messages and text groups. The current state
 * indexes both scenes and stateTransitions: drawScene paints that scene, and updateSlide animates
 * a horizontal slide between the old scene and the new one. Starting or continuing play stops the
 * loop, drops the menu images and hands the screen to a GameScene, and resume later restarts the
 * loop.
 */
package cat;

import cat.engine.GameData;
import cat.engine.GameLoop;
import cat.engine.GameScene;
import cat.ui.BaseView;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameView extends BaseView {
    private gameMIDlet midlet      = null;
    private GameScene gameScene    = null;
    private GameLoop animator;
    /**
     * Per-frame slide increments. slideStep starts at 2 and stays on the last entry once it gets
     * there, so a slide moves 8, 16, 32, 32 and so on pixels.
     */
    private static byte[] stepSizes;
    private boolean sliding;
    private int slideOffset;
    private int slideDirection;
    private int slideStep;
    /**
     * State before the last handled key, drawn as the outgoing layer of a slide.
     */
    private int savedState;
    /**
     * State after the last handled key, drawn as the incoming layer of a slide.
     */
    private int lastState;
    private boolean splashShowing;
    private long splashStart;
    /**
     * Milliseconds of splash left; each splash frame subtracts the time since the previous one.
     */
    private long splashDuration = 3000L;
    /**
     * Four values from the data file; drawLayer passes them as the clip, and [2] is the slide
     * distance.
     */
    private static short[] spriteBounds;
    /**
     * Source x in glyphSheet for each character code; glyphWidths gives the matching width.
     */
    public static final int[] glyphX;
    public static final byte[] glyphWidths;
    /**
     * Two values stored as the first two bytes of record 1. [0] is 0 when title music is on and
     * also picks frame variants for item codes 40–79; [1] picks variants for codes 80–159.
     */
    public static int[] settings;
    /**
     * The bytes of record 1 after the two settings, handed to GameScene to rebuild a game.
     */
    private static byte[] savedData;
    private static boolean hasSavedData;
    private int currentPhase = 0;
    private static Image spriteSheet;
    private static Image tileSheet;
    private static Image splashImage;
    public static Image glyphSheet;
    int readPos = 0;
    private int spriteCount;
    /**
     * Four values per frame, in the same layout drawText builds for a glyph: source x, source y,
     * width, height.
     */
    private short[][] spriteFrames;
    private static int colorCount;
    private static int[] colorTable;
    private int rectCount;
    /**
     * Five values per placed item: first frame (plus 100 for sliding items), x, y, background
     * colour index or 100 for none, and the count of animation frames.
     */
    private int[][] spriteRects;
    private int sceneCount;
    private int[][] scenes;
    private int reserved;
    /**
     * One row of seven target codes per state, indexed by the action column that keyMap gives a
     * key.
     */
    private int[][] stateTransitions;
    private int messageCount;
    private byte[][] messages;
    private int groupCount;
    private byte[][] groups;
    /**
     * [0] is the state resume uses without saved data, [1] the state with it.
     */
    private int[] startStates;
    /**
     * Indexes scenes and stateTransitions; 6 is the sound question shown first.
     */
    private int state = 1;
    private boolean suspended;
    /**
     * Counts rendered frames and picks the frame of animated items.
     */
    private int frameCounter;
    public int lastTextWidth = 0;
    private byte[] data;
    /**
     * Pairs of key code and action column. Columns 0–3 come from up, down, left and right (or 2,
     * 8, 4, 6), column 4 from 5, fire and -1, column 5 from the right soft key.
     */
    public static final int[][] keyMap;

    /**
     * Settings load before anything else. The splash image loads next; if it fails, splashShowing
     * stays false and the sprite sheet loads at once instead. State 6 sends the first key to
     * answerSoundQuestion.
     */
    public GameView(gameMIDlet gameMidlet) {
        midlet = gameMidlet;
        suspended = false;
        loadSettings();
        loadImages(3);
        if (splashShowing) {
            splashStart = System.currentTimeMillis();
        } else {
            loadImages(1);
        }
        loadGameData();
        loadPlayer(0, "/0.s", "audio/x-mid");
        state = 6;
        frameCounter = 0;
        sliding = false;
        slideOffset = 0;
        animator = new GameLoop(this, 100);
        animator.start();
    }

    /**
     * Returns the byte at readPos as 0–255 and advances readPos by one.
     */
    private short readUnsignedByte() {
        return (short) (data[readPos++] & 255);
    }

    /**
     * Same as readUnsignedByte, but reads position i and leaves readPos alone.
     */
    private short peekUnsignedByte(int i) {
        return (short) (data[i] & 255);
    }

    /**
     * Reads all of /m.d into data, then parses sections in a fixed order. Each section is a count
     * byte followed by fixed or length-prefixed records, so the reads must follow the file layout
     * exactly.
     */
    private void loadGameData() {
        InputStream inputStream = null;
        try {
            inputStream = getClass().getResourceAsStream("/m.d");
            // available() is taken as the full length of the resource.
            data = new byte[inputStream.available()];
            new DataInputStream(inputStream).readFully(data);
        } catch (Exception e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        readPos = 0;
        startStates = new int[2];
        startStates[0] = readUnsignedByte();
        startStates[1] = readUnsignedByte();
        spriteBounds = new short[4];
        spriteBounds[0] = readUnsignedByte();
        spriteBounds[1] = readUnsignedByte();
        spriteBounds[2] = readUnsignedByte();
        spriteBounds[3] = readUnsignedByte();
        spriteCount = readUnsignedByte();
        spriteFrames = new short[spriteCount][4];
        for (int i = 0; i < spriteCount; i++) {
            for (int j = 0; j < 4; j++) {
                spriteFrames[i][j] = readUnsignedByte();
            }
        }
        colorCount = readUnsignedByte();
        colorTable = new int[colorCount];
        for (int i = 0; i < colorCount; i++) {
            // three bytes, most significant first
            colorTable[i] = ((data[readPos + 2] & 255) + ((data[readPos + 1] & 255) * 256)) + ((data[readPos] & 255) * 65536);
            // For bytes 1, 2, 3 the colour is 3 + 2*256 + 1*65536 = 66051.
            readPos += 3;
        }
        rectCount = readUnsignedByte();
        spriteRects = new int[rectCount][5];
        for (int i = 0; i < rectCount; i++) {
            for (int j = 0; j < 5; j++) {
                spriteRects[i][j] = readUnsignedByte();
            }
        }
        sceneCount = readUnsignedByte();
        scenes = new int[sceneCount][];
        for (int i = 0; i < sceneCount; i++) {
            // A count byte n, then n+1 bytes. Element 0 is the background: below 100 it indexes
            // colorTable, otherwise it picks a fill. The rest are item codes for drawScene.
            int[] scene = new int[(readUnsignedByte() + 1)];
            for (int j = 0; j < scene.length; j++) {
                scene[j] = readUnsignedByte();
            }
            scenes[i] = scene;
        }
        // No count byte here: there is one row per scene, so state numbers index both arrays.
        stateTransitions = new int[sceneCount][7];
        for (int i = 0; i < sceneCount; i++) {
            for (int j = 0; j < 7; j++) {
                stateTransitions[i][j] = readUnsignedByte();
            }
        }
        messageCount = readUnsignedByte();
        messages = new byte[messageCount][];
        for (int i = 0; i < messageCount; i++) {
            // A count byte n, then n+2 bytes: two header bytes, which drawText skips and uses [1]
            // as an x offset, and n character codes.
            byte[] message = new byte[(readUnsignedByte() + 2)];
            for (int j = 0; j < message.length; j++) {
                message[j] = (byte) readUnsignedByte();
            }
            messages[i] = message;
        }
        groupCount = readUnsignedByte();
        groups = new byte[groupCount][];
        for (int i = 0; i < groupCount; i++) {
            // A count byte n, then n+3 bytes: x, y, line spacing, then n message indices.
            byte[] group = new byte[(readUnsignedByte() + 3)];
            for (int j = 0; j < group.length; j++) {
                group[j] = (byte) readUnsignedByte();
            }
            groups[i] = group;
        }
        // the rest of the file holds texts, each terminated by 0xFF
        int remaining = data.length - readPos;
        int textCount = 0;
        int[] textLengths = new int[90];
        int runLength = 0;
        // The first pass measures each run up to and including its 0xFF. For bytes 5 9 255 7 255
        // it records lengths 3 and 2; bytes after the last 0xFF are not counted.
        for (int offset = 0; offset < remaining; offset++) {
            runLength++;
            if (peekUnsignedByte(readPos + offset) == 255) {
                textLengths[textCount] = runLength;
                runLength = 0;
                textCount++;
            }
        }
        GameData.texts = new byte[textCount][];
        for (int t = 0; t < textCount; t++) {
            // Each text gets the header bytes 2 and 0 and then its codes from index 2. The 0xFF is
            // read as -1 and not stored, so the run 5 9 255 becomes {2, 0, 5, 9}.
            GameData.texts[t] = new byte[(textLengths[t] + 1)];
            GameData.texts[t][0] = 2;
            GameData.texts[t][1] = 0;
            for (int ch = 0; ch < textLengths[t]; ch++) {
                byte value = (byte) readUnsignedByte();
                if (value != -1) {
                    GameData.texts[t][ch + 2] = value;
                }
            }
        }
    }

    /**
     * A positive phase is kept in currentPhase so resume can load the same images again; phase 0
     * only drops references and leaves currentPhase as it was. glyphSheet loads once and is never
     * dropped. A failed load leaves the field unchanged.
     */
    private void loadImages(int phase) {
        if (phase > 0) {
            currentPhase = phase;
        }
        try {
            if (glyphSheet == null) {
                glyphSheet = Image.createImage("/f.p");
            }
            switch (phase) {
                case 0:
                    spriteSheet = null;
                    tileSheet = null;
                    splashImage = null;
                    System.gc();
                    return;
                case 1:
                    spriteSheet = Image.createImage("/m.p");
                    return;
                case 2:
                    spriteSheet = Image.createImage("/m.p");
                    tileSheet = Image.createImage("/t.p");
                    return;
                case 3:
                    // splashShowing becomes true only if createImage returns.
                    splashShowing = false;
                    splashImage = Image.createImage("/p.p");
                    splashShowing = true;
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
        }
    }

    private void resetAudio() {
        // Game events load their own music into player 0, so the title music is loaded again.
        loadPlayer(0, "/0.s", "audio/x-mid");
    }

    /**
     * i is the state. While the splash shows, each call draws it and counts down splashDuration.
     * With frames 100 ms apart, the count goes below zero after about 30 frames, phase 1 images
     * load, and the scene is drawn in the same call.
     */
    private void drawScene(Graphics graphics, int i) {
        if (splashShowing) {
            graphics.drawImage(splashImage, graphics.getClipWidth() >> 1, graphics.getClipHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
            splashDuration -= System.currentTimeMillis() - splashStart;
            if (splashDuration >= 0) {
                splashStart = System.currentTimeMillis();
                return;
            }
            splashShowing = false;
            loadImages(0);
            loadImages(1);
        }
        // State 12 is always black. A background code of 100 or more draws tileSheet only outside
        // states 6–13, and black inside them.
        if (i != 12) {
            if (scenes[i][0] < 100) {
                fillScreen(graphics, colorTable[scenes[i][0]]);
            } else if (state < 6 || state > 13) {
                graphics.drawImage(tileSheet, 0, 0, 0);
            } else {
                fillScreen(graphics, 0);
            }
        } else {
            fillScreen(graphics, 0);
        }
        // For example, code 85 draws item 5 with frame variant settings[1], and code 165 draws
        // group 5.
        for (int item = 1; item < scenes[i].length; item++) {
            boolean visible = true;
            boolean isGroup = false;
            int index = scenes[i][item];
            int variant = 0;
            // 160+ is a text group, 80+ and 40+ pick a frame variant from the settings
            if (index >= 160) {
                index -= 160;
                isGroup = true;
            } else if (index >= 80) {
                index -= 80;
                variant = settings[1];
            } else if (index >= 40) {
                index -= 40;
                variant = settings[0];
            }
            if (isGroup) {
                drawGroup(graphics, index);
            } else {
                int frame = spriteRects[index][0];
                // frames from 100 up are drawn by the sliding layer while it moves
                if (frame >= 100) {
                    frame -= 100;
                    if (sliding) {
                        visible = false;
                    }
                }
                if (visible) {
                    // Animated items step through frames frame to frame+count-1; with a count of 3
                    // and frameCounter 7 this draws frame+1.
                    if (spriteRects[index][4] > 1) {
                        drawSpriteWithBackground(graphics, spriteSheet, spriteRects[index][1], spriteRects[index][2], spriteFrames[frame + (frameCounter % spriteRects[index][4])], spriteRects[index][3] != 100 ? colorTable[spriteRects[index][3]] : NO_COLOR);
                    } else {
                        drawSpriteWithBackground(graphics, spriteSheet, spriteRects[index][1], spriteRects[index][2], spriteFrames[frame + variant], spriteRects[index][3] != 100 ? colorTable[spriteRects[index][3]] : NO_COLOR);
                    }
                }
            }
        }
    }

    /**
     * Draws only the sliding items of a scene (frame 100 or more) and skips groups. Side 0 is the
     * outgoing scene shifted by slideOffset, side 1 the incoming scene one slide width away. In
     * direction 0 with width 100, offset 40 and item x 10, the outgoing copy is at -30 and the
     * incoming one at 70.
     */
    private void drawLayer(Graphics graphics, int side, int scene) {
        for (int item = 1; item < scenes[scene].length; item++) {
            int index = scenes[scene][item];
            int variant = 0;
            if (index < 160) {
                if (index >= 80) {
                    index -= 80;
                    variant = settings[1];
                } else if (index >= 40) {
                    index -= 40;
                    variant = settings[0];
                }
                int frame = spriteRects[index][0];
                if (frame >= 100) {
                    int layerFrame = frame - 100;
                    if (slideDirection == 0) {
                        if (side == 0) {
                            drawSpriteClipped(graphics, spriteBounds, spriteSheet, (spriteRects[index][1] & 255) - slideOffset, spriteRects[index][2], spriteFrames[layerFrame + variant]);
                        } else {
                            drawSpriteClipped(graphics, spriteBounds, spriteSheet, ((spriteRects[index][1] & 255) + spriteBounds[2]) - slideOffset, spriteRects[index][2], spriteFrames[layerFrame + variant]);
                        }
                    } else if (side == 0) {
                        drawSpriteClipped(graphics, spriteBounds, spriteSheet, (spriteRects[index][1] & 255) + slideOffset, spriteRects[index][2], spriteFrames[layerFrame + variant]);
                    } else {
                        drawSpriteClipped(graphics, spriteBounds, spriteSheet, ((spriteRects[index][1] & 255) - spriteBounds[2]) + slideOffset, spriteRects[index][2], spriteFrames[layerFrame + variant]);
                    }
                }
            }
        }
    }

    /**
     * From slideStep 2 the offset goes 8, 24, 56, 88, 120, so with a slide width of 100 the slide
     * ends on the fifth frame.
     */
    private void updateSlide(Graphics graphics) {
        if (!sliding) {
            return;
        }
        drawLayer(graphics, 0, savedState);
        drawLayer(graphics, 1, lastState);
        slideOffset += stepSizes[slideStep];
        if (slideStep < stepSizes.length - 1) {
            slideStep++;
        }
        if (slideOffset > spriteBounds[2]) {
            sliding = false;
            slideOffset = 0;
        }
    }

    /**
     * Draw exceptions are caught, so a bad frame is skipped, and frameCounter still advances.
     */
    public void renderScene(Graphics graphics) {
        if (suspended) {
            return;
        }
        try {
            drawScene(graphics, state);
            updateSlide(graphics);
        } catch (Exception e) {
        }
        frameCounter++;
    }

    /**
     * Callers set suspended first so renderScene draws nothing. An existing game scene is reused,
     * otherwise one is built from savedData when present.
     */
    private void continueGame() {
        // The loop stops before the screen changes hands; resume starts it again.
        animator.stop();
        loadImages(0);
        if (gameScene != null) {
            gameScene.reloadLevel();
        } else if (savedData != null) {
            gameScene = new GameScene(midlet, this, savedData);
        } else {
            gameScene = new GameScene(midlet, this);
        }
        midlet.setScreen(gameScene);
    }

    /**
     * The old scene is dropped before System.gc so its memory can be reclaimed before the new
     * scene is built.
     */
    private void startNewGame() {
        animator.stop();
        loadImages(0);
        gameScene = null;
        System.gc();
        gameScene = new GameScene(midlet, this);
        midlet.setScreen(gameScene);
    }

    private void exitGame() {
        midlet.notifyDestroyed();
    }

    /**
     * Only used in state 6. KEY_SOFT_RIGHT sets settings[0] to 0 and starts player 0; -1 sets it
     * to 1. Both go to state 0 with sprites and tiles loaded. Other keys return false.
     */
    private boolean answerSoundQuestion(int keyCode) {
        if (keyCode == KEY_SOFT_RIGHT) {
            settings[0] = 0;
            resetAudio();
            // resetAudio loads the title music again before player 0 starts.
            controlPlayer(0, true);
            state = 0;
            // Phase 2 loads the tile sheet that the backgrounds of state 0 and other states
            // outside 6–13 draw.
            loadImages(0);
            loadImages(2);
            return true;
        } else if (keyCode != -1) {
            return false;
        } else {
            settings[0] = 1;
            state = 0;
            loadImages(0);
            loadImages(2);
            return true;
        }
    }

    /**
     * Keys do nothing while the splash or a slide runs. savedState is recorded before any change
     * so updateSlide can draw the outgoing layer.
     */
    public void keyPressed(int i) {
        // Without saved data, the game scene is rebuilt on the next continueGame.
        if (!hasSavedData && gameScene != null) {
            gameScene = null;
        }
        if (splashShowing) {
            return;
        }
        if (sliding) {
            return;
        }
        savedState = state;
        if (state == 6) {
            answerSoundQuestion(i);
            return;
        }
        // Uses the first keyMap entry with this code; unmapped keys do nothing.
        int index = 0;
        while (true) {
            if (index >= keyMap.length) {
                break;
            } else if (keyMap[index][0] == i) {
                // Target codes: 100 ignores the key, 180+ continues the game in state target-180,
                // 140+ starts a new game. 66 saves and exits, 40 toggles settings[0], other values
                // up to 80 become the state. For example, 183 means state 3 plus the game.
                int target = stateTransitions[state][keyMap[index][1]];
                if (target != 100) {
                    if (target >= 180) {
                        // suspended is set before the hand-off so renderScene stays silent until
                        // resume.
                        suspended = true;
                        state = target - 180;
                        continueGame();
                        return;
                    } else if (target >= 140) {
                        suspended = true;
                        state = target - 140;
                        startNewGame();
                        return;
                    } else {
                        if (target == 66) {
                            saveSettings();
                            exitGame();
                        } else if (target == 40) {
                            // 0 means music on: it is reloaded and started. 1 stops it. Either way
                            // the setting is stored at once.
                            settings[0] = 1 - settings[0];
                            if (settings[0] == 0) {
                                resetAudio();
                                controlPlayer(0, true);
                            } else {
                                controlPlayer(0, false);
                            }
                            saveSettings();
                        } else if (target <= 80) {
                            state = target;
                        }
                        // Every handled target below 140 reaches this point. Left (column 2)
                        // slides with direction 1 and right (column 3) with direction 0, even when
                        // the state is unchanged. Step 2 gives a first move of 8 pixels.
                        lastState = state;
                        slideOffset = 0;
                        if (keyMap[index][1] == 2) {
                            slideDirection = 1;
                            slideStep = 2;
                            sliding = true;
                            return;
                        } else if (keyMap[index][1] == 3) {
                            slideDirection = 0;
                            slideStep = 2;
                            sliding = true;
                            return;
                        } else {
                            return;
                        }
                    }
                } else {
                    return;
                }
            } else {
                index++;
            }
        }
    }

    public int drawText(Graphics graphics, byte[] text, int x, int y, int style) {
        return drawText(graphics, text, x, y, style, 0, 0, 1);
    }

    /**
     * Lines are 8 px apart. Lines numbered below indentedLines are 112-indent wide and shifted
     * right by indent, the others are 112 wide. Each glyph advances its width+1, and a separator
     * advances 3. Style 0 takes glyphs from sheet row y 0, style 5 only measures, and other styles
     * use y 7. Returns the last line used and leaves that line's width in lastTextWidth.
     */
    public int drawText(Graphics graphics, byte[] text, int x, int y, int style, int indentedLines, int indent, int line) {
        int maxWidth;
        int shift;
        short[] glyph = {0, 0, 7, 7};
        int cursor = 0;
        int lineY = y + ((line - 1) * 8);
        for (int pos = 2; pos < text.length; pos++) {
            if (line < indentedLines) {
                maxWidth = 112 - indent;
                shift = indent;
            } else {
                maxWidth = 112;
                shift = 0;
            }
            // codes from 79 up separate words; wrap when the next word does not fit
            if (text[pos] >= 79) {
                int wordWidth = 0;
                for (int next = pos + 1; next < text.length; next++) {
                    wordWidth += glyphWidths[text[next]];
                    if (text[next] == 79) {
                        break;
                    }
                }
                if (wordWidth + cursor > maxWidth) {
                    cursor = 0;
                    lineY += 8;
                    line++;
                } else {
                    cursor += 3;
                }
            } else {
                glyph[0] = (short) glyphX[text[pos]];
                glyph[2] = (short) glyphWidths[text[pos]];
                if (style != 5) {
                    if (style == 0) {
                        glyph[1] = 0;
                        drawSpriteWithBackground(graphics, glyphSheet, x + cursor + text[1] + shift, lineY, glyph, NO_COLOR);
                    } else {
                        glyph[1] = 7;
                        drawSpriteWithBackground(graphics, glyphSheet, x + cursor + text[1] + shift, lineY, glyph, NO_COLOR);
                    }
                }
                cursor += glyph[2] + 1;
            }
        }
        lastTextWidth = cursor;
        return line;
    }

    /**
     * Message k-3 of the group is drawn at the group's x and at y plus k-3 times the spacing: y 20
     * and spacing 10 put the third message at 40. Only y is read unsigned.
     */
    private void drawGroup(Graphics graphics, int i) {
        byte[] group = groups[i];
        int lineOffset = 0;
        for (int k = 3; k < group.length; k++) {
            drawText(graphics, messages[group[k]], group[0], (group[1] & 255) + lineOffset, 0);
            lineOffset += group[2];
        }
    }

    /**
     * Loads the images of the last positive phase again, since loadImages(0) dropped them on the
     * way out.
     */
    public void resume(boolean hasSave) {
        suspended = false;
        if (hasSave) {
            state = startStates[1];
        } else {
            state = startStates[0];
        }
        loadImages(currentPhase);
        hasSavedData = hasSave;
        animator.start();
    }

    /**
     * The record is written at once, together with the settings.
     */
    public void setSavedData(byte[] bytes) {
        savedData = bytes;
        saveSettings();
    }

    /**
     * Record 1 holds settings[0], settings[1], then savedData. The empty record that RecordStorage
     * creates gives no bytes; bytes[0] then throws, the exception is caught, and the defaults {1,
     * 0} stay. hasSavedData is set only when more than two bytes are present.
     */
    private void loadSettings() {
        try {
            RecordStorage storage = RecordStorage.getInstance();
            RecordStorage.open();
            String record = storage.readRecord(1);
            RecordStorage.close();
            byte[] bytes = record.getBytes();
            settings[0] = bytes[0];
            settings[1] = bytes[1];
            if (bytes.length > 2) {
                hasSavedData = true;
                int pos = 0;
                savedData = new byte[(bytes.length - 2)];
                for (int index = 2; index < bytes.length; index++) {
                    savedData[pos] = bytes[index];
                    pos++;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the two setting bytes followed by any savedData and writes them as record 1; storage
     * errors are ignored.
     */
    private void saveSettings() {
        int length = 0;
        if (savedData != null) {
            length = savedData.length;
        }
        byte[] record = new byte[(length + 2)];
        record[0] = (byte) settings[0];
        record[1] = (byte) settings[1];
        if (length != 0) {
            for (int index = 0; index < length; index++) {
                record[index + 2] = savedData[index];
            }
        }
        try {
            RecordStorage storage = RecordStorage.getInstance();
            RecordStorage.open();
            storage.writeRecord(1, new String(record));
            RecordStorage.close();
        } catch (Exception e) {
        }
    }

    static {
        // The glyph tables end with code 79, the word separator, which has width 0.
        stepSizes = new byte[]{2, 4, 8, 16, 32};
        hasSavedData = false;
        spriteSheet = null;
        tileSheet = null;
        splashImage = null;
        glyphSheet = null;
        keyMap = new int[][]{new int[]{KEY_NUM4, 2}, new int[]{KEY_NUM6, 3}, new int[]{KEY_NUM2, 0}, new int[]{KEY_NUM8, 1}, new int[]{KEY_LEFT, 2}, new int[]{KEY_RIGHT, 3}, new int[]{KEY_UP, 0}, new int[]{KEY_DOWN, 1}, new int[]{KEY_NUM5, 4}, new int[]{KEY_FIRE, 4}, new int[]{-1, 4}, new int[]{KEY_SOFT_RIGHT, 5}};
        glyphX = new int[]{0, 7, 14, 21, 28, 35, 42, 49, 56, 61, 68, 75, 82, 90, 97, 104, 111, 118, 125, 132, 139, 146, 153, 162, 169, 176, 183, 190, 197, 204, 210, 218, 225, 236, 243, 250, 257, 264, 272, 279, 285, 292, 299, 306, 313, 320, 327, 335, 341, 349, 358, 365, 373, 379, 384, 392, 399, 406, 410, 417, 424, 431, 438, 445, 452, 459, 466, 470, 473, 480, 487, 494, 497, 500, 504, 511, 517, 523, 530, 0};
        glyphWidths = new byte[]{6, 6, 6, 6, 6, 6, 6, 6, 4, 6, 6, 6, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 8, 6, 6, 6, 6, 6, 6, 5, 7, 6, 10, 6, 6, 6, 6, 7, 6, 5, 6, 6, 6, 6, 6, 6, 6, 5, 7, 8, 6, 7, 5, 4, 7, 6, 6, 3, 6, 6, 6, 6, 6, 6, 6, 6, 3, 2, 6, 6, 4, 2, 2, 3, 6, 6, 6, 6, 3, 0};
        // Default: settings[0] is 1 (music off) and variant 0.
        settings = new int[]{1, 0};
        savedData = null;
    }
}
