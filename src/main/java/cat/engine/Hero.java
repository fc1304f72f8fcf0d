/*
 * Moves and animates the player sprite each tick from GameScene.pendingAction, and reports its
 * position and facing back through GameScene statics. advanceAnimation steps x by 3 or y by 2,
 * picks a walk frame from moveFrames, and undoes the step when isBlocked reports the new spot.
 * Otherwise it stores targetX, targetY and heroDirection. onCollision sets hotspotKind from the
 * collision rows and raises turnPending when a matching type 8 hotspot exists; the next
 * advanceAnimation then pushes the hero back and requests vibration. draw paints an arrow strip
 * below the body when musicOn is set, then the body frame from images[2].
 */
package cat.engine;

import javax.microedition.lcdui.Graphics;

import cat.ui.GameView;

public class Hero
extends Sprite {
    private static short[] BODY_RECT = new short[]{0, 0, 24, 29};
    private static short[] ARROW_RECT_LEFT = new short[]{479, 0, 21, 7};
    private static short[] ARROW_RECT_RIGHT = new short[]{479, 7, 21, 7};
    private int direction;
    /**
     * Standing frame for each direction index, used when no key is pending.
     */
    private short[] keyFrames = new short[]{1, 10, 12, 15};
    /**
     * Horizontal offset of the arrow strip for each direction index.
     */
    private int[] offsetX = new int[]{2, 0, 1, 1};
    /**
     * Starts at 1000, which matches no action code, so the first tick always restarts the walk
     * cycle.
     */
    private int lastKey = 1000;
    private boolean turnPending = false;
    /**
     * Rows are indexed by direction: 0 right and 1 left with six frames each, 2 down and 3 up with
     * four each; frameStep walks along the chosen row.
     */
    private byte[][] moveFrames = new byte[][]{{0, 1, 2, 3, 4, 5}, {11, 10, 9, 8, 7, 6}, {13, 12, 14, 12}, {16, 15, 17, 15}};
    private int frameStep;

    public Hero(byte index, byte frameCount, byte state, byte frameDelay, int x, int y, Level level, short direction) {
        super(index, frameCount, state, frameDelay, x, y, BODY_RECT, level, (byte)1);
        this.direction = direction;
        active = true;
    }

    @Override
    public void advanceAnimation() {
        GameScene.pauseDisabled = false;
        // While the base animation runs, it owns the frames, the target mirrors the hero's
        // position, facing is taken from heroDirection, and pause stays disabled for this tick.
        if (isAnimating()) {
            super.advanceAnimation();
            GameScene.targetX = x;
            GameScene.targetY = y;
            direction = GameScene.heroDirection;
            GameScene.pauseDisabled = true;
            return;
        }
        int oldX = x;
        int oldY = y;
        int key = GameScene.pendingAction;
        // A new key restarts the cycle, which keeps the index inside the new row: leaving left at
        // step 5 and then indexing the four-frame up row at 5 would run past its end.
        if (lastKey != key) {
            frameStep = 0;
        }
        if (key == 0) {
            frame = (byte)keyFrames[direction];
            frameStep = 0;
        } else if (key == 1) {
            direction = 1;
            x -= 3;
            frame = moveFrames[direction][frameStep];
            // Steps run 0 to 5, then wrap.
            if (++frameStep > 5) {
                frameStep = 0;
            }
        } else if (key == 2) {
            direction = 0;
            x += 3;
            frame = moveFrames[direction][frameStep];
            if (++frameStep > 5) {
                frameStep = 0;
            }
        } else if (key == 3) {
            direction = 3;
            y -= 2;
            frame = moveFrames[direction][frameStep];
            if (++frameStep > 3) {
                frameStep = 0;
            }
        } else if (key == 4) {
            direction = 2;
            y += 2;
            frame = moveFrames[direction][frameStep];
            if (++frameStep > 3) {
                frameStep = 0;
            }
        }
        // Both coordinates are restored, so a blocked step leaves the hero where it was but still
        // shows the new walk frame.
        if (isBlocked(x, y)) {
            x = oldX;
            y = oldY;
        }
        // The early return leaves lastKey, targetX/targetY and heroDirection unchanged this tick.
        if (turnPending) {
            // push the hero back out of the hotspot it walked into
            if (direction == 1) {
                // The hero ends up 3 px beyond the starting point, away from the facing side:
                // facing left (1) from oldX 100 gives x 103.
                x = oldX + 3;
            } else {
                x = oldX - 3;
            }
            y = oldY;
            GameScene.vibrateRequested = true;
            turnPending = false;
            return;
        }
        lastKey = key;
        GameScene.targetX = x;
        GameScene.targetY = y;
        GameScene.heroDirection = direction;
    }

    @Override
    public int[] getHitInfo() {
        // Fields are index, a constant 1, direction, y and height.
        return new int[]{index, 1, direction, y, height};
    }

    @Override
    public void onCollision() {
        // When several rows carry a value from 3 to 11, the last one becomes hotspotKind.
        int i = 0;
        while (i < getBoxCount()) {
            int[] dat = getCollisionRow(i);
            if (dat != null && dat[1] >= 3 && dat[1] <= 11) {
                GameScene.hotspotKind = dat[1];
            }
            ++i;
        }
        i = 0;
        while (i < GameData.hotspots.length) {
            short[] hp = GameData.hotspots[i];
            // A type 8 hotspot matches only this stage and the current hotspotKind, with field 2
            // set to -1 and its variable still 0.
            if (hp[0] == 8 && hp[3] == GameScene.stage && hp[2] == -1 && hp[1] == GameScene.hotspotKind && GameScene.vars[hp[4]] == 0) {
                turnPending = true;
            }
            ++i;
        }
    }

    @Override
    public void draw(Graphics g, int screenX, int screenY) {
        int bodyY;
        // Frame -1 draws nothing, not even the arrow strip.
        if (frame == -1) {
            return;
        }
        if (GameScene.musicOn) {
            // Frame 20 selects the second arrow rectangle, one 7 px row lower in the sheet.
            if (frame != 20) {
                GameView.drawSpriteRepeated(g, world.images[2], 0, screenX + offsetX[direction], screenY + 24, ARROW_RECT_LEFT);
            } else {
                GameView.drawSpriteRepeated(g, world.images[2], 0, screenX + offsetX[direction], screenY + 24, ARROW_RECT_RIGHT);
            }
        }
        byte drawFrame = frame;
        // Frame 20 reuses body frame 19, drawn 5 px higher.
        if (drawFrame == 20) {
            drawFrame = 19;
            bodyY = screenY - 5;
        } else {
            bodyY = screenY;
        }
        GameView.drawSpriteRepeated(g, world.images[2], drawFrame, screenX, bodyY, BODY_RECT);
    }

    public void setDirection(int dir) {
        direction = dir;
    }
}
