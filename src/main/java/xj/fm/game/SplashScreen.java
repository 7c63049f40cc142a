package xj.fm.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.enemy.RoleBase;
import app.save.DrawUtil;
import app.save.Engine;
import app.save.MusicPlayer;
import app.save.SaveManager;

/**
 * 欢迎屏
 *
 */
public final class SplashScreen implements Screen {
	private static SplashScreen instance;
	private Vector items = new Vector();
	/** 登场列表动画集 */
	private Image[] frames;
	/** 手指图 */
	private Image fingerImage;
	/** 软键图 */
	private Image buttonImage;
	/** 欢迎语图 */
	private Image showImage;
	/** 欢迎语/登场列表动画 */
	private byte id;
	/** 帧计数 */
	private int frame = 0;

	public static SplashScreen getInstance() {
		if (instance == null) {
			instance = new SplashScreen();
		}
		return instance;
	}

	public final void start() {
	}

	public final void stop() {
	}

	public final void loadConfig() {
		// 初始化
		Engine.init();
		String[] tmp_str1 = { "是否开启音乐？", "是", "默认否", "否" };
		String tmp_str2 = null;

		tmp_str2 = DrawUtil.readText("/tt");
		if (tmp_str2 != null && !tmp_str2.equals("")) {
			String tmp1 = null;
			int index = 0;

			// Each value runs from the "=" after its key to the next "\r\n", so every key line in
			// the file must end with CRLF.
			index = tmp_str2.indexOf("=", tmp_str2.indexOf("@gamename=", 0));
			tmp1 = tmp_str2.substring(index + 1, tmp_str2.indexOf("\r\n", index));
			// 游戏存储标识
			SaveManager.setStorePrefix(tmp1);
			SaveManager.ensureStores();

			tmp1 = "";
			tmp1 = tmp1 + SaveManager.storePrefix;

			index = tmp_str2.indexOf("=", tmp_str2.indexOf("@logo=", 0));
			tmp1 = tmp_str2.substring(index + 1, tmp_str2.indexOf("\r\n", index));
			index = 0;
			while (tmp1.indexOf(".png", index) != -1) {
				tmp1.substring(index, tmp1.indexOf(".png", index));
				Image logo = null;
				index = tmp1.indexOf(".png", index) + 1;
			}

			tmp_str2 = DrawUtil.readValue("/provide/init.txt", "@isDebug");
			// Only the exact strings "true" and "false" change autoRepaint; any other value leaves
			// it as it was.
			if (tmp_str2 != null && !tmp_str2.equals("")) {
				if (tmp_str2.equals("true")) {
					xj.fm.screen.GameScreen.autoRepaint = true;
				} else if (tmp_str2.equals("false")) {
					xj.fm.screen.GameScreen.autoRepaint = false;
				}
			}

			tmp_str2 = DrawUtil.readValue("/provide/init.txt", "@moveSpeed");
			if (tmp_str2 != null && !tmp_str2.equals("")) {
				// Must fit a byte, -128 to 127, or parseByte throws.
				RoleBase.UNIT_W = Byte.parseByte(tmp_str2);
			}

			// 提示语
			tmp_str2 = DrawUtil.readText("/provide/tips.txt");
			index = tmp_str2.indexOf("=", tmp_str2.indexOf("@count=", 0));
			int max = Integer.parseInt(tmp_str2.substring(index + 1, tmp_str2.indexOf("\r\n", index)));

			GameScreen.buttonLabels = new String[max];
			for (int b = 0; b < max; b++) {
				// Each search starts from the previous match, so the tips are read in file order;
				// @count sets how many.
				index = tmp_str2.indexOf("=", tmp_str2.indexOf("@tips=", index));
				tmp1 = tmp_str2.substring(index + 1, tmp_str2.indexOf("\r\n", index));
				GameScreen.buttonLabels[b] = tmp1;
			}

			// 初始化开机图片
			frames = new Image[10];
			// 登场列表动画集
			for (byte b = 0; b < frames.length; b++) {
				if (b != 8) {
					frames[b] = DrawUtil.loadImage("/g/G_" + b + ".png");
				}
			}
			fingerImage = DrawUtil.loadImage("/g/finger.png");
			buttonImage = DrawUtil.loadImage("/g/button.png");
			showImage = DrawUtil.loadImage("/g/show.png");
			frame = 0;
			id = (byte) 0;
		}
	}

	public final void tick() {
		if (id == 0) {
			frame++;
			// The counter stops at 30, so the music choice is read only after 30 ticks on the
			// welcome screen.
			if (frame >= 30) {
				frame = 30;
			}

			if (frame < 30) {
				return;
			}

			// 设置音乐
			if (xj.fm.screen.GameScreen.isKeyHeld(32768, true)) {
				// 播放音乐
				MusicPlayer.enabled = true;
				MusicPlayer.volume = 3;
				startAnimation();
			} else if (xj.fm.screen.GameScreen.isKeyHeld(81920, true)) {
				// 不播放音乐
				MusicPlayer.enabled = false;
				MusicPlayer.volume = 0;
				startAnimation();
			}
		}
	}

	/** 进入登场列表动画 */
	private void startAnimation() {
		id = (byte) 1;
		// Resets the counter so the animation timeline in paint starts from zero.
		frame = 0;

		if (MusicPlayer.enabled) {
			MusicPlayer.getInstance().play("/g/G_M.mid", "audio/midi", false);
		}
	}

	public final void paint(Graphics g) {
		// 清屏
		DrawUtil.fillBackground(g, 0x000000);

		if (id == 0) {
			// 欢迎语
			g.drawImage(showImage, xj.fm.screen.GameScreen.screenWidth >> 1, 30, 17);
			g.drawImage(fingerImage, xj.fm.screen.GameScreen.screenWidth >> 1, 30 + showImage.getHeight() + 10, 17);
			DrawUtil.resetClip(g);

			if (frame < 30) {
				return;
			}

			// 提示与软键
			g.drawImage(frames[9], xj.fm.screen.GameScreen.screenWidth >> 1, xj.fm.screen.GameScreen.screenHeight - 50, 17);
			g.setClip(0, xj.fm.screen.GameScreen.screenHeight - 17, 40, 17);
			g.drawImage(buttonImage, 0, xj.fm.screen.GameScreen.screenHeight - 17, 0);
			g.setClip(xj.fm.screen.GameScreen.screenWidth - 40, xj.fm.screen.GameScreen.screenHeight - 17, 40, 17);
			// Drawn 17 pixels higher than the left one, so the 40x17 clip shows the part of
			// buttonImage that starts 17 pixels down.
			g.drawImage(buttonImage, xj.fm.screen.GameScreen.screenWidth - 40, xj.fm.screen.GameScreen.screenHeight - 17 - 17, 0);
			DrawUtil.resetClip(g);
		} else {
			// 显示开机动画
			frame++;

			// Centres frames[7]; a 240-wide screen and a 200-wide image give b = 20.
			int b = (xj.fm.screen.GameScreen.screenWidth - frames[7].getWidth()) >> 1;
			int b2 = (xj.fm.screen.GameScreen.screenHeight - frames[7].getHeight()) >> 1;
			g.drawImage(frames[7], b, b2, 0);

			Image image1 = null;
			Image image2 = null;
			Image image3 = null;
			byte b5 = 0;
			byte b6 = 0;
			byte b7 = 0;

			if (frame < 10) {
				image1 = fingerImage;
				image2 = frames[4];
				image3 = frames[3];
				b5 = 0;
				b6 = 0;
				b7 = 0;
			} else if (frame >= 10 && frame < 12) {
				image1 = frames[2];
				image2 = frames[2];
				image3 = frames[2];
			} else if (frame >= 12 && frame < 14) {
				image1 = frames[1];
				image2 = frames[1];
				image3 = frames[1];
			} else if (frame >= 14 && frame < 16) {
				image1 = frames[2];
				image2 = frames[0];
				image3 = frames[2];
			} else if (frame >= 16 && frame < 18) {
				image1 = frames[1];
				image2 = null;
				image3 = frames[1];
			} else if (frame >= 18 && frame < 20) {
				image1 = frames[2];
				image2 = frames[0];
				image3 = frames[2];
			} else if (frame >= 20 && frame < 22) {
				image1 = frames[1];
				image2 = null;
				image3 = frames[1];
			} else if (frame >= 22 && frame < 24) {
				image1 = frames[2];
				image2 = frames[0];
				image3 = frames[2];
			} else if (frame >= 24 && frame < 26) {
				image1 = null;
				image2 = null;
				image3 = frames[1];
			} else if (frame >= 26 && frame < 28) {
				image1 = frames[0];
				image2 = fingerImage;
				image3 = frames[2];
				b6 = 5;
			} else if (frame >= 28 && frame < 30) {
				image1 = null;
				image2 = fingerImage;
				image3 = frames[1];
				b6 = 0;
			} else if (frame >= 30 && frame < 32) {
				image1 = frames[0];
				image2 = fingerImage;
				image3 = frames[2];
			} else if (frame >= 32 && frame < 34) {
				image1 = null;
				image2 = fingerImage;
				image3 = frames[1];
			} else if (frame >= 34 && frame < 36) {
				image1 = frames[0];
				image2 = fingerImage;
				image3 = frames[0];
			} else if (frame >= 36 && frame < 38) {
				image1 = frames[5];
				b5 = 5;
				image2 = fingerImage;
				image3 = null;
			} else if (frame >= 40 && frame < 42) {
				image1 = frames[5];
				b5 = 0;
				image2 = fingerImage;
				image3 = frames[0];
			} else if (frame >= 42 && frame < 44) {
				image1 = frames[5];
				image2 = fingerImage;
				image3 = null;
			} else if (frame >= 44 && frame < 46) {
				image1 = frames[5];
				image2 = fingerImage;
				image3 = frames[0];
			} else if (frame >= 4 && frame < 48) {
				image1 = frames[5];
				image2 = fingerImage;
				image3 = null;
			} else if (frame >= 50 && frame < 52) {
				image1 = frames[5];
				image2 = fingerImage;
				image3 = frames[6];
				b7 = 5;
			} else {
				image1 = frames[5];
				image2 = fingerImage;
				image3 = frames[6];
				b7 = 0;
			}

			if (image1 != null) {
				// Slots sit at x offsets 42, 94 and 146 from the centred frames[7], each a 51x44
				// cell with the image centred in it; a 31-pixel-wide image lands at b + 42 + 10.
				// b5, b6 and b7 drop a slot 5 pixels for one step.
				g.drawImage(image1, b + 42 + ((51 - image1.getWidth()) / 2),
						b2 + 80 + ((44 - image1.getHeight()) / 2) + b5, 0);
			}

			if (image2 != null) {
				g.drawImage(image2, b + 94 + ((51 - image2.getWidth()) / 2),
						b2 + 80 + ((44 - image2.getHeight()) / 2) + b6, 0);
			}

			if (image3 != null) {
				g.drawImage(image3, b + 146 + ((51 - image3.getWidth()) / 2),
						b2 + 80 + ((44 - image3.getHeight()) / 2) + b7, 0);
			}

			// 开机动画绘制完，重置计数并切换场景
			if (frame > 55) {
				// The opening animation is driven by paint calls, not by tick, so its speed
				// follows the repaint rate; past frame 55 the counter resets and scene 1 is
				// requested.
				frame = 0;
				xj.fm.screen.GameScreen.pendingScene = 1;
			}
		}

		// 绘制加载场景
		switch (GameScreen.state) {
		// The loading overlay is drawn over either phase whenever GameScreen.state is 12.
		case 12:
			GameScreen.drawLoading(g);
			break;
		default:
			break;
		}
	}

	public final void release() {
		// 注销图片
		frames = null;
		fingerImage = null;
		buttonImage = null;
		showImage = null;

		// 属性注销
		items.removeAllElements();
		// Clearing the singleton makes the next getInstance build a fresh screen, which needs
		// loadConfig again before paint.
		instance = null;
		System.gc();// 垃圾回收
	}
}
