package cat.ui;

import cat.gameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * 游戏视图类
 * 负责游戏的基本绘制功能，包括精灵绘制、背景绘制和媒体播放
 */
public class GameView extends GameCanvas {
    // 按键码常量
    public static final int KEY_FIRE = -26;
    /**
     * These negative values are raw device key codes, not Canvas game actions, so they must be
     * compared against keyCode directly.
     */
    public static final int KEY_SOFT_RIGHT = -4;
    public static final int NO_COLOR = -1; // 无颜色标记
    public static final int KEY_UP = -59;
    public static final int KEY_DOWN = -60;
    public static final int KEY_LEFT = -61;
    public static final int KEY_RIGHT = -62;

    // 媒体播放器数组
    private static Player[] players = new Player[1];

    /**
     * 构造函数
     * 初始化游戏视图，设置全屏模式
     */
    public GameView() {
	// 调用父类构造函数，抑制按键事件
	super(true);
	// 设置全屏模式
	setFullScreenMode(true);
	// 设置屏幕尺寸
	gameMIDlet.screenHeight = 130;
	// The logical screen is fixed at 130x130 whatever the device reports. The viewport, fillScreen
	// and flushScreen all size themselves from these values.
	gameMIDlet.screenWidth = 130;
    }

    /**
     * 重写Canvas的绘制方法
     * @param g 图形对象
     */
    public void paint(Graphics g) {
	// renderScene is empty here, so a plain GameView paints nothing.
	renderScene(g);
    }

    /**
     * 渲染场景方法
     * 具体实现由子类完成
     * @param g 图形对象
     */
    public void renderScene(Graphics g) { }

    /**
     * 绘制带背景的精灵
     * @param g 图形对象
     * @param sprite 精灵图像
     * @param x X坐标
     * @param y Y坐标
     * @param spriteInfo 精灵信息数组
     * @param bgColor 背景颜色
     */
    public static void drawSpriteWithBackground(Graphics g, Image sprite, int x, int y, short[] spriteInfo, int bgColor) {
	// 设置裁剪区域
	g.setClip(x, y, spriteInfo[2], spriteInfo[3]);
	// spriteInfo holds the source offset in [0] and [1], and the width and height in [2] and [3].
	// The fill stays inside that clip. Because -1 is reserved as "no fill", an all-bits-set color
	// cannot be requested here.
	if (bgColor != NO_COLOR) {
	    // 绘制背景
	    g.setColor(bgColor);
	    g.fillRect(x, y, spriteInfo[2], spriteInfo[3]);
	}
	// 绘制精灵
	g.drawImage(sprite, x - spriteInfo[0], y - spriteInfo[1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 绘制精灵条中的指定帧
     * @param g 图形对象
     * @param sprite 精灵图像
     * @param frameIndex 帧索引
     * @param x X坐标
     * @param y Y坐标
     * @param spriteInfo 精灵信息数组
     */
    public static void drawSpriteRepeated(Graphics g, Image sprite, int frameIndex, int x, int y, short[] spriteInfo) {
	// Frame 100 means draw nothing, which is what Sprite.getFrame returns for out-of-range values.
	// Frames sit side by side in the strip, each spriteInfo[2] wide. With a width of 9, frame 3
	// shifts the image 27 px left so that frame lands in the clip.
	if (frameIndex == 100) return; // 100表示不绘制
	// 设置裁剪区域
	g.setClip(x, y, spriteInfo[2], spriteInfo[3]);
	// 计算帧偏移
	int offset = frameIndex != 0 ? frameIndex * spriteInfo[2] : 0;
	// 绘制精灵
	g.drawImage(sprite, x - spriteInfo[0] - offset, y - spriteInfo[1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 绘制普通精灵
     * @param g 图形对象
     * @param sprite 精灵图像
     * @param x X坐标
     * @param y Y坐标
     * @param spriteInfo 精灵信息数组
     */
    public static void drawSprite(Graphics g, Image sprite, int x, int y, short[] spriteInfo) {
	// 设置裁剪区域
	g.setClip(x, y, spriteInfo[2], spriteInfo[3]);
	// 绘制精灵
	g.drawImage(sprite, x - spriteInfo[0], y - spriteInfo[1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 绘制带裁剪的精灵
     * @param g 图形对象
     * @param clipInfo 裁剪信息数组
     * @param sprite 精灵图像
     * @param x X坐标
     * @param y Y坐标
     * @param spriteInfo 精灵信息数组
     */
    public static void drawSpriteClipped(Graphics g, short[] clipInfo, Image sprite, int x, int y, short[] spriteInfo) {
	// 检查精灵是否完全在裁剪区域左侧
	if (x + spriteInfo[2] < clipInfo[0]) return;
	// 检查精灵是否完全在裁剪区域右侧
	if (x > clipInfo[0] + clipInfo[2]) return;
	// 精灵部分在裁剪区域左侧
	if (x < clipInfo[0]) g.setClip(clipInfo[0], y, spriteInfo[2] - (clipInfo[0] - x), spriteInfo[3]);
	// 精灵部分在裁剪区域右侧
	else if (x + spriteInfo[2] > clipInfo[0] + clipInfo[2]) g.setClip(x, y, clipInfo[0] + clipInfo[2] - x, spriteInfo[3]);
	// 精灵完全在裁剪区域内
	else g.setClip(x, y, spriteInfo[2], spriteInfo[3]);
	// 绘制精灵
	g.drawImage(sprite, x - spriteInfo[0], y - spriteInfo[1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 填充屏幕
     * @param g 图形对象
     * @param color 颜色
     */
    public static void fillScreen(Graphics g, int color) {
	// 设置颜色
	g.setColor(color);
	// 填充整个屏幕
	g.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
    }

    /**
     * 刷新屏幕
     * @param canvas 画布
     */
    public static void flushScreen(Canvas canvas) {
	// 重绘画布
	canvas.repaint(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
	// 服务重绘请求
	canvas.serviceRepaints();
    }

    /**
     * 加载播放器
     * @param index 播放器索引
     * @param filePath 文件路径
     * @param mime MIME类型
     */
    public void loadPlayer(int index, String filePath, String mime) {
	// 创建播放器
	players[index] = createPlayer(filePath, mime);
    }

    /**
     * 控制播放器
     * @param index 播放器索引
     * @param restart 为true时停止后从头重新播放，否则只停止
     */
    public void controlPlayer(int index, boolean restart) {
	// 设置播放器状态
	setPlayerState(players[index], restart);
    }

    /**
     * 设置播放器状态
     * @param player 播放器
     * @param restart 为true时停止后从头重新播放，否则只停止
     */
    private void setPlayerState(Player player, boolean restart) {
	if (player == null) return;
	try {
	    // 停止播放
	    player.stop();
	    // When true, the player restarts from time 0. When false, it is only stopped.
	    if (restart) {
		// 重置播放时间
		player.setMediaTime(0L);
		// 开始播放
		player.start();
	    }
	} catch (MediaException e) { }
    }

    /**
     * 创建播放器
     * @param filePath 文件路径
     * @param mime MIME类型
     * @return 播放器
     */
    private Player createPlayer(String filePath, String mime) {
	Player player = null;
	try {
	    // 创建播放器
	    player = Manager.createPlayer(getClass().getResourceAsStream(filePath), mime);
	    // 预加载
	    player.prefetch();
	} catch (Exception e) { }
	// Null is returned when the resource is missing or creation fails, and setPlayerState then
	// ignores that slot. The players array has one slot, so index 0 is the only valid index.
	return player;
    }
}
