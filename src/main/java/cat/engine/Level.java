/*
 * Builds one level from bundled resources and then animates, collides and draws its sprites each
 * frame. Loading runs in a fixed order: images, then viewport size, then the shared tile table
 * from /g.b, then the level's map and sprite records, then sprite objects built from both. The
 * class shares state with GameScene statics: it sets running, the hero index, the target and
 * scroll positions, and hotspotKind, and it reads vars. paintSprites is the per-frame entry, and
 * the small setters let callers drive single sprites by index.
 */
package cat.engine;

import cat.gameMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 关卡类
 * 负责管理游戏关卡的地图、精灵和背景等元素
 */
public class Level {
    private int levelIndex;           // 关卡索引
    private int mapWidth;             // 地图宽度
    private int mapHeight;            // 地图高度
    private int spriteCount;          // 精灵数量
    private byte[][] tileMap;         // 地图数据
    private int[] spriteData;         // 精灵数据
    /**
     * Filled from header bytes 3 to 18 of the map file; maps a 4-bit tile value to a slot in
     * tileFlags.
     */
    private int[] tileImageIndex = new int[16]; // 瓦片图像索引
    private byte[] tileFlags;         // 瓦片标志
    private byte[][] tileTable;       // 瓦片表
    private byte[] rawData;           // 原始数据
    private Sprite[] sprites;         // 精灵数组
    private int[] rowOffsets;         // 行偏移
    private int[] columnCounts;       // 列数

    private int[] rowCounts;          // 行数
    public int centerX;               // 中心X坐标
    public int centerY;               // 中心Y坐标
    public static final int TILE_WIDTH = 10;  // 瓦片宽度
    public static final int TILE_HEIGHT = 10; // 瓦片高度
    private int viewCols;             // 视图列数
    private int viewRows;             // 视图行数
    public int maxX = 0;              // 最大X坐标
    public int groundY = 0;           // 地面Y坐标
    public Image[] images;           // 图像数组

    private boolean hasStart = false;    // 是否指定主角的起始状态和位置
    private int startDirection = 0;   // 主角初始状态
    private int startX = 0;           // 主角起始X坐标
    private int startY = 0;           // 主角起始Y坐标

    // 精灵类型数组
    private byte[] SPRITE_TYPES = new byte[]{
	4, 9, 5, 5, 10, 10, 6,
	2, 2, 2
    };

    /**
     * 构造函数（指定主角的起始状态和位置）
     * @param levelIndex 关卡索引
     * @param direction 主角初始状态
     * @param x 主角X坐标
     * @param y 主角Y坐标
     */
    public Level(int levelIndex, int direction, int x, int y) {
	hasStart = true;
	startDirection = direction;
	startX = x;
	startY = y;
	loadLevel(levelIndex);
    }

    /**
     * 构造函数
     * @param levelIndex 关卡索引
     */
    public Level(int levelIndex) {
	loadLevel(levelIndex);
    }

    /**
     * 加载关卡
     * @param levelIndex 关卡索引
     */
    private void loadLevel(int levelIndex) {
	this.levelIndex = levelIndex;
	loadImages(levelIndex);
	initViewport();
	columnCounts = new int[viewCols];
	rowCounts = new int[viewRows];
	rowOffsets = new int[viewRows];
	for (int i = 0; i < rowOffsets.length; i++) rowOffsets[i] = i * TILE_WIDTH;
	// The tile table must load before createSprites, which reads every sprite's kind from it, and
	// the map must load before groundY, which needs mapHeight.
	loadTileFile();
	loadMapFile();
	// Right bound checked by Sprite.isBlocked against x + width.
	maxX = 176;
	// With 13 map rows this gives 13 * 10 - 6 = 124.
	groundY = mapHeight * TILE_HEIGHT - 6;
	sprites = createSprites();
    }

    /**
     * 加载图像
     * @param levelIndex 关卡索引
     */
    public void loadImages(int levelIndex) {
	// Index -1 drops every image and asks for garbage collection.
	if (levelIndex == -1) {
	    images = null;
	    System.gc();
	    return;
	}
	// Indexes 100 to 102 fill only some slots and skip setting GameScene.running; a new array has
	// 4 slots, but an existing array is reused at its current size.
	if (levelIndex == 100) {
	    try {
		if (images == null) images = new Image[4];
		images[3] = Image.createImage("/a.png");
		images[2] = Image.createImage("/c.png");
	    } catch (Exception e) { }
	    return;
	}
	if (levelIndex == 101) {
	    try {
		if (images == null) images = new Image[4];
		images[0] = Image.createImage("/p1.png");
	    } catch (Exception e) { }
	    return;
	}
	if (levelIndex == 102) {
	    try {
		if (images == null) images = new Image[4];
		images[0] = Image.createImage("/p2.png");
	    } catch (Exception e) { }
	    return;
	}
	// For a normal level only slot 0 is reloaded each time (level 0 loads "/1.png"); slots 1 to 4
	// load once and are kept. A failed load aborts the remaining loads in the list.
	try {
	    if (images == null) images = new Image[5];
	    String filename = "/" + (levelIndex + 1) + ".png";
	    images[0] = Image.createImage(filename);
	    if (images[1] == null) images[1] = Image.createImage("/b2.png");
	    if (images[2] == null) images[2] = Image.createImage("/h.png");
	    if (images[4] == null) images[4] = Image.createImage("/b1.png");
	    if (images[3] == null) images[3] = Image.createImage("/o.png");
	} catch (Exception e) { }
	// Set even when an image failed to load, because the exception is swallowed first.
	GameScene.running = true;
    }

    /**
     * 初始化视图
     */
    private void initViewport() {
	// With the 130x130 screen set by GameView, the center is 65,65 and the viewport is 130 / 10 +
	// 4 = 17 tiles each way.
	centerX = gameMIDlet.screenWidth / 2;
	centerY = gameMIDlet.screenHeight / 2;
	viewCols = gameMIDlet.screenWidth / TILE_WIDTH + 4;
	viewRows = gameMIDlet.screenHeight / TILE_HEIGHT + 4;
    }

    /**
     * 加载地图文件
     * @return 是否加载成功
     */
    private boolean loadMapFile() {
	// The file is a 19-byte header (width, height, sprite count, 16 tile image indexes), then
	// packed tiles at two per byte, then 5 bytes per sprite.
	boolean success = false;
	InputStream inputStream = null;
	String filename = "/" + (levelIndex + 1) + ".b";
	try {
	    inputStream = getClass().getResourceAsStream(filename);
	    if (inputStream == null) return false;
	    byte[] header = new byte[19];
	    new DataInputStream(inputStream).readFully(header);
	    // Header bytes are signed, so a dimension or count above 127 comes out negative.
	    mapWidth = header[0];
	    mapHeight = header[1];
	    spriteCount = header[2];
	    for (int i = 0; i < 16; i++) tileImageIndex[i] = header[i + 3];
	    // Two 4-bit tiles per byte; an odd cell count loses its last cell to integer division.
	    rawData = new byte[mapWidth * mapHeight / 2];
	    new DataInputStream(inputStream).readFully(rawData);
	    // Indexed [x][y], matching tileFlag.
	    tileMap = new byte[mapWidth][mapHeight];
	    for (int i = 0; i < mapHeight; i++) {
		for (int j = 0; j < mapWidth; j++) {
		    tileMap[j][i] = readTile(j, i);
		}
	    }
	    // Each sprite record holds the type, x high, x low, y high and y low bytes. Only the low
	    // bytes are made unsigned: high 1 and low -12 become 1 * 256 + 244 = 500.
	    rawData = new byte[spriteCount * 5];
	    spriteData = new int[spriteCount * 3];
	    new DataInputStream(inputStream).readFully(rawData);
	    int index = 0;
	    for (int i = 0; i < spriteCount; i++) {
		spriteData[index++] = rawData[i * 5 + 0];
		int xLow = rawData[i * 5 + 2];
		if (xLow < 0) xLow += 256;
		int yLow = rawData[i * 5 + 4];
		if (yLow < 0) yLow += 256;
		spriteData[index++] = rawData[i * 5 + 1] * 256 + xLow;
		spriteData[index++] = rawData[i * 5 + 3] * 256 + yLow;
	    }
	    inputStream.close();
	    rawData = null;
	    success = true;
	} catch (Exception e) {
	    success = false;
	} finally {
	    if (inputStream != null) try {
		inputStream.close();
	    } catch (IOException e) { }
	}
	return success;
    }

    /**
     * 加载瓦片文件
     * @return 是否加载成功
     */
    private boolean loadTileFile() {
	// /g.b holds a tile count and a flag count, then 4 bytes per entry: frame count, state and
	// frame delay handed to Sprite, and a kind code. These are followed by the flag bytes.
	boolean success = false;
	InputStream inputStream = null;
	try {
	    inputStream = getClass().getResourceAsStream("/g.b");
	    if (inputStream == null) return false;
	    byte[] headerData = new byte[2];
	    new DataInputStream(inputStream).readFully(headerData);
	    byte tileCount = headerData[0];
	    byte flagCount = headerData[1];
	    rawData = new byte[tileCount * 4];
	    new DataInputStream(inputStream).readFully(rawData);
	    tileTable = new byte[tileCount][4];
	    int index = 0;
	    for (int i = 0; i < tileCount; i++) {
		for (int j = 0; j < 4; j++) tileTable[i][j] = rawData[index++];
	    }
	    tileFlags = new byte[flagCount];
	    new DataInputStream(inputStream).readFully(tileFlags);
	    inputStream.close();
	    rawData = null;
	    success = true;
	} catch (Exception e) {
	    success = false;
	} finally {
	    if (inputStream != null) try {
		inputStream.close();
	    } catch (IOException e) { }
	}
	return success;
    }

    /**
     * 读取瓦片
     * @param x X坐标
     * @param y Y坐标
     * @return 瓦片ID
     */
    private byte readTile(int x, int y) {
	// Cell n = y * width + x lives in byte n / 2. Even cells take the high nibble after two passes
	// of the loop, and odd cells take the low nibble after one. For byte 92, an even cell gets 92
	// / 16 = 5 and an odd cell gets 92 - 80 = 12.
	byte result = 0;
	int offset = (y * mapWidth + x) / 2;
	int position = y * mapWidth + x - offset * 2;
	position = 2 - position;
	int value = rawData[offset];
	if (value < 0) value += 256;
	byte quotient = 0;
	for (int i = 0; i < position; i++) {
	    quotient = (byte) (value / 16);
	    result = (byte) (value - quotient * 16);
	    value = quotient;
	}
	return result;
    }

    /**
     * 创建精灵
     * @return 精灵数组
     */
    private Sprite[] createSprites() {
	// The kind in tileTable column 3 decides the branch: 1 makes the hero, 3 to 11 make invisible
	// collision objects, and anything else makes a drawn sprite.
	Sprite[] sprites = new Sprite[spriteCount];
	for (int i = 0; i < spriteCount; i++) {
	    int spriteType = spriteData[i * 3];
	    // The given start overrides the hero's stored position and state. The camera starts 50
	    // px left of and 80 px above the hero.
	    if (tileTable[spriteType][3] == 1) {    // 主角
		int x = spriteData[i * 3 + 1];
		int y = spriteData[i * 3 + 2];
		// Default hero state when no start was given.
		short state = 3;
		if (hasStart) {
		    x = startX;
		    y = startY;
		    state = (short) startDirection;
		}
		sprites[i] = new Hero((byte) (spriteType + 1), tileTable[spriteType][0], tileTable[spriteType][1],
		    tileTable[spriteType][2], x, y, this, state);
		// If several records have kind 1, the last one wins.
		GameScene.heroIndex = (short) i;
		GameScene.targetX = x;
		GameScene.targetY = y;
		GameScene.scrollX = GameScene.targetX - 50;
		GameScene.scrollY = GameScene.targetY - 80;
	    } else if (tileTable[spriteType][3] == 3 || tileTable[spriteType][3] == 4
		|| tileTable[spriteType][3] == 5 || tileTable[spriteType][3] == 6
		|| tileTable[spriteType][3] == 7 || tileTable[spriteType][3] == 8
		|| tileTable[spriteType][3] == 9 || tileTable[spriteType][3] == 10
		|| tileTable[spriteType][3] == 11) {    // 不绘制的碰撞物体
		// Uses a fixed 10x10 rect and is raised 6 px. Width and height are then set to 9, but
		// halfWidth and halfHeight keep the value 5 that updateSize already computed.
		sprites[i] = new Sprite((byte) (spriteType + 1), tileTable[spriteType][0], tileTable[spriteType][1],
		    tileTable[spriteType][2], spriteData[i * 3 + 1], spriteData[i * 3 + 2] - 6,
		    new short[]{10, 10, 9, 9}, this, tileTable[spriteType][3]);
		sprites[i].width = 9;
		sprites[i].height = 9;
	    } else {
		int x = spriteData[i * 3 + 1];
		// In level 0, sprite 8 moves 22 px left while GameScene.vars[4] is nonzero.
		if (levelIndex == 0 && i == 8 && GameScene.vars[4] != 0) x -= 22;
		// Kind 2 forces a frame count of 1. The rect comes from spriteRects[spriteType - 10], so
		// types reaching here must be at least 10.
		sprites[i] = new Sprite((byte) (spriteType - 1), tileTable[spriteType][3] == 2
		    ? (byte) 1 : tileTable[spriteType][0], tileTable[spriteType][1], tileTable[spriteType][2],
		    x, spriteData[i * 3 + 2] - 6, GameData.spriteRects[spriteType - 10], this, tileTable[spriteType][3]);
		// A column-0 value of 66 always loops animation 66 and links the frame to vars[column 2].
		// Otherwise only kind 2 loops, linking to vars only when column 2 is nonzero.
		if (tileTable[spriteType][0] != 66) {
		    if (tileTable[spriteType][3] == 2) {
			sprites[i].playAnimationFrom(tileTable[spriteType][0], -1);
			if (tileTable[spriteType][2] != 0) sprites[i].setTargetIndex(tileTable[spriteType][2]);
		    }
		} else {
		    sprites[i].playAnimationFrom(tileTable[spriteType][0], -1);
		    sprites[i].setTargetIndex(tileTable[spriteType][2]);
		}
		if (tileTable[spriteType][3] == 12) sprites[i].setTargetIndex(tileTable[spriteType][0]);
	    }
	}
	return sprites;
    }

    /**
     * 获取瓦片标志
     * @param x X坐标
     * @param y Y坐标
     * @return 瓦片标志
     */
    public byte tileFlag(int x, int y) {
	// Two lookups: tile nibble to image index, then image index to flag. Out-of-range coordinates
	// throw, and Sprite.getTileValue turns that into 0.
	return tileFlags[tileImageIndex[tileMap[x][y]]];
    }

    /**
     * 绘制精灵
     * @param g 图形对象
     * @param cameraX 摄像机X坐标
     * @param cameraY 摄像机Y坐标
     */
    public void paintSprites(Graphics g, int cameraX, int cameraY) {
	// Each frame runs update and cull, pairwise collision, the collision handlers, a sort and the
	// draw. Any exception silently drops the rest of the frame.
	try {
	    // Each list holds 30 entries; more visible sprites or colliding pairs throw and skip the
	    // frame.
	    byte[] renderList = new byte[30];
	    int renderCount = 0;
	    byte[] updateList = new byte[30];
	    int updateCount = 0;

	    // In level 2, sprite 1's state, and so its draw order, follows whether sprite 0 is below y
	    // 60.
	    if (levelIndex == 2) {
		if (sprites[0].getY() > 60) sprites[1].setState((byte) 9);
		else sprites[1].setState((byte) 0);
	    }

	    for (int i = 0; i < sprites.length; i++) {
		// Done sprites are neither updated, collided nor drawn.
		if (!sprites[i].isDone()) {
		    // Boxes are rebuilt each frame. A sprite holds at most 6, so more hits than that
		    // throw.
		    sprites[i].resetBoxes();
		    // Sprite 0 is not advanced here.
		    if (i != 0) sprites[i].advanceAnimation();
		    if (sprites[i].isNear(cameraX, cameraY)) renderList[renderCount++] = (byte) i;
		}
	    }

	    // Every ordered pair is tested, so a sprite touching two others is listed twice and its
	    // onCollision() runs twice.
	    for (int i = 0; i < renderCount; i++) {
		for (int j = 0; j < renderCount; j++) {
		    // Both must be active, so getHitInfo returns its index and type and not null.
		    if (sprites[renderList[i]].isActive() && sprites[renderList[j]].isActive()
			&& i != j && sprites[renderList[i]].collidesWith(sprites[renderList[j]])) {
			sprites[renderList[i]].addCollisionBox(sprites[renderList[j]].getHitInfo());
			updateList[updateCount++] = renderList[i];
		    }
		}
	    }

	    // Reset each frame before the onCollision handlers run.
	    GameScene.hotspotKind = -1;

	    for (int i = 0; i < updateCount; i++) sprites[updateList[i]].onCollision();

	    // Sorts by state in descending order, swapping only when strictly lower, so equal states
	    // keep their order. States 3, 9, 0 are drawn as 9, 3, 0, with state 0 on top.
	    for (int i = 0; i < renderCount; i++) {
		for (int j = renderCount - 1; j > i; j--) {
		    if (sprites[renderList[j - 1]].getState() < sprites[renderList[j]].getState()) {
			byte temp = renderList[j - 1];
			renderList[j - 1] = renderList[j];
			renderList[j] = temp;
		    }
		}
	    }

	    for (int i = 0; i < renderCount; i++) {
		Sprite sprite = sprites[renderList[i]];
		// Converts world coordinates to screen coordinates by subtracting the camera.
		sprite.draw(g, sprite.getX() - cameraX, sprite.getY() - cameraY);
	    }

	} catch (Exception e) { }
    }

    /**
     * 更新精灵
     * @param index 精灵索引
     */
    public void updateSprite(short index) {
	sprites[index].advanceAnimation();
    }

    /**
     * 为精灵播放动画
     * @param index 精灵索引
     * @param state 动画ID
     */
    public void setSpriteState(short index, byte state) {
	// Plays once from step 0; the sprite's animation clears when it finishes.
	sprites[index].playAnimation(state);
    }

    /**
     * 设置精灵位置
     * @param index 精灵索引
     * @param x X坐标
     * @param y Y坐标
     */
    public void setSpritePosition(short index, int x, int y) {
	sprites[index].setPosition(x, y);
    }
}
