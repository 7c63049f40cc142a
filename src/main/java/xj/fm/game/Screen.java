package xj.fm.game;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏屏接口
 *
 */
public interface Screen {

	/** 开始 */
	public void start();

	/** 停止 */
	public void stop();

	/** 加载配制 */
	public void loadConfig();

	/** 定时器 */
	public void tick();

	/** 绘制 */
	public void paint(Graphics g);

	/** 释放 */
	public void release();
}
