/*
 * Runs one of three modal stages, chosen by type. Type 0 pages through portrait frames stored as
 * byte triples in info. Type 1 is a four-digit code entry, and type 2 shows a message picture. For
 * types 1 and 2 the constructor switches the game to stage 100 or 101. onKey returns true when the
 * stage should end, paint draws the current mode through game, and code entry writes its outcome
 * into GameScene.vars 22 to 25.
 */
package cat.engine;

import cat.ui.GameView;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Stage {
    private GameScene game;
    private byte mode;
    private byte[] frames;
    private static Random random = new Random();
    private int frameCount;
    private int frameIndex;
    private int codeLength;
    private byte[] codeDigits;
    private int wrongTries;

    public Stage(GameScene game, byte type, byte[] info) {
        this.game = game;
        mode = type;
        frames = info;
        if (type == 0) {
            // Any bytes left over after the last full triple are ignored.
            frameCount = info.length / 3;
            frameIndex = 0;
        }
        if (type == 1) {
            openCodeLock();
        }
        if (type == 2) {
            showMessagePicture();
        }
    }

    private void openCodeLock() {
        codeDigits = new byte[4];
        codeLength = 0;
        wrongTries = 0;
        game.changeStage(100);
    }

    private void showMessagePicture() {
        // Resets the game's scriptPc to -1 before switching to stage 101.
        game.scriptPc = -1;
        game.changeStage(101);
    }

    public boolean onKey(int code) {
        // KEY_SOFT_RIGHT ends the stage at once in modes 1 and 2; in mode 0 after the last frame.
        if (code == GameView.KEY_SOFT_RIGHT) {
            if (mode == 0) {
                frameIndex++;
                if (frameIndex < frameCount) {
                    return false;
                }
            }
            return true;
        }
        if (mode == 1) {
            // Key -1 submits the entered digits and checks them against GameData.codeDigits; fewer
            // than four digits are a wrong code.
            if (code == -1) {
                boolean allCorrect = true;
                int i = 0;
                while (i < 4) {
                    // Slots are compared in order; the first mismatch, or a slot not yet entered,
                    // counts as one wrong try and stops the check.
                    if (i < codeLength && GameData.codeDigits[i] == codeDigits[i]) {
                        i++;
                    } else {
                        allCorrect = false;
                        wrongTries++;
                        // the third wrong entry ends the code input
                        if (wrongTries >= 3) {
                            // Failure result: var 22 is 0 and vars 23 and 24 are 100.
                            GameScene.vars[22] = 0;
                            GameScene.vars[23] = 100;
                            GameScene.vars[24] = 100;
                            return true;
                        }
                        break;
                    }
                }
                if (!allCorrect) {
                    // Clears the entry for another attempt while keeping the try count.
                    codeLength = 0;
                    return false;
                }
                // Success result: vars 22 and 23 are 100 and var 24 is 0; var 25 is set to 1 only
                // while var 26 is still 0.
                GameScene.vars[22] = 100;
                GameScene.vars[23] = 100;
                GameScene.vars[24] = 0;
                if (GameScene.vars[26] == 0) {
                    GameScene.vars[25] = 1;
                }
                return true;
            } else if (code == Canvas.KEY_POUND && codeLength != 0) {
                codeLength--;
            } else if (codeLength != 4 && code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
                // The MIDP digit key codes are consecutive, so KEY_NUM7 gives 7; once four digits
                // are stored, further digit keys are ignored.
                codeDigits[codeLength] = (byte) (code - Canvas.KEY_NUM0);
                codeLength++;
            }
        }
        return false;
    }

    public boolean paint(Graphics g) {
        if (mode == 0) {
            // Triple i holds bytes 3i to 3i+2, passed to the panel in the order 3i+1, 3i, 3i+2.
            game.drawPortraitPanel(g, frames[frameIndex * 3 + 1], frames[frameIndex * 3], frames[frameIndex * 3 + 2]);
        } else if (mode == 1) {
            game.drawSelectBox(g, 30, 29, codeLength);
        } else if (mode == 2) {
            game.drawMessagePicture(g);
        }
        return false;
    }

    public byte rand(int max) {
        int value = random.nextInt();
        if (value < 0) {
            value *= -1;
        }
        // Takes the remainder of the magnitude: 17 with max 5 gives 17 - 15 = 2.
        return (byte) (value - (value / max) * max);
    }

    public byte getMode() {
        return mode;
    }

    public byte getFirstFrame() {
        return frames[0];
    }
}
