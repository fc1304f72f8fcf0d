package cat.engine;

import cat.ui.GameView;

import javax.microedition.lcdui.Graphics;

/**
 * 精灵类
 * 负责处理游戏中的角色、敌人和物品等精灵对象
 */
public class Sprite {
    // 基本属性
    public byte index = 0;            // 精灵索引
    protected byte frameCount = 1;    // 动画帧数
    private byte state = 9;           // 精灵状态
    protected byte frameDelay = 1;    // 帧延迟
    protected int x = 0;              // X坐标
    protected int y = 0;              // Y坐标
    public int width = 0;            // 宽度
    public int height = 0;           // 高度
    public int halfWidth = 0;        // 半宽度
    public int halfHeight = 0;       // 半高度
    public boolean active = false;    // 是否激活
    protected byte frame = 0;         // 当前帧
    protected byte frameTick = 0;     // 帧计数器

    // 引用和碰撞属性
    public Level world;               // 游戏世界引用
    private int[][] collisionBoxes = new int[6][6]; // 碰撞盒子
    private int boxCount = 0;         // 碰撞盒子数量
    private int lastFrameOffset = 0;  // 上一帧偏移
    private int savedX;               // 保存的X坐标
    private int savedY;               // 保存的Y坐标

    // 动画和控制属性
    protected boolean done = false;   // 是否完成

    public int animId = -1;         // 动画ID
    private int animLength = -1;      // 动画长度
    private int animStep = 0;         // 动画步骤
    private boolean paused = false;  // 是否暂停
    private int animLoopEnd = 0;        // 为-1时动画循环播放，否则播完即停止
    private int targetIndex = -1;         // 目标索引

    // 显示属性
    private short[] clipRect;            // 裁剪矩形
    private byte type;                // 精灵类型
    private boolean hasRender = true; // 是否有渲染

    /**
     * 构造函数
     * @param index 精灵索引
     * @param frameCount 帧数
     * @param state 状态
     * @param frameDelay 帧延迟
     * @param x X坐标
     * @param y Y坐标
     * @param clipRect 裁剪矩形
     * @param world 游戏世界
     * @param type 精灵类型
     */
    public Sprite(byte index, byte frameCount, byte state, byte frameDelay, int x, int y, short[] clipRect, Level world, byte type) {
	// The stored index is one less than the argument. Level passes spriteType+1 for most sprites,
	// which stores spriteType, and spriteType-1 for rect-based sprites, which stores spriteType-2.
	this.index = (byte) (index - 1);
	this.frameCount = frameCount;
	this.state = state;
	this.frameDelay = frameDelay;
	this.x = x;
	this.y = y;
	this.clipRect = clipRect;
	this.type = type;
	active = false;

	// 特定类型的精灵不需要渲染
	if (type >= 3 && type <= 11) {
	    // Types 3 to 11 never draw but start active. This lets them collide, because paintSprites
	    // only pairs active sprites.
	    hasRender = false;
	    active = true;
	}

	this.world = world;
	updateSize();
    }

    /**
     * 更新精灵尺寸
     */
    public void updateSize() {
	try {
	    // A null or short clipRect is caught, which leaves width and height unchanged (0 for a new
	    // sprite).
	    width = clipRect[2];
	    height = clipRect[3];
	} catch (Exception e) { }
	halfWidth = width / 2;
	halfHeight = height / 2;
    }

    /**
     * 获取精灵索引
     * @return 精灵索引
     */
    public int getIndex() {
	return index;
    }

    /**
     * 获取X坐标
     * @return X坐标
     */
    public int getX() {
	return x;
    }

    /**
     * 获取Y坐标
     * @return Y坐标
     */
    public int getY() {
	return y;
    }

    /**
     * 获取半宽度
     * @return 半宽度
     */
    public int getHalfWidth() {
	return halfWidth;
    }

    /**
     * 获取半高度
     * @return 半高度
     */
    public int getHalfHeight() {
	return halfHeight;
    }

    /**
     * 获取状态
     * @return 状态
     */
    public byte getState() {
	return state;
    }

    /**
     * 设置状态
     * @param state 状态
     */
    public void setState(byte state) {
	this.state = state;
    }

    /**
     * 获取碰撞盒子数量
     * @return 碰撞盒子数量
     */
    public int getBoxCount() {
	return boxCount;
    }

    /**
     * 检查精灵是否靠近
     * @param cameraX 摄像机X坐标
     * @param cameraY 摄像机Y坐标
     * @return 是否靠近
     */
    public boolean isNear(int cameraX, int cameraY) {
	// This measures the gap between the screen centre and the sprite centre. For a 130 px screen
	// and width 20, the sprite counts as near while that gap is under 65+10=75.
	int distance = cameraX + world.centerX - (x + halfWidth);
	if (distance < 0) distance *= -1;
	if (world.centerX + halfWidth <= distance) return false;
	distance = cameraY + world.centerY - (y + halfHeight);
	if (distance < 0) distance *= -1;
	if (world.centerY + halfHeight <= distance) return false;
	return true;
    }

    /**
     * 推进动画
     */
    public void advanceAnimation() {
	if (isAnimating()) {
	    // At the end of a script the step wraps to 0. animLoopEnd -1 loops; any other value clears
	    // animId and keeps the last frame.
	    if (animStep >= animLength) {
		animStep = 0;
		if (animLoopEnd != -1) {
		    animId = -1;
		    return;
		}
	    }
	    // Each step is {frame, dx, dy}, and the offsets add up, so a script also moves the sprite.
	    frame = GameData.animations[animId][animStep][0];
	    x += GameData.animations[animId][animStep][1];
	    y += GameData.animations[animId][animStep][2];
	    animStep++;
	} else if (!paused) {
	    frameTick++;
	    // The frame advances once every frameDelay calls and wraps at frameCount. A delay of 3
	    // changes the frame on every third call.
	    if (frameTick >= frameDelay) {
		frameTick = 0;
		frame++;
	    }
	    if (frame >= frameCount) frame = 0;
	}
    }

    /**
     * 获取当前帧
     * @return 当前帧
     */
    public byte getFrame() {
	// With a target set, the frame comes from GameScene.vars instead of the animation. A value of
	// 2 or more becomes 100, which draw skips.
	if (2 == type && targetIndex != -1 && (animStep >= animLength || animStep == 0))
	    return GameScene.vars[targetIndex];
	if (targetIndex != -1 && (targetIndex == -1 || 2 != type || animLoopEnd == -1 && GameScene.vars[targetIndex] != 0))
	    return GameScene.vars[targetIndex] < 2 ? GameScene.vars[targetIndex] : (byte) 100;
	return frame;
    }

    /**
     * 添加碰撞盒子
     * @param box 盒子数据
     */
    public void addCollisionBox(int[] box) {
	// There is room for six boxes of six ints per frame. A seventh add before resetBoxes throws
	// ArrayIndexOutOfBoundsException.
	for (int i = 0; i < box.length; i++) collisionBoxes[boxCount][i] = box[i];
	boxCount++;
    }

    /**
     * 重置碰撞盒子
     */
    public void resetBoxes() {
	boxCount = 0;
    }

    /**
     * 获取碰撞信息
     * @return 碰撞信息数组
     */
    public int[] getHitInfo() {
	if (isActive()) return new int[]{index, type};
	return null;
    }

    /**
     * 检查是否完成
     * @return 是否完成
     */
    public boolean isDone() {
	return done;
    }

    /**
     * 标记完成
     */
    public void markDone() {
	done = true;
    }

    /**
     * 检查是否激活
     * @return 是否激活
     */
    public boolean isActive() {
	return active;
    }

    /**
     * 检查与另一个精灵的碰撞
     * @param other 另一个精灵
     * @return 是否碰撞
     */
    public boolean collidesWith(Sprite other) {
	int distance = getX() + getHalfWidth() - (other.getX() + other.getHalfWidth());
	if (distance < 0) distance *= -1;
	// Edges that only touch, with a gap equal to the sum of the half sizes, do not collide.
	if (getHalfWidth() + other.getHalfWidth() <= distance) return false;
	distance = getY() + getHalfHeight() - (other.getY() + other.getHalfHeight());
	if (distance < 0) distance *= -1;
	if (getHalfHeight() + other.getHalfHeight() <= distance) return false;
	return true;
    }

    /**
     * 碰撞后的处理（由子类实现）
     */
    public void onCollision() { }

    /**
     * 获取碰撞盒子行
     * @param row 行索引
     * @return 碰撞盒子行数据
     */
    public int[] getCollisionRow(int row) {
	return collisionBoxes[row];
    }

    /**
     * 保存状态
     */
    public void saveState() {
	// Saving also clears the collision boxes.
	savedX = x;
	savedY = y;
	boxCount = 0;
    }

    /**
     * 恢复状态
     */
    public void restoreState() {
	x = savedX;
	y = savedY;
    }

    /**
     * 获取指定位置的地图值
     * @param x X坐标
     * @param y Y坐标
     * @return 地图值
     */
    public int getTileValue(int x, int y) {
	try {
	    int[] coords = toTileCoords(x, y);
	    return world.tileFlag(coords[0], coords[1]);
	} catch (Exception e) {
	    return 0;
	}
    }

    /**
     * 转换为瓦片坐标
     * @param x X坐标
     * @param y Y坐标
     * @return 瓦片坐标数组
     */
    private int[] toTileCoords(int x, int y) {
	// Division truncates toward zero, so x from -9 to -1 still maps to column 0.
	int tileX = x / Level.TILE_WIDTH;
	int tileY = y / Level.TILE_HEIGHT;
	return new int[]{tileX, tileY};
    }

    /**
     * 检查指定位置是否被阻挡
     * @param x X坐标
     * @param y Y坐标
     * @return 是否被阻挡
     */
    public boolean isBlocked(int x, int y) {
	// Corners are probed at x+1 and x+21, and at height-11 and height-5 below y. With height 30
	// these are rows y+19 and y+25.
	int startX = x + 1;
	int startY = y + height - 6 - 5;
	int endX = startX + 20;
	int endY = startY + 6;

	if (getTileValue(startX, startY) == 1) return true;
	if (getTileValue(endX, startY) == 1) return true;
	if (getTileValue(startX, endY) == 1) return true;
	if (getTileValue(endX, endY) == 1) return true;
	if (world.groundY < y + height + 3) return true;
	if (x < 0) return true;
	if (world.maxX < x + width) return true;
	return false;
    }

    /**
     * 设置上一帧偏移
     * @param offset 偏移值
     */
    public void setLastFrameOffset(int offset) {
	lastFrameOffset = offset;
    }

    /**
     * 绘制精灵
     * @param g 图形对象
     * @param x X坐标
     * @param y Y坐标
     */
    public void draw(Graphics g, int x, int y) {
	if (!hasRender) return;
	GameView.drawSpriteRepeated(g, world.images[0], getFrame(), x, y, clipRect);
    }

    /**
     * 播放动画
     * @param animId 动画ID
     */
    public void playAnimation(byte animId) {
	// This restarts at step 0 and plays once. playAnimationFrom keeps the current step.
	this.animId = animId;
	animLength = GameData.animations[animId].length;
	animLoopEnd = 0;
	animStep = 0;
    }

    /**
     * 从当前步骤播放动画（不重置动画步骤）
     * @param animId 动画ID
     * @param loopEnd 为-1时循环播放
     */
    public void playAnimationFrom(byte animId, int loopEnd) {
	this.animId = animId;
	animLength = GameData.animations[animId].length;
	animLoopEnd = loopEnd;
    }

    /**
     * 检查是否正在播放动画
     * @return 是否正在播放动画
     */
    public boolean isAnimating() {
	if (animId == -1) return false;
	return true;
    }

    /**
     * 设置暂停状态
     * @param paused 是否暂停
     */
    public void setPaused(boolean paused) {
	this.paused = paused;
    }

    /**
     * 设置目标索引
     * @param index 目标索引
     */
    public void setTargetIndex(int index) {
	targetIndex = index;
    }

    /**
     * 设置位置
     * @param x X坐标
     * @param y Y坐标
     */
    public void setPosition(int x, int y) {
	this.x = x;
	this.y = y;
    }
}
