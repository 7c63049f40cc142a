/*
 * Runs the startup splash. loadConfig reads the save-store prefix, debug flag, move speed and
 * loading tips from text resources and loads the splash images. tick and paint then run two
 * phases: phase 0 shows a welcome image and, after 30 ticks, waits for one of two keys to turn
 * music on or off, which calls startAnimation to enter phase 1. In phase 1, paint advances frame
 * itself, lays three image slots over a centred backdrop, and sets GameScreen.pendingScene to 1
 * once frame passes 55. The object is a lazily built singleton that release clears along with its
 * images.
 */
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
	/**
	 * release sets this to null, so the next getInstance builds a fresh object that needs
	 * loadConfig again before it is painted.
	 */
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
	private byte phase;
	/** 帧计数 */
	private int frame = 0;

	/**
	 * Creates the instance on first use; there is no locking, so calls are expected from one
	 * thread.
	 */
	public static SplashScreen getInstance() {
		if (instance == null) {
			instance = new SplashScreen();
		}
		return instance;
	}

	public final void pause() {
	}

	public final void resume() {
	}

	/**
	 * Engine.init runs first, and SaveManager.ensureStores is called only after setStorePrefix has
	 * received the game name.
	 */
	public final void loadConfig() {
		// 初始化
		Engine.init();
		String[] musicPrompt = { "是否开启音乐？", "是", "默认否", "否" };
		// All the steps below, including image loading and resetting frame and phase, run only
		// when /tt gives a non-empty string.
		String text = DrawUtil.readText("/tt");
		if (text != null && !text.equals("")) {
			String value = null;
			int index = 0;

			// Each key is read by finding the key, then the first '=' after it, up to the next
			// CRLF; "@gamename=abc\r\n" gives "abc". If the key is missing, indexOf returns -1,
			// the search starts at 0, and the first '=' in the text is used.
			index = text.indexOf("=", text.indexOf("@gamename=", 0));
			value = text.substring(index + 1, text.indexOf("\r\n", index));
			// 游戏存储标识
			SaveManager.setStorePrefix(value);
			SaveManager.ensureStores();

			value = "";
			value = value + SaveManager.storePrefix;

			index = text.indexOf("=", text.indexOf("@logo=", 0));
			value = text.substring(index + 1, text.indexOf("\r\n", index));
			index = 0;
			while (value.indexOf(".png", index) != -1) {
				value.substring(index, value.indexOf(".png", index));
				Image logo = null;
				index = value.indexOf(".png", index) + 1;
			}

			text = DrawUtil.readValue("/provide/init.txt", "@isDebug");
			// Only the exact strings "true" and "false" change isDebug; any other value leaves
			// it as it was.
			if (text != null && !text.equals("")) {
				if (text.equals("true")) {
					xj.fm.screen.GameScreen.isDebug = true;
				} else if (text.equals("false")) {
					xj.fm.screen.GameScreen.isDebug = false;
				}
			}

			text = DrawUtil.readValue("/provide/init.txt", "@moveSpeed");
			if (text != null && !text.equals("")) {
				// Byte.parseByte throws NumberFormatException for non-numeric text or for values
				// outside -128..127.
				RoleBase.UNIT_W = Byte.parseByte(text);
			}

			// 提示语
			text = DrawUtil.readText("/provide/tips.txt");
			// Each pass searches for the next "@tips=" after the previous '=', so tips are read in
			// file order, one per @tips line, up to the @count value.
			index = text.indexOf("=", text.indexOf("@count=", 0));
			int tipCount = Integer.parseInt(text.substring(index + 1, text.indexOf("\r\n", index)));

			GameScreen.loadingTips = new String[tipCount];
			for (int b = 0; b < tipCount; b++) {
				index = text.indexOf("=", text.indexOf("@tips=", index));
				value = text.substring(index + 1, text.indexOf("\r\n", index));
				GameScreen.loadingTips[b] = value;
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
			phase = 0;
		}
	}

	/**
	 * Only phase 0 does work here; phase-1 timing is driven by paint.
	 */
	public final void tick() {
		if (phase == 0) {
			frame++;
			// frame is held at 30 while the screen waits for a key, and the prompt and softkeys
			// are drawn from then on.
			if (frame >= 30) {
				frame = 30;
			}

			if (frame < 30) {
				return;
			}

			// 设置音乐
			if (xj.fm.screen.GameScreen.isKeyPressed(32768, true)) {
				// 播放音乐
				MusicPlayer.enabled = true;
				MusicPlayer.volume = 3;
				startAnimation();
			} else if (xj.fm.screen.GameScreen.isKeyPressed(81920, true)) {
				// 不播放音乐
				MusicPlayer.enabled = false;
				MusicPlayer.volume = 0;
				startAnimation();
			}
		}
	}

	/** 进入登场列表动画 */
	private void startAnimation() {
		// frame is reset so paint starts the slot animation from its first window.
		phase = 1;
		frame = 0;

		if (MusicPlayer.enabled) {
			MusicPlayer.getInstance().play("/g/G_M.mid", "audio/midi", false);
		}
	}

	public final void paint(Graphics g) {
		// 清屏
		DrawUtil.fillBackground(g, 0x000000);

		if (phase == 0) {
			// 欢迎语
			g.drawImage(showImage, xj.fm.screen.GameScreen.screenWidth >> 1, 30, 17);
			g.drawImage(fingerImage, xj.fm.screen.GameScreen.screenWidth >> 1, 30 + showImage.getHeight() + 10, 17);
			DrawUtil.resetClip(g);

			if (frame < 30) {
				return;
			}

			// 提示与软键
			g.drawImage(frames[9], xj.fm.screen.GameScreen.screenWidth >> 1, xj.fm.screen.GameScreen.screenHeight - 50, 17);
			// Each softkey is clipped to a 40x17 corner box. The right one draws the button image
			// 17 pixels higher, so its clip shows image rows 17 to 33, while the left shows rows 0
			// to 16.
			g.setClip(0, xj.fm.screen.GameScreen.screenHeight - 17, 40, 17);
			g.drawImage(buttonImage, 0, xj.fm.screen.GameScreen.screenHeight - 17, 0);
			g.setClip(xj.fm.screen.GameScreen.screenWidth - 40, xj.fm.screen.GameScreen.screenHeight - 17, 40, 17);
			g.drawImage(buttonImage, xj.fm.screen.GameScreen.screenWidth - 40, xj.fm.screen.GameScreen.screenHeight - 17 - 17, 0);
			DrawUtil.resetClip(g);
		} else {
			// 显示开机动画
			frame++;

			// Centres frames[7]; a 240-wide screen and a 200-wide image give originX = 20.
			int originX = (xj.fm.screen.GameScreen.screenWidth - frames[7].getWidth()) >> 1;
			int originY = (xj.fm.screen.GameScreen.screenHeight - frames[7].getHeight()) >> 1;
			g.drawImage(frames[7], originX, originY, 0);

			Image leftImage = null;
			Image middleImage = null;
			Image rightImage = null;
			byte leftDrop = 0;
			byte middleDrop = 0;
			byte rightDrop = 0;

			// Each branch picks the left, middle and right images for a two-frame window, and null
			// leaves a slot empty; for example, frame 15 shows frames[2], frames[0], frames[2].
			// Frames that match no range fall to the last branch: frames[5], fingerImage,
			// frames[6].
			if (frame < 10) {
				leftImage = fingerImage;
				middleImage = frames[4];
				rightImage = frames[3];
				leftDrop = 0;
				middleDrop = 0;
				rightDrop = 0;
			} else if (frame >= 10 && frame < 12) {
				leftImage = frames[2];
				middleImage = frames[2];
				rightImage = frames[2];
			} else if (frame >= 12 && frame < 14) {
				leftImage = frames[1];
				middleImage = frames[1];
				rightImage = frames[1];
			} else if (frame >= 14 && frame < 16) {
				leftImage = frames[2];
				middleImage = frames[0];
				rightImage = frames[2];
			} else if (frame >= 16 && frame < 18) {
				leftImage = frames[1];
				middleImage = null;
				rightImage = frames[1];
			} else if (frame >= 18 && frame < 20) {
				leftImage = frames[2];
				middleImage = frames[0];
				rightImage = frames[2];
			} else if (frame >= 20 && frame < 22) {
				leftImage = frames[1];
				middleImage = null;
				rightImage = frames[1];
			} else if (frame >= 22 && frame < 24) {
				leftImage = frames[2];
				middleImage = frames[0];
				rightImage = frames[2];
			} else if (frame >= 24 && frame < 26) {
				leftImage = null;
				middleImage = null;
				rightImage = frames[1];
			} else if (frame >= 26 && frame < 28) {
				leftImage = frames[0];
				middleImage = fingerImage;
				rightImage = frames[2];
				middleDrop = 5;
			} else if (frame >= 28 && frame < 30) {
				leftImage = null;
				middleImage = fingerImage;
				rightImage = frames[1];
				middleDrop = 0;
			} else if (frame >= 30 && frame < 32) {
				leftImage = frames[0];
				middleImage = fingerImage;
				rightImage = frames[2];
			} else if (frame >= 32 && frame < 34) {
				leftImage = null;
				middleImage = fingerImage;
				rightImage = frames[1];
			} else if (frame >= 34 && frame < 36) {
				leftImage = frames[0];
				middleImage = fingerImage;
				rightImage = frames[0];
			} else if (frame >= 36 && frame < 38) {
				leftImage = frames[5];
				leftDrop = 5;
				middleImage = fingerImage;
				rightImage = null;
			} else if (frame >= 40 && frame < 42) {
				leftImage = frames[5];
				leftDrop = 0;
				middleImage = fingerImage;
				rightImage = frames[0];
			} else if (frame >= 42 && frame < 44) {
				leftImage = frames[5];
				middleImage = fingerImage;
				rightImage = null;
			} else if (frame >= 44 && frame < 46) {
				leftImage = frames[5];
				middleImage = fingerImage;
				rightImage = frames[0];
			} else if (frame >= 4 && frame < 48) {
				leftImage = frames[5];
				middleImage = fingerImage;
				rightImage = null;
			} else if (frame >= 50 && frame < 52) {
				leftImage = frames[5];
				middleImage = fingerImage;
				rightImage = frames[6];
				rightDrop = 5;
			} else {
				leftImage = frames[5];
				middleImage = fingerImage;
				rightImage = frames[6];
				rightDrop = 0;
			}

			if (leftImage != null) {
				// Slots sit at x offsets 42, 94 and 146 from the centred frames[7], each a 51x44
				// cell with the image centred in it; a 31-pixel-wide image lands at originX + 42 + 10.
				// leftDrop, middleDrop and rightDrop drop a slot 5 pixels for one step.
				g.drawImage(leftImage, originX + 42 + ((51 - leftImage.getWidth()) / 2),
						originY + 80 + ((44 - leftImage.getHeight()) / 2) + leftDrop, 0);
			}

			if (middleImage != null) {
				g.drawImage(middleImage, originX + 94 + ((51 - middleImage.getWidth()) / 2),
						originY + 80 + ((44 - middleImage.getHeight()) / 2) + middleDrop, 0);
			}

			if (rightImage != null) {
				g.drawImage(rightImage, originX + 146 + ((51 - rightImage.getWidth()) / 2),
						originY + 80 + ((44 - rightImage.getHeight()) / 2) + rightDrop, 0);
			}

			// 开机动画绘制完，重置计数并切换场景
			if (frame > 55) {
				frame = 0;
				xj.fm.screen.GameScreen.pendingScene = 1;
			}
		}

		// 绘制加载场景
		switch (GameScreen.state) {
		case 12:
			GameScreen.drawLoading(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Drops the image references and the singleton; a later getInstance gives phase 0 and frame 0
	 * with no images until loadConfig runs.
	 */
	public final void release() {
		// 注销图片
		frames = null;
		fingerImage = null;
		buttonImage = null;
		showImage = null;

		// 属性注销
		items.removeAllElements();
		instance = null;
		System.gc();// 垃圾回收
	}
}
