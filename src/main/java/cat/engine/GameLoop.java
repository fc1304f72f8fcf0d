/*
 * Drives the game's frame loop on its own thread: each pass repaints the canvas through
 * GameView.flushScreen, then waits out whatever is left of frameDelayMs. The loop keeps running
 * only while the thread field still refers to the running thread, so stop() ends it by clearing
 * that field. frameDelayMs is static, so every instance and setFrameDelay share a single delay.
 */
package cat.engine;

import cat.ui.GameView;

import javax.microedition.lcdui.Canvas;

/**
 * 游戏主循环类
 * 负责游戏的主循环控制，包括画面更新和帧率管理
 */
public class GameLoop implements Runnable {
    // 游戏线程
    private volatile Thread thread = null;
    // 游戏画布
    private final Canvas canvas;
    // 每帧延迟时间(毫秒)
    public static int frameDelayMs;

    /**
     * 构造函数
     * @param canvas 游戏画布
     * @param frameDelay 每帧延迟时间
     */
    public GameLoop(Canvas canvas, int frameDelay) {
	frameDelayMs = frameDelay;
	this.canvas = canvas;
    }

    /**
     * 设置帧延迟
     * @param delay 延迟时间(毫秒)
     */
    public void setFrameDelay(int delay) {
	frameDelayMs = delay;
    }

    /**
     * 获取当前时间
     * @return 当前时间(毫秒)
     */
    public long currentTimeMillis() {
	return System.currentTimeMillis();
    }

    /**
     * 启动游戏循环
     */
    synchronized public void start() {
	thread = new Thread(this);
	thread.start();
    }

    /**
     * 停止游戏循环
     */
    synchronized public void stop() {
	// No notify is sent here, so the loop ends only after its current wait times out and the
	// thread check fails.
	thread = null;
    }

    /**
     * 游戏主循环
     */
    public void run() {
	Thread currentThread = Thread.currentThread();
	try {
	    while (currentThread == thread) {
		// 获取当前时间
		long currentTime = System.currentTimeMillis();

		// 刷新画面
		GameView.flushScreen(canvas);

		// 计算实际耗时
		currentTime = System.currentTimeMillis() - currentTime;

		// 控制帧率
		if (currentTime < frameDelayMs) {
		    synchronized (this) {
			// wait needs this object's monitor, hence the synchronized block; with a 50 ms delay
			// and a 12 ms repaint, the thread waits 38 ms.
			wait(frameDelayMs - currentTime);
		    }
		}
	    }
	} catch (InterruptedException e) { }
    }
}
