/*
 * Runs one play session on a MIDP canvas and holds the stage, camera, shared flag array `vars` and
 * item inventory. `renderScene` first applies deferred work (timed flag writes, vibration, stage
 * switches, queued `Level` loads, pause) and then draws at most one view: a picture screen, an
 * encounter, or the scrolled level with its item bar and dialog box. `keyPressed` mostly records
 * requests such as `pendingAction`, `pauseRequested` or a queued level, and those requests take
 * effect on the next `renderScene` call. When the item menu closes, `keyPressed` runs
 * `runScriptEvents`, which matches rows of `GameData.events` against stage, hotspot and direction
 * and then changes flags, items, sprite states and the dialog index `scriptPc`. Pausing packs the
 * state into a byte array that the second constructor reads back in the same order.
 */
package cat.engine;

import cat.GameView;
import cat.gameMIDlet;
import cat.ui.BaseCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Many fields are static, so they outlive one scene and each constructor must reset the ones it
 * relies on.
 */
public class GameScene extends BaseCanvas {
  private GameView renderer = null;
  private gameMIDlet midlet = null;
  private Level level = null;
  public GameLoop ticker;
  /**
   * Index of the loaded stage. It is the first `Level` argument and is written by queued loads and
   * encounter endings.
   */
  public static int stage = 0;
  /**
   * Top-left corner of the visible level area, recomputed by `updateCamera` from `targetX` and
   * `targetY` on every level frame.
   */
  public static int scrollX = 0;
  public static int scrollY = 0;
  /**
   * Sprite index of the hero, passed to `setSpritePosition` and `setTile`.
   */
  public static short heroIndex = 0;
  /**
   * Point the camera follows. It is also the position written into a save.
   */
  public static int targetX = 0;
  public static int targetY = 0;
  /**
   * Action code from `GameData.keyBindings` for the key last pressed. `keyReleased` sets it back
   * to 0.
   */
  public static int pendingAction = 0;
  /**
   * Hotspot the hero is at, or -1 for none. When it is not -1 an icon is drawn and the value is
   * passed to `runScriptEvents` as the hotspot.
   */
  public static int hotspotKind = -1;
  public static int heroDirection = 0;
  /**
   * Index into `GameData.texts` of the open dialog, or -1 when no dialog is shown.
   */
  public int scriptPc = -1;
  /**
   * Line count measured by `drawDialog` for the current text. -1 means it has not been measured
   * yet.
   */
  private int lineCount = -1;
  /**
   * A queued `Level` load. `pendingArgs` holds the four `Level` constructor arguments, stage
   * first, and `renderScene` performs the load.
   */
  private boolean pendingLoad = false;
  private int[] pendingArgs;
  /**
   * Set by the pause key. `renderScene` reacts to it by saving and leaving the scene.
   */
  private boolean pauseRequested = false;
  /**
   * False while `changeStage` reloads images. `runScriptEvents` and the drawing part of
   * `renderScene` do nothing while it is false.
   */
  public static boolean running = false;
  public static boolean pauseDisabled = false;
  public boolean active = true;
  public static boolean vibrateRequested = false;
  public boolean showingMessage = false;
  public boolean showingEnding = false;
  public boolean showingCredits = false;
  /**
   * The first `inventoryCount` slots hold item ids in the order they were taken, and -1 marks an
   * empty slot. Slot 0 holds item 0, which `removeItem` never removes, so cursor 0 stands for "no
   * item".
   */
  private byte[] inventory = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
  private int inventoryCount = 1;
  private boolean menuOpen = false;
  private int menuCursor = 0;
  /**
   * Allows one cursor step per drawn frame. `keyPressed` clears it and `renderScene` sets it
   * again.
   */
  private boolean keyLatch = true;
  /**
   * Encounter kind, with -1 for none. `encounter` is the `Stage` object that paints and handles
   * keys while the encounter lasts.
   */
  private byte encounterType = -1;
  private Stage encounter;
  /**
   * Game flags shared by all event rules. Many rules use 100 and 0 as two states, and some toggle
   * a flag between 0 and 1 with `1 - v`.
   */
  public static byte[] vars = new byte[GameData.initialVars.length];
  /**
   * When false, the next `renderScene` call discards the save and hands the display back to
   * `renderer`.
   */
  public static boolean gameRunning = true;
  public static boolean musicOn = true;
  private int spare = 0;
  public static byte[][] textPages = null;
  /**
   * Stage to load on the next frame, or -1 for none.
   */
  private int nextStage = -1;
  private int blinkPhase = 0;
  // countdown, variable index, value written when the countdown reaches -1
  private int[] delayedWrite = {-1, -1, -1};
  /**
   * Horizontal camera offset. It moves by `swayStep` per frame and reverses at plus or minus
   * `swayRange`, and it is active only while `vars[25]` is nonzero.
   */
  private int sway = 0;
  public int swayStep = 0;
  public int swayRange = 0;
  /**
   * Counts frames so that `vars[26]` advances once every 5 frames while the sway runs.
   */
  private int frameCounter = 0;

  /**
   * Starts a new game. The static state is reset because an earlier scene may have left other
   * values in it.
   */
  public GameScene(gameMIDlet midlet, GameView renderer) {
    this.renderer = renderer;
    this.midlet = midlet;
    gameRunning = true;
    running = false;
    active = true;
    stage = 0;

    // Copies element by element into the shared static array, so `GameData.initialVars` stays
    // unchanged for the next new game.
    for (int index = 0; index < GameData.initialVars.length; index++) {
      vars[index] = GameData.initialVars[index];
    }

    inventoryCount = 1;

    for (int index = 0; index < inventory.length; index++) {
      inventory[index] = -1;
    }

    inventory[0] = 0;

    // If `Level` throws, the exception is swallowed and `level` stays null.
    try {
      level = new Level(stage, 0, 97, 42);
    } catch (Exception ex) {
    }

    pendingLoad = false;
    // The ticker is created and started only after `level` exists.
    ticker = new GameLoop(this, 100);
    ticker.start();
  }

  /**
   * Defers the load instead of building a `Level` here. `renderScene` stops the ticker, releases
   * the old images, builds the new `Level`, clears the flag and restarts the ticker.
   */
  public void queueLevel(int first, int second, int third, int fourth) {
    pendingLoad = true;
    pendingArgs = new int[]{first, second, third, fourth};
  }

  /**
   * Stores the caller's array itself, so any later change the caller makes to it changes the
   * queued load.
   */
  public void queueLevel(int[] pendingArgs) {
    pendingLoad = true;
    this.pendingArgs = pendingArgs;
  }

  /**
   * Restores a game from the bytes written by `saveGame`. The flags start at offset 6, after
   * stage, direction and the two 2-byte coordinates.
   */
  public GameScene(gameMIDlet midlet, GameView renderer, byte[] data) {
    this.renderer = renderer;
    this.midlet = midlet;
    gameRunning = true;
    stage = data[0];
    int index = 6;

    for (int varIndex = 0; varIndex < vars.length; varIndex++) {
      vars[varIndex] = data[index++];
    }

    // The saved count comes before the slot contents, so the count and the slots are read in the
    // same order they were written.
    inventoryCount = data[index++];
    int slot = 0;

    // If `data` ends early, the exception stops the copy, and the remaining slots keep the field
    // initializer values: item 0 in slot 0 and -1 elsewhere.
    try {
      for (; slot < inventory.length; slot++) {
        inventory[slot] = data[index++];
      }
    } catch (Exception ex) {
    }

    try {
      // Each coordinate is rebuilt from the high and low byte written by saveGame. Masking the low
      // byte keeps values from 128 to 255 positive, so 1 and (byte) 200 give 456. data[1] is the
      // saved hero direction and becomes Level's second argument.
      level = new Level(stage, data[1], data[2] * 256 + (data[3] & 0xFF), data[4] * 256 + (data[5] & 0xFF));
    } catch (Exception ex) {
    }

    pendingLoad = false;
    ticker = new GameLoop(this, 100);
    ticker.start();
  }

  // Layout: stage, hero direction, targetX (2 bytes), targetY (2 bytes), vars, inventory count,
  // inventory
  private void saveGame() {
    // Stops the ticker and calls `loadImages(-1)`, the same call `changeStage(-1)` makes before
    // another stage is loaded.
    ticker.stop();
    level.loadImages(-1);
    byte[] data = new byte[6 + vars.length + inventory.length + 2];
    int index = 0;
    data[index++] = (byte) stage;
    data[index++] = (byte) heroDirection;
    // Splits each coordinate into a high and a low byte. For example, 300 becomes 1 and 44.
    data[index++] = (byte) (targetX / 256);
    data[index++] = (byte) (targetX % 256);
    data[index++] = (byte) (targetY / 256);
    data[index++] = (byte) (targetY % 256);

    for (int varIndex = 0; varIndex < vars.length; varIndex++) {
      data[index++] = vars[varIndex];
    }

    data[index++] = (byte) inventoryCount;

    for (int invIndex = 0; invIndex < inventory.length; invIndex++) {
      data[index++] = inventory[invIndex];
    }

    // Hands the packed bytes to `renderer`, calls `resume(true)` on it and makes it the current
    // screen, which leaves this scene.
    renderer.setSavedData(data);
    renderer.resume(true);
    midlet.setScreen(renderer);
  }

  /**
   * Used once `gameRunning` is false. It releases images, stops the ticker and hands `renderer` a
   * null save before switching to it.
   */
  private void discardSave() {
    changeStage(-1);
    ticker.stop();
    renderer.setSavedData(null);
    renderer.resume(false);
    midlet.setScreen(renderer);
  }

  /**
   * Returns false only when not running. Otherwise it returns true whether or not an event
   * matched. Each row is laid out as `[0]` type, `[1]` hotspot, `[2]` direction, `[3]` stage, with
   * the parameters from `[4]` on, and `inventory[menuCursor]` is the item being used.
   */
  public boolean runScriptEvents(int stageIndex, int hotspot, int direction, int kind) {
    if (!running) {
      return false;
    } else {
      for (int index = 0; index < GameData.events.length; index++) {
        short[] event = GameData.events[index];
        // An event applies when stage and hotspot match and direction matches or is -1. A kind of
        // -1 accepts every event type. Events are scanned in array order and most branches keep
        // scanning, so a later match can overwrite scriptPc.
        if (event[3] == stageIndex && event[1] == hotspot && (event[2] == direction || event[2] == -1)) {
          // Number of parameters after the four header values.
          int paramCount = event.length - 4;
          // Type 0 switches level. It needs the menu closed, the selected item equal to
          // `event[8]`, and flag `event[9]` at 100 unless `event[9]` is -1. It queues
          // `event[4..7]` and returns at once.
          if (event[0] == 0 && (event[0] == kind || kind == -1)) {
            if (!menuOpen && inventory[menuCursor] == event[8] && (event[9] == -1 || vars[event[9]] == 100)) {
              queueLevel(event[4], event[5], event[6], event[7]);
              return true;
            }
          } else if (event[0] == 1 && inventory[menuCursor] == event[4] && (event[0] == kind || kind == -1)) {
            // `&&` binds tighter than `||`, so a 6-value row always shows its text, while an
            // 8-value row also needs `vars[event[6]]` to equal `event[7]`.
            if (event.length == 6 || event.length == 8 && vars[event[6]] == event[7]) {
              scriptPc = event[5];
            }
          } else if (event[0] == 5 && inventory[menuCursor] == event[4] && (event[0] == kind || kind == -1)) {
            // Type 5 walks every value from `event[5]` to the end of the row and toggles each
            // named flag between 0 and 1, leaving flags at 100 alone. Toggling flag 17 also sets
            // flag 18 to 100, and sound 7 plays once per toggled flag.
            for (int slot = 0; slot < paramCount - 1; slot++) {
              if (vars[event[5 + slot]] != 100) {
                vars[event[5 + slot]] = (byte) (1 - vars[event[5 + slot]]);
                if (event[5 + slot] == 17) {
                  vars[18] = 100;
                }

                playMusic(7);
              }
            }
          } else if (event[0] == 6 && menuCursor == 0 && (event[0] == kind || kind == -1)) {
            if ((event[5] == -1 || vars[event[5]] == 0) && (event.length == 7 || event.length == 9 && vars[event[7]] == event[8])) {
              addItem((byte) event[4]);
              // Marking the flag 100 makes a repeat of the same row do nothing.
              if (event[5] != -1) {
                vars[event[5]] = 100;
              }

              if (event[5] == 5) {
                playMusic(7);
              }

              if (event[5] == 62) {
                playMusic(1);
              }

              scriptPc = event[6];
            }
          } else if (event[0] == 12 && menuCursor == 0 && (event[0] == kind || kind == -1)) {
            if (vars[event[4]] == 2) {
              level.setSpritePosition(heroIndex, event[5], event[6]);
              musicOn = event[7] == 1;
            }
          } else if (event[0] == 13 && (event[0] == kind || kind == -1)) {
            if (event[4] == 0 && menuCursor == 0) {
              // Subtype 0 checks the fixed flags 3, 5 and 2. If they are not set, it shows text 17
              // instead of queuing the level.
              if (vars[3] == 1 && vars[5] == 100 && vars[2] == 100) {
                queueLevel(event[5], event[6], event[7], event[8]);
              } else {
                scriptPc = 17;
              }
            } else if (event[4] == 1) {
              // Subtype 1 with no item shows a text chosen by flag `event[6]`. At 0 it shows
              // `event[5]`. At 100 it shows `event[9]` while a delayed write is pending and
              // `event[10]` otherwise.
              if (menuCursor == 0) {
                if (vars[event[6]] == 100) {
                  if (delayedWrite[0] != -1) {
                    scriptPc = event[9];
                  } else {
                    scriptPc = event[10];
                  }
                } else if (vars[event[6]] == 0) {
                  scriptPc = event[5];
                }
              } else if (inventory[menuCursor] == event[7] && vars[event[6]] == 0) {
                if (vars[event[8]] == 0) {
                  vars[event[6]] = 100;
                  removeItem((byte) event[7]);
                } else {
                  vars[event[6]] = 100;
                  // Otherwise the flag is scheduled to fall back to 0. `renderScene` counts 100
                  // down by one per call, so the write happens on the 101st call.
                  delayedWrite = new int[]{100, event[6], 0};
                }

                setTile((short) 8, (byte) 17);
                setTile((short) 9, (byte) 18);
                setTile((short) 10, (byte) 18);
                setTile((short) 11, (byte) 18);
                playMusic(1);
                scriptPc = 66;
              } else if (inventory[menuCursor] == event[11] && delayedWrite[0] == -1 && vars[event[8]] == 0 && vars[event[6]] == 100) {
                queueLevel(event[12], event[13], event[14], event[15]);
                removeItem((byte) event[11]);
              }
            } else if (event[4] == 2 && inventory[menuCursor] == event[5]) {
              if (vars[event[6]] == 1 && vars[event[7]] == 100) {
                vars[event[7]] = 0;
              }
            } else if (event[4] == 3 && inventory[menuCursor] == event[5]) {
              if (vars[event[6]] == 0 && vars[event[7]] == 100) {
                playMusic(7);
                vars[event[7]] = 0;
                removeItem((byte) event[5]);
              }
            } else if (event[4] == 4 && menuCursor == 0) {
              vars[event[5]] = (byte) (1 - vars[event[5]]);
              playMusic(7);
              if (vars[event[5]] == 0) {
                vars[event[6]] = 100;
                vars[event[7]] = 0;
              } else {
                vars[event[6]] = 100;
                vars[event[7]] = 100;
                vars[event[8]] = 0;
              }
            } else {
              // Subtype 5 queues a level and removes both the selected item and item 22.
              if (event[4] == 5 && inventory[menuCursor] == event[5] && vars[event[6]] == event[7]) {
                queueLevel(event[8], event[9], event[10], event[11]);
                removeItem((byte) event[5]);
                removeItem((byte) 22);
                return true;
              }

              // Subtype 6 treats flags `event[8]` to `event[8] + event[9] - 1` as a set. Each use
              // clears the first of them still at 100 and uses up the item. For example, with
              // `event[8]` 40 and `event[9]` 3 it covers flags 40, 41 and 42.
              if (event[4] == 6 && inventory[menuCursor] == event[5] && vars[event[6]] == event[7]) {
                for (int step = 0; step < event[9]; step++) {
                  if (vars[step + event[8]] == 100) {
                    vars[step + event[8]] = 0;
                    removeItem((byte) event[5]);
                    scriptPc = event[10];
                    break;
                  }
                }

                // Once no flag in the set is still at 100, text `event[11]` is shown, reward
                // `event[12]` is given and flag `event[6]` becomes 1. Sound 1 plays only while
                // some flag is still at 100.
                int allDone = 1;

                for (int check = 0; check < event[9]; check++) {
                  if (vars[check + event[8]] == 100) {
                    allDone = 0;
                    break;
                  }
                }

                if (allDone != 0) {
                  scriptPc = event[11];
                  addItem((byte) event[12]);
                  vars[event[6]] = 1;
                  return true;
                }

                playMusic(1);
              } else if (event[4] == 7 && inventory[menuCursor] == event[5]) {
                vars[event[6]] = 100;
                vars[event[7]] = 100;
                vars[event[8]] = 100;
                vars[event[9]] = 0;
                removeItem((byte) event[5]);
                playMusic(1);
                return true;
              } else if (event[4] == 8 && inventory[menuCursor] == event[5] && vars[event[6]] == event[7]) {
                setTile(heroIndex, (byte) event[8]);
                return true;
              } else if (event[4] == 9 && inventory[menuCursor] == event[5] && vars[event[6]] == 100) {
                int free = -1;

                for (int step = 0; step < 3; step++) {
                  if (vars[event[7] + step] == 0) {
                    free = event[7] + step;
                    break;
                  }
                }

                if (free != -1 && !hasItem((byte) event[8])) {
                  vars[free] = 100;
                  addItem((byte) event[8]);
                  scriptPc = event[9];
                  return true;
                }

                // Once all three flags are used, the bonus item `event[10]` is given a single
                // time, guarded by flag `event[11]`.
                if (free == -1 && vars[event[11]] == 0) {
                  addItem((byte) event[10]);
                  vars[event[11]] = 100;
                  scriptPc = event[12];
                  return true;
                }
              } else if (event[4] == 10 && inventory[menuCursor] == event[5]) {
                int free = -1;

                for (int step = 0; step < 3; step++) {
                  if (vars[event[6] + step] == 0) {
                    free = step;
                    break;
                  }
                }

                if (free != -1) {
                  vars[event[6] + free] = 100;
                  vars[event[7] + free] = 0;
                  removeItem((byte) event[5]);
                  setTile((short) 22, (byte) 25);
                  setTile((short) 23, (byte) 25);
                  setTile((short) 24, (byte) 25);
                  playMusic(1);
                  return true;
                }
              } else if (event[4] != 11 || inventory[menuCursor] != event[5]) {
                // Subtype 12 releases the stage images, loads stage 102 and turns on the ending
                // screen.
                if (event[4] == 12 && inventory[menuCursor] == event[5] && vars[event[6]] == event[7]) {
                  changeStage(-1);
                  changeStage(102);
                  showingEnding = true;
                  playMusic(0);
                  return true;
                }

                // Subtype 13 uses flag `event[7]` as a use counter. Each use gives item `event[6]`
                // if it is not held and counts down by one, and the tool `event[5]` is removed
                // when the counter reaches 0.
                if (event[4] == 13 && inventory[menuCursor] == event[5] && vars[event[7]] != 0 && !hasItem((byte) event[6])) {
                  addItem((byte) event[6]);
                  scriptPc = event[8];
                  vars[event[7]]--;
                  setTile((short) 15, (byte) 21);
                  setTile((short) 16, (byte) 22);
                  setTile((short) 17, (byte) 23);
                  setTile((short) 18, (byte) 22);
                  setTile((short) 19, (byte) 21);
                  setTile((short) 20, (byte) 23);
                  if (vars[event[7]] == 0) {
                    removeItem((byte) event[5]);
                  }

                  return true;
                }
              } else {
                // Subtype 11 needs all four flags `event[6..9]` at 0. It swaps item 18 for
                // `event[14]` and shows the message picture of stage 101.
                int allClear = 1;

                for (int step = 0; step < 4; step++) {
                  if (vars[event[6 + step]] != 0) {
                    allClear = 0;
                    break;
                  }
                }

                if (allClear != 0) {
                  removeItem((byte) 18);
                  addItem((byte) event[14]);
                  changeStage(-1);
                  changeStage(101);
                  showingMessage = true;
                  playMusic(0);
                  return true;
                }
              }
            }
          } else if (event[0] == 10 && menuCursor == 0 && (event[0] == kind || kind == -1)) {
            if (vars[event[5]] == 0) {
              addItem((byte) event[4]);
              vars[event[5]] = 100;
              scriptPc = event[6];
            }
          } else if (event[0] == 11 && inventory[menuCursor] == event[4] && (event[0] == kind || kind == -1)) {
            if (vars[event[5]] == 100) {
              removeItem((byte) event[4]);
              vars[event[5]] = 0;
              scriptPc = event[6];
              if (event[5] == 1 || event[5] == 9 || event[5] == 50 || event[5] == 58 || event[5] == 65) {
                playMusic(7);
              }

              return true;
            }
          } else {
            // Type 4 trades item `event[4]` for item `event[5]`. Closing the menu clears
            // `menuOpen` before this method runs, so the `!menuOpen` test passes on that call.
            if (event[0] == 4 && !menuOpen && inventory[menuCursor] == event[4] && (event[0] == kind || kind == -1)) {
              // An 8-value row always qualifies, while a 10-value row also needs `vars[event[8]]`
              // to equal `event[9]`. Flag `event[6]` at 100 blocks a repeat.
              if (event.length == 8 || event.length == 10 && vars[event[8]] == event[9]) {
                if (event[6] == -1 || vars[event[6]] != 100) {
                  removeItem((byte) event[4]);
                  addItem((byte) event[5]);
                  if (event[6] != -1) {
                    vars[event[6]] = 100;
                  }

                  // Flags 20, 21, 36 and 65 also change fixed sprite states and play a sound.
                  if (event[6] == 20) {
                    setTile((short) 12, (byte) 19);
                    setTile((short) 13, (byte) 20);
                    playMusic(1);
                  }

                  if (event[6] == 21) {
                    setTile((short) 15, (byte) 19);
                    setTile((short) 16, (byte) 20);
                    playMusic(1);
                  }

                  if (event[6] == 36) {
                    setTile(heroIndex, (byte) 24);
                    playMusic(5);
                  }

                  if (event[6] == 65) {
                    vars[65] = 100;
                    vars[64] = 100;
                    setTile((short) 3, (byte) 29);
                    setTile((short) 5, (byte) 29);
                    setTile((short) 6, (byte) 33);
                    setTile((short) 7, (byte) 30);
                    setTile((short) 8, (byte) 30);
                    setTile((short) 12, (byte) 31);
                    setTile((short) 13, (byte) 32);
                    setTile((short) 14, (byte) 32);
                    setTile((short) 15, (byte) 32);
                    setTile((short) 16, (byte) 34);
                    setTile((short) 17, (byte) 34);
                    setTile((short) 10, (byte) 35);
                    playMusic(6);
                  }

                  scriptPc = event[7];
                  return true;
                }
              }
            } else if (event[0] == 3 && inventory[menuCursor] == event[4] && (event[0] == kind || kind == -1)) {
              if (event[7] == -1 || vars[event[7]] == 0) {
                encounterType = (byte) event[5];
                if (1 == encounterType) {
                  encounter = new Stage(this, encounterType, GameData.encounterData[event[6]]);
                } else if (2 == encounterType) {
                  encounter = new Stage(this, encounterType, GameData.encounterData[event[6]]);
                } else if (0 == encounterType) {
                  // Kind 0 also asks `renderScene` to load stage 100 on the next frame, and may
                  // write two flags: `vars[event[8]]` becomes `event[9]` and `vars[event[10]]`
                  // becomes `event[11]`.
                  nextStage = 100;
                  encounter = new Stage(this, encounterType, GameData.encounterData[event[6]]);
                  if (event[8] != -1) {
                    vars[event[8]] = (byte) event[9];
                  }

                  if (event[10] != -1) {
                    vars[event[10]] = (byte) event[11];
                  }
                }
              }
            } else if (event[0] == 2 && menuCursor == 0 && (event[0] == kind || kind == -1)) {
              setTile(heroIndex, (byte) event[4]);
              heroDirection = event[5];
              if (event[6] != -1) {
                if (!hasItem((byte) event[6])) {
                  scriptPc = event[7];
                }

                addItem((byte) event[6]);
              }
            } else if (event[0] == 7 && !menuOpen && inventory[menuCursor] == event[4] && (event[0] == kind || kind == -1)) {
              if (vars[event[6]] != 2 && (event[9] == -1 || event[9] != -1 && vars[event[9]] == 2)) {
                playMusic(1);
                removeItem((byte) event[4]);
                scriptPc = event[5];
                vars[event[6]] = 2;
                setTile(event[7], (byte) event[8]);
              }
            } else if (event[0] == 9 && !menuOpen && inventory[menuCursor] == event[4] && (event[0] == kind || kind == -1) && vars[event[6]] != 1) {
              removeItem((byte) event[4]);
              addItem((byte) event[5]);
              vars[event[6]] = 1;
              scriptPc = event[7];
            }
          }
        }
      }

      return true;
    }
  }

  /**
   * Passes a sprite index and its new state to `Level.setSpriteState`.
   */
  public void setTile(short tile, byte value) {
    level.setSpriteState(tile, value);
  }

  /**
   * Clears the pause request, reloads the current stage's images and restarts the ticker, undoing
   * the stop and release done in `saveGame`.
   */
  public void reloadLevel() {
    pauseRequested = false;
    level.loadImages(stage);
    ticker.start();
  }

  /**
   * Any exception is printed and the rest of the frame is skipped.
   */
  public void renderScene(Graphics graphics) {
    try {
      // While `vars[25]` is nonzero the camera sways by up to 20 pixels and `vars[26]` rises by
      // one every 5 frames. When it reaches 100 the sway turns off, so a start from 0 lasts 500
      // frames.
      if (vars[25] == 0) {
        swayStep = 0;
        swayRange = 0;
        sway = 0;
      } else {
        // A step of 0 would never move the sway, so it is seeded with 1.
        if (swayStep == 0) {
          swayStep = 1;
        }

        swayRange = 20;
        ++frameCounter;
        if (frameCounter == 5) {
          frameCounter = 0;
          ++vars[26];
        }

        if (vars[26] >= 100) {
          vars[25] = 0;
        }
      }

      // Counts down by one per call and writes the flag when the countdown passes 0.
      if (delayedWrite[0] != -1) {
        --delayedWrite[0];
        if (delayedWrite[0] == -1) {
          vars[delayedWrite[1]] = (byte) delayedWrite[2];
        }
      }

      if (vibrateRequested) {
        vibrate();
      }

      // At most one of stage change, discard, queued load or drawing happens per call, in this
      // order of priority.
      if (nextStage > -1) {
        ticker.stop();
        changeStage(nextStage);
        nextStage = -1;
      } else if (!gameRunning) {
        discardSave();
      } else {
        if (pendingLoad) {
          // Setting `level` to null first means the old `Level` is no longer referenced while the
          // new one is built.
          ticker.stop();
          changeStage(-1);
          stage = pendingArgs[0];
          level = null;
          level = new Level(pendingArgs[0], pendingArgs[1], pendingArgs[2], pendingArgs[3]);
          pendingLoad = false;
          ticker.start();
        } else {
          // Nothing is drawn while `changeStage` is loading.
          if (!running) {
            return;
          }

          if (pauseRequested) {
            saveGame();
          } else if (showingMessage) {
            drawMessagePicture(graphics);
          } else if (showingEnding) {
            drawEnding(graphics);
          } else if (showingCredits) {
            drawCredits(graphics);
          } else if (encounterType != -1 && encounter != null) {
            encounter.paint(graphics);
          } else {
            // Updates sprite 0, places the camera, then copies the level view 84 pixels high to y
            // 5. Stages 1 and 3 first get an extra strip taken from y 84 of the same image.
            level.updateSprite((short) 0);
            updateCamera();
            if (stage == 1) {
              BaseCanvas.drawSpriteWithBackground(graphics, level.images[0], 0, 5, new short[]{0, 84, 132, 42}, NO_COLOR);
            }

            if (stage == 3) {
              BaseCanvas.drawSpriteWithBackground(graphics, level.images[0], 0, 5, new short[]{0, 84, 132, 38}, NO_COLOR);
            }

            BaseCanvas.drawSpriteWithBackground(graphics, level.images[0], 0, 5, new short[]{(short) scrollX, (short) scrollY, (short) gameMIDlet.screenWidth, 84}, NO_COLOR);
            // The sprites are offset by 5 because the view is drawn 5 pixels down.
            level.paintSprites(graphics, scrollX, scrollY - 5);
            graphics.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
            if (hotspotKind != -1) {
              BaseCanvas.drawSpriteWithBackground(graphics, level.images[3], 2, 4, new short[]{0, 2, 12, 12}, NO_COLOR);
            }

            // Re-arms the cursor so that the next key can move it once.
            keyLatch = true;
            drawMenu(graphics, menuCursor);
            // The dialog is drawn last, over the item bar.
            if (scriptPc != -1) {
              drawDialog(graphics);
            }

          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void keyPressed(int key) {
    // Any key first closes an open dialog. KEY_SOFT_RIGHT is used up by that and does not pause.
    if (scriptPc != -1) {
      scriptPc = -1;
      lineCount = -1;
      if (key == KEY_SOFT_RIGHT) {
        return;
      }
    }

    // On the message screen, the right soft key queues stage 9 with the arguments 0, 2 and 34, and
    // calls `controlPlayer(0, false)` on the player `playMusic` starts.
    if (showingMessage && key == KEY_SOFT_RIGHT) {
      queueLevel(9, 0, 2, 34);
      showingMessage = false;
      controlPlayer(0, false);
    } else if (showingEnding && key == KEY_SOFT_RIGHT) {
      showingEnding = false;
      showingCredits = true;
      controlPlayer(0, false);
    } else if (showingCredits) {
      gameRunning = false;
    } else if (!showingMessage && !showingEnding && !showingCredits) {
      // `onKey` returning true ends the encounter. Its mode is read before `encounter` is dropped:
      // a mode other than -1 releases images, and a mode below 3 reloads the current stage.
      if (encounterType != -1) {
        if (encounter.onKey(key)) {
          int finishedMode = encounter.getMode();
          if (encounter.getMode() != -1) {
            changeStage(-1);
          }

          if (encounter.getMode() < 3) {
            ticker.stop();
            if (encounter.getMode() == 0 && encounter.getFirstFrame() == 0) {
              playMusic(4);
            }

            encounter = null;
            encounterType = -1;
            System.gc();
            changeStage(stage);
          }

          // Also clears the encounter for modes 3 and above, which skip the block above.
          encounter = null;
          encounterType = -1;
          // Mode 2 continues on stage 9, loading its images now and queuing the `Level` for the
          // next frame.
          if (finishedMode == 2) {
            queueLevel(9, 0, 2, 34);
            stage = 9;
            changeStage(stage);
            ticker.start();
          }
        }
      } else {
        // Pausing only sets a flag here. The save happens in `renderScene`.
        if (key == KEY_SOFT_RIGHT && !pauseDisabled) {
          pauseRequested = true;
          return;
        }

        // Opening the menu resets the cursor to slot 0, and closing it runs the events for the
        // selected item with kind -1.
        if (key == KEY_NUM5 || key == KEY_FIRE) {
          if (!menuOpen) {
            menuCursor = 0;
            menuOpen = true;
          } else {
            menuOpen = false;
            runScriptEvents(stage, hotspotKind, heroDirection, -1);
          }
        }

        // With the menu closed, each row of `keyBindings` pairs a key with an action, and the
        // first matching row wins.
        if (!menuOpen) {
          for (int idx = 0; idx < GameData.keyBindings.length; ++idx) {
            if (key == GameData.keyBindings[idx][0]) {
              pendingAction = GameData.keyBindings[idx][1];
              return;
            }
          }

        } else {
          // The cursor stays within 0 .. inventoryCount - 1.
          if (keyLatch && (key == KEY_NUM4 || key == KEY_LEFT)) {
            --menuCursor;
            if (menuCursor < 0) {
              ++menuCursor;
            }

            keyLatch = false;
          }

          if (keyLatch && (key == KEY_NUM6 || key == KEY_RIGHT)) {
            ++menuCursor;
            if (menuCursor >= inventoryCount) {
              --menuCursor;
            }

            keyLatch = false;
          }

        }
      }
    }
  }

  /**
   * Any release clears the action, even if another bound key is still held.
   */
  public void keyReleased(int key) {
    pendingAction = 0;
  }

  /**
   * The first call draws the text only to learn its line count. Later calls size the box from that
   * count, for example 3 lines give a box 26 pixels high, and draw the text again on top of it.
   */
  private void drawDialog(Graphics graphics) {
    if (lineCount == -1) {
      lineCount = renderer.drawText(graphics, GameData.texts[scriptPc], 5, 4, 1);
    }

    graphics.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
    graphics.setColor(15656625);
    graphics.fillRect(2, 2, gameMIDlet.screenWidth - 5, lineCount * 8 + 2);
    graphics.setColor(7288080);
    graphics.drawRect(2, 2, gameMIDlet.screenWidth - 5, lineCount * 8 + 2);
    renderer.drawText(graphics, GameData.texts[scriptPc], 5, 4, 1);
  }

  /**
   * Centres the target 48 pixels from the left and 40 from the top. X is clamped to `swayRange`
   * through `maxX - screenWidth - swayRange` so that adding the sway stays inside the level, and Y
   * is clamped so that the 84-pixel view stays above `groundY`.
   */
  private void updateCamera() {
    scrollX = targetX - 48;
    scrollY = targetY - 40;
    sway += swayStep;
    // The sway reverses on reaching either bound. With a step of 1 and a range of 20 it swings
    // between -20 and 20.
    if (sway <= -swayRange || sway >= swayRange) {
      swayStep = -swayStep;
    }

    if (scrollX < swayRange) {
      scrollX = swayRange;
    }

    if (scrollY < 0) {
      scrollY = 0;
    }

    if (scrollX > level.maxX - gameMIDlet.screenWidth - swayRange) {
      scrollX = level.maxX - gameMIDlet.screenWidth - swayRange;
    }

    if (scrollY > level.groundY - 84) {
      scrollY = level.groundY - 84;
    }

    scrollX += sway;
  }

  /**
   * Shows 5 of the inventory slots, 21 pixels apart. Once the cursor passes slot 4 the window
   * scrolls, so cursor 6 shows slots 2 to 6 with the highlight in the last place.
   */
  private void drawMenu(Graphics graphics, int cursor) {
    int base = 78;
    BaseCanvas.drawSpriteRepeated(graphics, level.images[4], 0, 0, 0, GameData.clipRects[base]);
    BaseCanvas.drawSpriteRepeated(graphics, level.images[4], 0, 0, 89, GameData.clipRects[base + 1]);
    int firstSlot = 0;
    if (cursor > 4) {
      firstSlot = cursor - 4;
    }

    int x = 2;
    int y = 25;

    for (int slot = 0; slot < 5; ++slot) {
      graphics.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
      if (cursor == slot + firstSlot && menuOpen) {
        graphics.setColor(13369344);
        graphics.fillRect(x + 13 + slot * 21, gameMIDlet.screenHeight - (y + 1), 17, 17);
      }

      if (inventory[slot + firstSlot] != -1) {
        BaseCanvas.drawSpriteRepeated(graphics, level.images[3], inventory[slot + firstSlot], x + 16 + slot * 21, gameMIDlet.screenHeight - y, new short[]{0, 0, 12, 15});
      }
    }

    // The marker image sits above the highlighted place, which is clamped to 4 like the window.
    if (menuOpen) {
      int slot = cursor;
      if (slot > 4) {
        slot = 4;
      }

      graphics.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
      graphics.drawImage(level.images[1], x + slot * 21 + 6, gameMIDlet.screenHeight - (y + 9), 0);
    }

  }

  /**
   * Fills the screen and draws two corner frames, a portrait picked by `portrait` from image 3, a
   * small mark in the bottom right corner, and text `textIndex` in `color`. Portraits 1 and 2 also
   * get a dividing line.
   */
  public void drawPortraitPanel(Graphics graphics, int textIndex, int portrait, int color) {
    graphics.setColor(15656625);
    graphics.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
    if (portrait == 1 || portrait == 2) {
      graphics.setColor(0);
      graphics.fillRect(3, 33, 49, 1);
    }

    BaseCanvas.drawSpriteRepeated(graphics, level.images[3], 0, 1, gameMIDlet.screenHeight - 28, new short[]{136, 0, 27, 27});
    BaseCanvas.drawSpriteRepeated(graphics, level.images[3], 1, gameMIDlet.screenWidth - 28, 1, new short[]{136, 0, 27, 27});
    BaseCanvas.drawSpriteRepeated(graphics, level.images[3], portrait, 8, 5, new short[]{8, 0, 32, 28});
    BaseCanvas.drawSpriteRepeated(graphics, level.images[3], 0, gameMIDlet.screenWidth - 12, gameMIDlet.screenHeight - 10, new short[]{0, 0, 8, 7});
    renderer.drawText(graphics, GameData.texts[textIndex], 8, 2, 1, 5, 36, color);
  }

  /**
   * Shows `level.images[0]` on black, as the message screen after stage 101 is loaded.
   */
  public void drawMessagePicture(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
    graphics.drawImage(level.images[0], 0, 5, 0);
  }

  public void drawEnding(Graphics graphics) {
    graphics.drawImage(level.images[0], 0, 0, 0);
    renderer.drawText(graphics, GameData.texts[79], 5, 4, 1);
  }

  public void drawCredits(Graphics graphics) {
    graphics.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
    renderer.drawText(graphics, GameData.texts[80], 35, 45, 0);
  }

  /**
   * Centres `count` markers 12 pixels apart, so a 128-pixel-wide screen with 3 markers starts them
   * at x 46. The bar after the last marker is drawn on every other call.
   */
  public void drawSelectBox(Graphics graphics, int x, int y, int count) {
    graphics.drawImage(level.images[2], 0, 0, 0);
    graphics.setColor(3193349);
    graphics.drawRect(x, y, 70, 15);
    int startX = (gameMIDlet.screenWidth - count * 12) / 2;
    if (blinkPhase == 0) {
      graphics.fillRect(startX + count * 12, y + 12, 10, 2);
    }

    for (int slot = 0; slot < count; ++slot) {
      BaseCanvas.drawSpriteRepeated(graphics, level.images[0], 0, startX + slot * 12, y + 2, new short[]{78, 112, 10, 10});
    }

    blinkPhase = 1 - blinkPhase;
  }

  /**
   * Appends at `inventoryCount` and plays sound 2 only when the item is new, so held items are
   * never duplicated.
   */
  public void addItem(byte item) {
    if (!hasItem(item)) {
      inventory[inventoryCount++] = item;
      playMusic(2);
    }

  }

  /**
   * Item 0 is never removed, so slot 0 keeps it. The search runs from the end, and the later
   * entries shift left, so removing 7 from [0, 5, 7, 9] leaves [0, 5, 9] with a count of 3.
   */
  public void removeItem(byte item) {
    if (item == 0) {
      return;
    }

    int index = inventoryCount + 1;

    while (index > 0) {
      if (inventory[index - 1] != item) {
        --index;
      } else {
        for (int slot = index - 1; slot < inventoryCount; ++slot) {
          inventory[slot] = inventory[slot + 1];
        }

        inventory[inventoryCount] = -1;
        --inventoryCount;
        break;
      }
    }

  }

  /**
   * Checks only the used slots.
   */
  private boolean hasItem(byte item) {
    for (int index = 0; index < inventoryCount; ++index) {
      if (inventory[index] == item) {
        return true;
      }
    }

    return false;
  }

  /**
   * Holds `running` false and stops the ticker while images load. -1 releases the current images
   * before another stage is loaded.
   */
  public void changeStage(int newStage) {
    running = false;
    ticker.stop();
    level.loadImages(newStage);
    ticker.start();
    running = true;
  }

  /**
   * Vibrates for 200 milliseconds and clears the request, so each request vibrates once.
   */
  public void vibrate() {
    Display.getDisplay(midlet).vibrate(200);
    vibrateRequested = false;
  }

  /**
   * A nonzero `settings[0]` silences all sounds. Otherwise the resource named from the id is
   * loaded as MIDI, for example `"/7.s"` for 7, and player 0 is started.
   */
  public void playMusic(int musicId) {
    if (GameView.settings[0] != 0) {
      return;
    }

    loadPlayer(0, "/" + musicId + ".s", "audio/x-mid");
    controlPlayer(0, true);
  }
}
