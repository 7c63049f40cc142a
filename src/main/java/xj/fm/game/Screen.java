package xj.fm.game;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏屏接口
 *
 */
public interface Screen {

	/** 暂停 */
	public void pause();

	/** 恢复 */
	public void resume();

	/** 加载配制 */
	public void loadConfig();

	/** 定时器 */
	public void tick();

	/** 绘制 */
	public void paint(Graphics g);

	/** 释放 */
	public void release();
}
