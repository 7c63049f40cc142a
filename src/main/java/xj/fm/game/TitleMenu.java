/*
 * Runs the title sequence as a Screen whose tick and paint both branch on the shared
 * GameScreen.state code. loadConfig loads the menu art, wraps the intro story and ends by
 * switching to state 40, the menu. From the menu the confirm key routes on the selected label to
 * the story scroll (46), an overwrite warning (45), GameScreen's settings, help and about views,
 * or the exit (49) and network (50) dialogs, which push the current state on entry and pop it on
 * cancel. Menu input waits until paint has run six frames and set menuReady, and the story offset
 * advances in paint, not tick. newGame, menuActive and pendingScene 2 hand control on when play
 * starts; release drops the singleton and shared images.
 */
package xj.fm.game;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.save.DrawUtil;
import app.save.Engine;
import app.save.ImageAssets;
import app.save.MusicPlayer;
import app.save.SaveManager;
import xj.fm.midlet.GameMidlet;

public final class TitleMenu implements Screen {
	/**
	 * Created lazily by getInstance and set back to null by release, so the next getInstance after
	 * a release builds a fresh menu that needs loadConfig again.
	 */
	private static TitleMenu instance;
	/**
	 * Index into menuItems of the highlighted row; loadConfig starts it at 1 when a save exists,
	 * preselecting 继续游戏, and at 0 otherwise.
	 */
	private byte selectedIndex;
	private boolean hasSavedGame;
	/**
	 * Top y of the first story line in state 46; it starts at screenHeight - fontHeight and paint
	 * lowers it by 2 per frame, so it goes negative as the text scrolls up.
	 */
	private short scrollY;
	private byte frameCounter;
	private String[] storyLines, menuItems;
	private Image buttonImage, exitImage;
	private String[] dialogLines;
	/**
	 * 0 while the exit dialog shows its confirm prompt, 1 after the 65536 key has switched it to
	 * the three-line follow-up page.
	 */
	private byte dialogStep;
	/**
	 * While blocked is true, every menu key test in state 40 fails, so selection and confirm do
	 * nothing.
	 */
	public static boolean newGame, menuActive, introDone = false, blocked;

	/**
	 * Counts the first paints of the menu; after six, paint sets menuReady and only then does tick
	 * read menu keys.
	 */
	private byte introTimer;
	private boolean menuReady;
	private byte arrowOffset;
	/**
	 * Horizontal positions of two copies of the cloud image, scrolled left by 3 px per paint.
	 */
	private short cloudX, cloudTailX;

	public static TitleMenu getInstance() {
		return instance == null ? instance = new TitleMenu() : instance;
	}

	@Override
	public void pause() {
		MusicPlayer.getInstance().stop();
	}

	public String[] getMenuItems() {
		return menuItems;
	}

	/**
	 * Resumes playing the current music track.
	 */
	@Override
	public void resume() {
		// Replays MusicPlayer.currentTrack rather than track 0, so pause and resume keep whichever
		// track was last started.
		MusicPlayer.getInstance().playTrack(MusicPlayer.currentTrack, true);
	}
	
	public void loadConfig() {
		// a long story..
		String story = "        话说500年前东胜神洲傲来国花果山一仙石因吸收天地之气孕育而生迎风化作一只石猴。石猴因闯入水帘洞，被花果山群猴拜为大王，后自称为“美猴王”。后拜倒菩提老祖门下，菩提老祖给取名为孙悟空。孙悟空苦练成一身法术后返回花果山过起无忧无虑的生活。";
	    // Resets selection, story offset and counters before loading so a reloaded menu starts
	    // from a known state.
	    newGame = false;
	    selectedIndex = 0;
	    scrollY = 0;
	    frameCounter = 0;
	    menuActive = true;
	    GameScreen.loadGameData();
	    
	    final int loadNum = 1;
    	
    	// Unqualified GameScreen is the class in this package, which holds state and the loading
    	// and dialog helpers; xj.fm.screen.GameScreen supplies screen size, font metrics and key
    	// tests.
    	ImageAssets.background = DrawUtil.loadImage("/mainMenu/beijing.png");
    	GameScreen.showLoading(loadNum, false);
    	ImageAssets.menuWord = DrawUtil.loadImage("/mainMenu/menuWord.png");
    	GameScreen.showLoading(loadNum, false);
    	ImageAssets.menuWordBackOne = DrawUtil.loadImage("/mainMenu/menuWordBackOne.png");
    	GameScreen.showLoading(loadNum, false);
    	ImageAssets.menuWordBackTwo = DrawUtil.loadImage("/mainMenu/menuWordBackTwo.png");
    	GameScreen.showLoading(loadNum, false);
    	ImageAssets.cloud = DrawUtil.loadImage("/mainMenu/menu_Cloud.png");
    	GameScreen.showLoading(loadNum, false);
    	// The shared images under /must/ go through the two-argument loadImage, which is passed
    	// the current reference as well as the path.
    	ImageAssets.tsdi = DrawUtil.loadImage(ImageAssets.tsdi, "/must/tsdi.png");
    	GameScreen.showLoading(loadNum, false);
    	ImageAssets.arrow = DrawUtil.loadImage("/mainMenu/menuArrow.png");
    	GameScreen.showLoading(loadNum, false);
    	
    	ImageAssets.edgeLeft = DrawUtil.loadImage(ImageAssets.edgeLeft, "/must/uiCorner.png");
    	GameScreen.showLoading(loadNum, false);
    	ImageAssets.edgeTile = DrawUtil.loadImage(ImageAssets.edgeTile, "/must/uiBox.png");
    	GameScreen.showLoading(loadNum, false);
    	ImageAssets.insideButton = DrawUtil.loadImage(ImageAssets.insideButton, "/must/insideButton.png");
    	GameScreen.showLoading(loadNum, false);
    	ImageAssets.softKeyLabels = DrawUtil.loadImage(ImageAssets.softKeyLabels, "/must/trueAndBack.png");
    	GameScreen.showLoading(loadNum, false);
    	ImageAssets.hintIcon = DrawUtil.loadImage(ImageAssets.hintIcon, "/must/hinticon.png");
    	
    	GameScreen.showLoading(loadNum + 1, false);
	    // The save check sets the starting row and, in tick, decides whether 新游戏 asks before
	    // overwriting and whether 继续游戏 can proceed.
	    hasSavedGame = SaveManager.hasSavedData();
	    selectedIndex = (byte) (hasSavedGame ? 1 : 0);
	    
	    GameScreen.showLoading(loadNum + 1, false);
	    /** init menu */
	    menuItems = new String[] { "新游戏", "继续游戏",  "更多游戏", "游戏设置", "游戏帮助", "游戏关于", "退出游戏"};
	    GameScreen.showLoading(loadNum + 1, false);
	    
	    // word wrap the story to the initial text area bounds
	    storyLines = DrawUtil.wrapText(story, xj.fm.screen.GameScreen.font, xj.fm.screen.GameScreen.screenWidth - 16, false);
	    GameScreen.showLoading(loadNum + 1, false);
	    
	    // Puts the first line at the bottom edge of the clip paint sets, so the story scrolls in
	    // from below instead of appearing at once.
	    scrollY = (short) (xj.fm.screen.GameScreen.screenHeight - xj.fm.screen.GameScreen.fontHeight);
	    MusicPlayer.getInstance().playTrack((byte) 0, true);
	    
	    GameScreen.showLoading(loadNum + 1, true);
	    
	    buttonImage = DrawUtil.loadImage("/g/button.png");
	    exitImage = DrawUtil.loadImage("/g/exit.png");
	    GameScreen.showLoading(loadNum + 1, true);
	    
	    // 加载完毕，进入菜单项
	    GameScreen.state = 40;
	}

	@Override
	public void tick() {
		switch (GameScreen.state) {
			// 菜单
			case 40:
				if (menuReady) {
					byte index = ++frameCounter;
					frameCounter = (byte) (index > 10 ? 10 : index);
					if (xj.fm.screen.GameScreen.isKeyPressed(5120, true) && !blocked) {
						// The entry at menuItems.length - 2 (index 5, 游戏关于) is stepped over while
						// xj.fm.screen.GameScreen.aboutSelectable is false. The skip runs before the wrap below, so
						// moving up from 6 lands on 4, and moving up from 0 gives -1, which wraps
						// to 6.
						if (--selectedIndex == menuItems.length - 2 && !xj.fm.screen.GameScreen.aboutSelectable) {
							selectedIndex--;
						}
						selectedIndex = (byte) (selectedIndex < 0 ? menuItems.length - 1 : selectedIndex);
					} else if (xj.fm.screen.GameScreen.isKeyPressed(10240, true) && !blocked) {
						if (++selectedIndex == menuItems.length - 2 && !xj.fm.screen.GameScreen.aboutSelectable) {
							selectedIndex++;
						}
						selectedIndex = (byte) (selectedIndex > menuItems.length - 1 ? 0 : selectedIndex);
					} else if (xj.fm.screen.GameScreen.isKeyPressed(49184, true) && !blocked) {
						// Confirm calls updateInput and sets the panel to 151 by 185 before any
						// label test runs.
						xj.fm.screen.GameScreen.updateInput();
						GameScreen.menuPanelWidth = 151;
						GameScreen.menuPanelHeight = 185;
						if (menuItems[selectedIndex].equals("新游戏")) {
			            	// With a save, state 45 makes the player confirm before
			            	// SaveManager.resetStores wipes it; without one the story starts
			            	// directly.
			            	if (hasSavedGame) {
			            		GameScreen.state = 45;
			            	} else {
			            		GameScreen.state = 46;
			            	}
			            	// Returning skips the remaining label tests.
			            	return;
			            }
						/** 继续游戏 */
						if( menuItems[selectedIndex].equals("继续游戏") ){
							if (hasSavedGame) {
								// Continuing and finishing the story both set pendingScene 2;
								// newGame false here versus true there is what tells them apart.
								newGame = menuActive = false;
								xj.fm.screen.GameScreen.pendingScene = 2;
							} else {
								xj.fm.screen.GameScreen.updateInput();
								// blocked is raised before the message is shown so the menu keys
								// stay inert while it is set.
								blocked = true;
								GameScreen.showMessage("没有游戏存档", false, true, (byte) 0);
							}
						/** 游戏设置 */
						} else if( menuItems[selectedIndex].equals("游戏设置") ){
			            	GameScreen.showSoundMenu();
			            /** 游戏帮助 */
						} else if( menuItems[selectedIndex].equals("游戏帮助") ){
			            	GameScreen.showHelp();
			            /** 游戏关于 */
						} else if( menuItems[selectedIndex].equals("游戏关于") ){
			            	GameScreen.showAbout();
			            /** 退出游戏 */
						} else if( menuItems[selectedIndex].equals("退出游戏") ){
							xj.fm.screen.GameScreen.updateInput();
							
							MusicPlayer.getInstance().stop();
							// Exit always opens at step 0, the plain confirm prompt.
							dialogStep = 0;
							dialogLines = new String[] { "确认退出" };
							// remember which state we came from
							GameScreen.pushState(GameScreen.state);
							GameScreen.state = 49;
						/** 更多游戏 */
						} else if( menuItems[selectedIndex].equals("更多游戏") ){
							MusicPlayer.getInstance().stop();
							dialogLines = new String[] { "是否退出游戏", "并连接网络" };
							// remember which state we came from
							GameScreen.pushState(GameScreen.state);
							GameScreen.state = 50;
			            }
					}
				}
				break;
				// 游戏设置
			case 41:
				GameScreen.handleVolumeKeys();
				break;

			case 42:
			case 43:
				GameScreen.handleScrollKeys();
				break;
			// 新游戏请求
			case 45:
				// 32768 confirms the overwrite by resetting the stores before the story; 65536
				// goes back to the menu with the save untouched.
				if (xj.fm.screen.GameScreen.isKeyPressed(32768, true)) {
					SaveManager.resetStores();
					GameScreen.state = 46;
				} else if (xj.fm.screen.GameScreen.isKeyPressed(65536, true)) {
					GameScreen.state = 40;
				}
				break;
			// 故事剧情
			case 46:
				// The story ends on its own once the last line has scrolled above the top clip
				// edge at fontHeight. Key 0 skips it early only after at least half the lines have
				// scrolled past the starting row. The same test decides whether the skip hint
				// shows in paint. Example: fontHeight 12 and 10 lines allow skipping after 60 px,
				// which is 30 paints at 2 px each.
				if (scrollY + storyLines.length * xj.fm.screen.GameScreen.fontHeight
						< xj.fm.screen.GameScreen.fontHeight 
						|| xj.fm.screen.GameScreen.isKeyPressed(1, true) && ((xj.fm.screen.GameScreen.screenHeight - xj.fm.screen.GameScreen.fontHeight - scrollY) / xj.fm.screen.GameScreen.fontHeight >= (storyLines.length >> 1))
				) {
					newGame = true;
					menuActive = false;
					xj.fm.screen.GameScreen.pendingScene = 2;
				}
				break;
			// 提示对话框
			case 49:
				if (xj.fm.screen.GameScreen.isKeyPressed(32768, false)) {
					// At step 0, 32768 cancels the exit; at step 1 the same key opens the URL
					// instead.
					if (dialogStep == 0) {
						MusicPlayer.getInstance().playTrack((byte) 0, true);
						GameScreen.popState();
					} else {
						openUrl();
					}
				} else if (xj.fm.screen.GameScreen.isKeyPressed(65536, false)) {
					// At step 0, 65536 advances to the three-line page; at step 1 it stops the
					// game screen without opening anything.
					if (dialogStep == 0) {
						dialogStep = 1;
						dialogLines = new String[] {  "更多精彩游戏", "尽在游戏频道", "wap.gamechannel.example" };
					} else {
						xj.fm.screen.GameScreen.instance.stop();
					}
				}
				break;	
				// 连接网络提示对话框
			case 50:
				// Keys are the reverse of exit step 0: here 65536 proceeds to openUrl and 32768
				// cancels back to the pushed state.
				if (xj.fm.screen.GameScreen.isKeyPressed(65536, false)) {
					openUrl();
				} else if (xj.fm.screen.GameScreen.isKeyPressed(32768, false)) {
					MusicPlayer.getInstance().playTrack((byte) 0, true);
					GameScreen.popState();
				}
				break;
		}
	}

	/**
	 * 打开URL
	 */
	private static void openUrl() {
		String url = Engine.url;
		// With no URL set the method returns and the dialog stays open.
		if (url == null)
			return;
		try {
			// platformRequest hands the URL to the device; whether it returns or throws
			// ConnectionNotFoundException, the method then repaints and stops the game screen.
			GameMidlet.instance.platformRequest(url);
		} catch (ConnectionNotFoundException error) {
			xj.fm.screen.GameScreen.instance.repaint();
		}
		xj.fm.screen.GameScreen.repaintScreen();
		xj.fm.screen.GameScreen.instance.stop();
	}

	@Override
	public void paint(Graphics g) {
		// Java picks the label by value, so 46, 50, 45, 49 and 12 reach their own cases; every
		// other state, including 41 to 43, runs the menu branch, which returns before case 46.
		switch (GameScreen.state) {
			case 12:
				GameScreen.drawLoading(g);
				break;
			case 40:
			default:
				DrawUtil.fillBackground(g, 0x000000);

				// Shift binds looser than minus, so this is (screenWidth - width) / 2; a 256 px
				// image on a 240 px screen gets x = -8, cropping both sides evenly.
				int backgroundX = xj.fm.screen.GameScreen.screenWidth - ImageAssets.background.getWidth() >> 1;
				int backgroundY = xj.fm.screen.GameScreen.screenHeight - ImageAssets.background.getHeight() >> 1;
				
				g.drawImage(ImageAssets.background, backgroundX, backgroundY, Graphics.TOP | Graphics.LEFT);

				// For the first six paints only the background shows and tick ignores keys.
				if (introTimer < 6) {
					introTimer++;
				} else {
					menuReady = true;
					g.drawImage(ImageAssets.cloud, cloudX, xj.fm.screen.GameScreen.screenHeight - ImageAssets.cloud.getHeight(), 0);
					g.drawImage(ImageAssets.cloud, cloudTailX + ImageAssets.cloud.getWidth(), xj.fm.screen.GameScreen.screenHeight
								- ImageAssets.cloud.getHeight(), 0);
					// With a 100 px cloud, cloudX steps 0, -3, ... -96, -99, then jumps back to
					// 100; while it is negative the second copy sits exactly one width to its
					// right, otherwise it keeps sliding left on its own.
					cloudX = (short) (cloudX > -ImageAssets.cloud.getWidth() + 3 ? cloudX - 3: ImageAssets.cloud.getWidth());
					if (cloudX < 0) {
						cloudTailX = cloudX;
					} else {
						cloudTailX -= 3;
					}
					// Each row is two menuWordBackOne widths wide, centred; rows stack upward from
					// the bottom edge, so 7 rows of 20 px on a 320 px screen start at y = 180.
					int menuX = xj.fm.screen.GameScreen.screenWidth - (ImageAssets.menuWordBackOne.getWidth() << 1) >> 1;
					int menuY = xj.fm.screen.GameScreen.screenHeight - ImageAssets.menuWordBackOne.getHeight() * menuItems.length;
					short wordX = (short) (xj.fm.screen.GameScreen.screenWidth - (ImageAssets.menuWord.getWidth() >> 1) >> 1);
					// Vertical offset that centres the arrow within one row.
					short arrowY = (short) (ImageAssets.menuWordBackOne.getHeight() - ImageAssets.arrow.getHeight() >> 1);
					for (byte i = 0; i < menuItems.length; i++) {
						if (i == selectedIndex) {
							// The right half is drawn as is at menuX + width; drawRegion with
							// transform argument 2 fills the left half at menuX.
							g.drawImage(ImageAssets.menuWordBackTwo,
								menuX + ImageAssets.menuWordBackTwo.getWidth(), 
								menuY + i * ImageAssets.menuWordBackTwo.getHeight(), 0);
				    		// 边框动画
				    		DrawUtil.drawRegion(g, ImageAssets.menuWordBackTwo, 0, 0,
				    			ImageAssets.menuWordBackTwo.getWidth(),
				    			ImageAssets.menuWordBackTwo.getHeight(), 
				    			2, 
				    			menuX, 
				    			menuY + i * ImageAssets.menuWordBackTwo.getHeight(), 
				    			0);
				    		
				    		// menuWord is a grid of half-width columns with one row per menu item;
				    		// the selected row draws frame (i << 1) + 1, so item 2 uses frame 5.
				    		DrawUtil.drawGlyph(g, ImageAssets.menuWord, wordX, menuY + 3 + i
				    				* ImageAssets.menuWordBackOne.getHeight(), ImageAssets.menuWord
				    				.getWidth() >> 1, (ImageAssets.menuWord.getHeight() / menuItems.length),
				    				(i << 1) + 1);
				    		
				    		// Every third global frame arrowOffset flips between 0 and 2, pushing
				    		// both arrows outward by 2 px and back.
				    		if (xj.fm.screen.GameScreen.frameCounter % 3 == 0) {
				    			arrowOffset = (byte) (arrowOffset > 0 ? 0 : arrowOffset +2);
				    		}
				    		g.drawImage(ImageAssets.arrow,
				    			menuX - ImageAssets.arrow.getWidth() - arrowOffset,
				    			menuY + arrowY + i
				    				* ImageAssets.menuWordBackOne.getHeight(), 
				    			0);
				    		g.drawImage(ImageAssets.arrow,
				    			menuX + (ImageAssets.menuWordBackOne.getWidth() << 1) + arrowOffset,
				    			menuY + arrowY + i
				    				* ImageAssets.menuWordBackOne.getHeight(),
				    			0);
						} else {
							g.drawImage(ImageAssets.menuWordBackOne,
								menuX + ImageAssets.menuWordBackOne.getWidth(),
								menuY + i * ImageAssets.menuWordBackOne
									.getHeight(), 0);
				    		DrawUtil.drawRegion(g, ImageAssets.menuWordBackOne, 0, 0,
				    			ImageAssets.menuWordBackOne.getWidth(),
				    			ImageAssets.menuWordBackOne.getHeight(), 
				    			2, 
				    			menuX, 
				    			menuY + i * ImageAssets.menuWordBackOne.getHeight(), 
				    			0);
				    		
				    		// Unselected rows pass the row index i to drawBar instead of a glyph
				    		// frame.
				    		DrawUtil.drawBar(g, ImageAssets.menuWord, wordX, menuY + 3 + i 
    								* ImageAssets.menuWordBackOne.getHeight(), ImageAssets.menuWord
				    							.getWidth() >> 1,  (ImageAssets.menuWord.getHeight() / menuItems.length), i);
						}
					}
				}
				
				// Every state reaching here returns after its overlay, so the shared drawMessage
				// at the end of paint is never run twice.
				switch (GameScreen.state) {
					case 41:
						GameScreen.drawSoundMenu(g);
						GameScreen.drawMessage(g);
						return;
					case 42:
					case 43:
						GameScreen.drawTextPage(g);
						GameScreen.drawMessage(g);
						return;
					default:
						GameScreen.drawMessage(g);
						return;
				}
				
			case 46:
				DrawUtil.fillBackground(g, 0x000000);
				g.setColor(0xffffff);
				// Clip spans from fontHeight to screenHeight - fontHeight, keeping the top and
				// bottom rows free for the skip hint.
				g.setClip(0, xj.fm.screen.GameScreen.fontHeight, xj.fm.screen.GameScreen.screenWidth, xj.fm.screen.GameScreen.screenHeight - (xj.fm.screen.GameScreen.fontHeight << 1));
				for (int i = 0; i < storyLines.length; i++) {
					g.drawString(storyLines[i], xj.fm.screen.GameScreen.cjkCharWidth, scrollY + i * xj.fm.screen.GameScreen.fontHeight,
							0);
				}
				DrawUtil.resetClip(g);
				// Same test as the skip condition in tick, so the hint shows exactly when key 1
				// would work.
				if ((xj.fm.screen.GameScreen.screenHeight - xj.fm.screen.GameScreen.fontHeight - scrollY) / xj.fm.screen.GameScreen.fontHeight >= (storyLines.length >> 1)) {
					g.drawString("按0跳过", (xj.fm.screen.GameScreen.screenWidth - (xj.fm.screen.GameScreen.cjkCharWidth << 2) >> 1) + 4, xj.fm.screen.GameScreen.screenHeight - xj.fm.screen.GameScreen.fontHeight, 0);
				}
				// The scroll offset advances here, so the story's speed follows the paint rate.
				scrollY -= 2;
				break;
			case 50:
				DrawUtil.fillBackground(g, 0x000000);
				g.drawImage(exitImage,
					xj.fm.screen.GameScreen.screenWidth >> 1,
					xj.fm.screen.GameScreen.screenHeight >> 1,
					Graphics.HCENTER
					| Graphics.VCENTER);
				g.setColor(0xffffff);
				g.drawString(dialogLines[0], xj.fm.screen.GameScreen.screenWidth >> 1, (xj.fm.screen.GameScreen.screenHeight >> 1) - xj.fm.screen.GameScreen.fontHeight,
						Graphics.HCENTER | Graphics.TOP);
				g.drawString(dialogLines[1], xj.fm.screen.GameScreen.screenWidth >> 1, (xj.fm.screen.GameScreen.screenHeight >> 1),
						Graphics.HCENTER | Graphics.TOP);
				// Both 40 by 17 button frames sit in the bottom corners; frame 1 on the left,
				// frame 0 on the right.
				DrawUtil.drawGlyph(g, buttonImage, 0, xj.fm.screen.GameScreen.screenHeight - 17, 40, 17, 1);
				DrawUtil.drawGlyph(g, buttonImage, xj.fm.screen.GameScreen.screenWidth - 40, xj.fm.screen.GameScreen.screenHeight - 17, 40, 17, 0);
				break;
			case 45:
				DrawUtil.fillBackground(g, 0x000000);
				g.setColor(0xffffff);
				g.drawString("确定", 3, xj.fm.screen.GameScreen.screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString("返回", xj.fm.screen.GameScreen.screenWidth - 3,
						xj.fm.screen.GameScreen.screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
				
				// Two lines are centred vertically: with screenHeight 320 and font height 16 they
				// land at y = 144 and 160.
				String[] texts = new String[] { "以前存档将会被清除", "是否确定？" };
				for (byte i = 0; i < texts.length; i++) {
					g.drawString(texts[i],
							xj.fm.screen.GameScreen.screenWidth >> 1,
							((xj.fm.screen.GameScreen.screenHeight - xj.fm.screen.GameScreen.font.getHeight()
									* texts.length) / 2)
									+ (i * xj.fm.screen.GameScreen.font.getHeight()),
							Graphics.TOP | Graphics.HCENTER);
				}
				break;
			case 49:
				DrawUtil.fillBackground(g, 0x000000);
				g.drawImage(exitImage, xj.fm.screen.GameScreen.screenWidth >> 1, xj.fm.screen.GameScreen.screenHeight >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
				if (dialogStep == 0) {
					g.setColor(0xffffff);
					g.drawString(dialogLines[0], xj.fm.screen.GameScreen.screenWidth >> 1, xj.fm.screen.GameScreen.screenHeight >> 1,
							Graphics.HCENTER | Graphics.TOP);
					// 确定取消
					DrawUtil.drawGlyph(g, buttonImage, 0, xj.fm.screen.GameScreen.screenHeight - 17, 40, 17, 1);
					DrawUtil.drawGlyph(g, buttonImage, xj.fm.screen.GameScreen.screenWidth - 40, xj.fm.screen.GameScreen.screenHeight - 17, 40, 17, 0);
				} else {
					g.setColor(0xffffff);
					// Centres three lines: screenHeight 320 and fontHeight 16 give y = (320 - 48)
					// >> 1 = 136.
					int y = xj.fm.screen.GameScreen.screenHeight - (xj.fm.screen.GameScreen.fontHeight * 3) >> 1;
					g.drawString(dialogLines[0], xj.fm.screen.GameScreen.screenWidth >> 1, y,
							Graphics.HCENTER | Graphics.TOP);
					g.drawString(dialogLines[1], xj.fm.screen.GameScreen.screenWidth >> 1, y + xj.fm.screen.GameScreen.fontHeight,
							Graphics.HCENTER | Graphics.TOP);
					g.drawString(dialogLines[2], xj.fm.screen.GameScreen.screenWidth >> 1, y + (xj.fm.screen.GameScreen.fontHeight << 1),
							Graphics.HCENTER | Graphics.TOP);
					// The follow-up page uses button frames 2 and 3 instead of the 1 and 0 used at
					// step 0.
					DrawUtil.drawGlyph(g, buttonImage, 0, xj.fm.screen.GameScreen.screenHeight - 17, 40, 17, 2);
					DrawUtil.drawGlyph(g, buttonImage, xj.fm.screen.GameScreen.screenWidth - 40, xj.fm.screen.GameScreen.screenHeight - 17, 40, 17, 3);
				}
				break;
		}

		// Only states 12, 45, 46, 49 and 50 reach this call; the menu branch returned earlier.
		GameScreen.drawMessage(g);
	}

	public void release() {
		menuItems = null;
		storyLines = null;
		
		// Dropping the singleton along with the shared ImageAssets fields means loadConfig must
		// run again before the menu is painted.
		instance = null;
		// 图片资源
		ImageAssets.background = null;
		
		ImageAssets.menuWord = null;
		ImageAssets.menuWordBackOne = null;
		ImageAssets.menuWordBackTwo = null;
		ImageAssets.arrow = null;
		
		ImageAssets.softKeyLabels = null;
		ImageAssets.insideButton = null;
		ImageAssets.hintIcon = null;
		
        ImageAssets.cloud = null;
		
		ImageAssets.edgeLeft = null;
		ImageAssets.edgeTile = null;
		
		ImageAssets.tsdi = null;
		System.gc();
		System.gc();
	}
}
