package xj.fm.game;

import static xj.fm.engine.GameCanvas.CJK_WIDTH;
import static xj.fm.engine.GameCanvas.FONT_HEIGHT;
import static xj.fm.engine.GameCanvas.SCREEN_H;
import static xj.fm.engine.GameCanvas.SCREEN_W;
import static xj.fm.engine.GameCanvas.font;
import static xj.fm.engine.GameCanvas.frameCount;
import static xj.fm.engine.GameCanvas.isKeyHeld;
import static xj.fm.engine.GameCanvas.pendingScene;
import static xj.fm.engine.GameCanvas.setInputLocked;
import static xj.fm.engine.GameCanvas.updateInput;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import xj.fm.engine.GameCanvas;
import app.save.DrawUtil;
import app.save.ImageAssets;
import app.model.MapRenderer;
import app.game.enemy.Hero;
import xj.fm.savepoint.SavePoint;
import xj.fm.world.Teleport;

public final class GameScreen implements Screen {

	public static GameScreen instance;
	private static MapRenderer map;
	public static Hero player;
	public static boolean busy2;
	private static boolean pauseRequested;
	private static boolean menuOpened;
	public static byte hudMenu;
	private static byte menuCursor;
	public static Vector entries = new Vector();
	public static Vector pendingEvents = new Vector();
	public static Vector activeEffects = new Vector();
	public static String message = "";
	public static boolean hudHidden;
	public static boolean cutscenePlaying;
	public static Vector opsQueue;
	private Vector renderList;
	public static boolean frozen;
	private byte mode;
	private String[] dialogRows;
	private String[] dialogOptions;
	private byte animFrame;
	private byte animStep;
	private static boolean busy;
	private static byte animIndex = 0;
	private static byte tabIndex;
	private static byte actionType;
	private short scrollY;
	private int minimapOffsetX;
	private int minimapOffsetY;
	private static String[] messageLines;
	private static short boxWidth2;
	private static short boxHeight2;
	public static boolean reenterFlag;
	private static byte messageKind;
	private static byte bannerTicks;
	private static boolean hasConfirm;
	private static boolean hasCancel;
	private static boolean actionConfirmed;
	private short slideTargetX;
	private short slideTargetY;
	private short slideStartX;
	private short slideStartY;
	private short slideEndX;
	private short slideEndY;
	private byte slideState;
	private byte slideFrame;
	private Vector slideQueue = new Vector();
	private String title;
	private short titleX;
	private short titleY;
	private short titleTick;
	private static boolean bannerPending;
	private Image headerImage;
	private String[] scrollLines;
	public static short marginX;
	public static short marginY;
	public static short gridCols;

	// Ends the scrolling text once it has scrolled out, or on key 1 once half of it is shown.
	private void clearPanels() {
		if (headerImage == null) {
			// Without a header, scrolling ends once the last line is above the top clip edge at
			// FONT_HEIGHT. Key 1 ends it only after the hint condition in drawTextList is met.
			if ((scrollY + (scrollLines.length * FONT_HEIGHT)) < FONT_HEIGHT
					|| (isKeyHeld(1, true) && (SCREEN_H - FONT_HEIGHT - scrollY) / FONT_HEIGHT >= (scrollLines.length >> 1)) ) {
				finishScroll();
				return;
			}
		} else if ((scrollY + (scrollLines.length * FONT_HEIGHT)) < FONT_HEIGHT + 20 + headerImage.getHeight()
				|| (isKeyHeld(1, true) && (SCREEN_H - FONT_HEIGHT - scrollY) / FONT_HEIGHT >= (scrollLines.length >> 1)) ) {
			finishScroll();
		}
	}

	private void drawTextList(Graphics graphics) {
		graphics.setColor(0xFFFFFF);
		if (headerImage == null) {
			// Text is clipped to the band between one line height at the top and one at the
			// bottom.
			graphics.setClip(0, FONT_HEIGHT, SCREEN_W, SCREEN_H - 2 * FONT_HEIGHT);
		}
		else {
			graphics.setClip(0, FONT_HEIGHT + 20 + headerImage.getHeight(), SCREEN_W, SCREEN_H - (FONT_HEIGHT + 20 + headerImage.getHeight()) - FONT_HEIGHT);
		}
		for (int i = 0; i < scrollLines.length; i++)
		{
			graphics.drawString(scrollLines[i],CJK_WIDTH,scrollY+(i*FONT_HEIGHT),0);
		}
		DrawUtil.restoreClip(graphics);
		// The skip hint appears once at least half the lines have scrolled into view, the same
		// test clearPanels uses for key 1.
		if ((SCREEN_H - FONT_HEIGHT - scrollY) / FONT_HEIGHT >= (scrollLines.length >> 1)) {
			graphics.drawString("按0跳过", (SCREEN_W - (CJK_WIDTH << 2) >> 1) + 4, SCREEN_H
					- FONT_HEIGHT, 0);
		}
		// Scrolls up 2 px per draw call; clearPanels reads the result.
		scrollY-=2;
	}

	private void drawMinimap(Graphics graphics) {
		// Despite the names, both values are tile counts across the 120 x 160 area. Integer
		// division can leave an uncovered strip.
		int width = 120 / ImageAssets.minimapTile.getWidth();
		int scaleRatio = 160 / ImageAssets.minimapTile.getHeight();
		graphics.setColor(0);
		int sx = SCREEN_W - 120 >> 1;
		int sy = SCREEN_H - 160 >> 1;
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < scaleRatio; j++) {
				graphics.drawImage(ImageAssets.minimapTile, sx + i * ImageAssets.minimapTile.getWidth(), sy + j
						* ImageAssets.minimapTile.getHeight(), 0);
			}
		}
		graphics.setClip(sx, sy, 120, 160);
		graphics.setColor(0xFF0000);
		// Drawn only one frame in four, so the dot blinks. Coordinates are world values shifted
		// right by 2, so x 390 becomes (400 >> 2) = 100 px.
		if (frameCount % 4 == 0) {
			graphics.fillRect((player.sprite.x+10 >> 2) + sx + minimapOffsetX, 
					(player.sprite.y-20 >> 2) + sy + minimapOffsetY, 5, 5);
		}
		graphics.setColor(0xFF0F);
		if (frameCount % 4 == 0) {
			for (int i = 0; i < MapRenderer.markers.length; i++) {
				// Markers with raw x below 120 get their base to the right of the tip; all others
				// get it to the left.
				if (MapRenderer.markers[i].x < 120) {
					graphics.fillTriangle((MapRenderer.markers[i].x >> 2) + sx + minimapOffsetX,
							(MapRenderer.markers[i].y >> 2) + sy + minimapOffsetY,
							(MapRenderer.markers[i].x >> 2) + sx + minimapOffsetX + 10,
							(MapRenderer.markers[i].y >> 2) + sy + minimapOffsetY - 5,
							(MapRenderer.markers[i].x >> 2) + sx + minimapOffsetX + 10,
							(MapRenderer.markers[i].y >> 2) + sy + minimapOffsetY + 5);
				} else {
					graphics.fillTriangle((MapRenderer.markers[i].x >> 2) + sx + minimapOffsetX,
							(MapRenderer.markers[i].y >> 2) + sy + minimapOffsetY,
							(MapRenderer.markers[i].x >> 2) + sx + minimapOffsetX - 10,
							(MapRenderer.markers[i].y >> 2) + sy + minimapOffsetY - 5,
							(MapRenderer.markers[i].x >> 2) + sx + minimapOffsetX - 10,
							(MapRenderer.markers[i].y >> 2) + sy + minimapOffsetY + 5);
				}
			}
		}
		graphics.setColor(0xFFFFFF);
		for (int i = 0; i < MapRenderer.blocks.length; i++) {
			// Null entries are skipped.
			if(MapRenderer.blocks[i]!=null){
			graphics.fillRect((MapRenderer.blocks[i].x >> 2) + sx + minimapOffsetX, (MapRenderer.blocks[i].y >> 2)
					+ sy + minimapOffsetY, MapRenderer.blocks[i].width >> 2, MapRenderer.blocks[i].height >> 2);
		}
		}
		for (int i = 0; i < MapRenderer.bonusSprites.length; i++) {
			if(MapRenderer.bonusSprites[i]!=null){
			graphics.fillRect((MapRenderer.bonusSprites[i].x >> 2) + sx + minimapOffsetX,
					(MapRenderer.bonusSprites[i].y >> 2) + sy + minimapOffsetY, MapRenderer.bonusSprites[i].width >> 2,
					MapRenderer.bonusSprites[i].height >> 2);
		  }
		}
		graphics.setClip(0,0,240,320);
	}

	private static void drawButtonRow(Graphics graphics) {
		short barX = (short) (SCREEN_W - ImageAssets.buttonBar.getWidth() >> 1);
		short barY = (short) (SCREEN_H - (ImageAssets.softKey.getHeight()>>1)-ImageAssets.buttonBar.getHeight()-2+58);
		graphics.drawImage(ImageAssets.buttonBar, barX, barY, 0);
		switch (hudMenu) {
		case 5:
			// The two tabs sit in slots 1 and 3 of a row five tabs wide, centred. i=0 is offset by
			// one tab width and i=1 by three.
			for (byte i = (byte) 0; i < 2; i++) {
				if (i == tabIndex) {
					graphics.drawImage(ImageAssets.tabSelected, (SCREEN_W
							- 5 * ImageAssets.tab.getWidth() >> 1)
							+ (((i << 1) + 1) * ImageAssets.tab.getWidth()), barY
							- ImageAssets.tab.getHeight(), 0);
				} else {
					graphics.drawImage(ImageAssets.tab, (SCREEN_W
							- 5 * ImageAssets.tab.getWidth() >> 1)
							+ (((i << 1) + 1) * ImageAssets.tab.getWidth()),barY- ImageAssets.tab.getHeight(),0);}
				// tabIcons holds two frames stacked vertically, and frame i is drawn.
				DrawUtil.drawClipped(graphics, ImageAssets.tabIcons,
				(SCREEN_W-5 * ImageAssets.tab.getWidth()>>1)+(((i<<1)+1)
				*ImageAssets.tab.getWidth())+(ImageAssets.tab.getWidth()-ImageAssets.tabIcons.getWidth()>>1),
						barY-ImageAssets.tabIcons.getHeight()/2,
				ImageAssets.tabIcons.getWidth(),
				ImageAssets.tabIcons.getHeight()/2, i);
			}
			break;
		case 36:
			return;
		default:
      break;
		}
	}

	private static void drawBottomButtons(Graphics graphics) {
		ImageAssets.buttonBar.getWidth();
		ImageAssets.softKey.getHeight();
		ImageAssets.buttonBar.getHeight();
		short sy = (short) (SCREEN_H - ImageAssets.softKey.getHeight() - 10);
		graphics.drawImage(ImageAssets.softKey, 5, sy+5, 0);
		graphics.drawImage(ImageAssets.softKey, SCREEN_W - ImageAssets.softKey.getWidth() - 5, sy+5, 0);
		switch (hudMenu) {
		case 5:
			switch (tabIndex) {
			case 0:
				DrawUtil.drawClipped(graphics, ImageAssets.tabIcons, 5
						+ (ImageAssets.softKey.getWidth() - ImageAssets.tabIcons.getWidth() >> 1), sy+5
						+ (ImageAssets.softKey.getHeight()
								- (ImageAssets.tabIcons.getHeight() / 2) >> 1)+4,
						ImageAssets.tabIcons.getWidth(), ImageAssets.tabIcons.getHeight() / 2,
						0);
				break;
			case 1:
				DrawUtil.drawClipped(graphics, ImageAssets.tabIcons, 5
						+ (ImageAssets.softKey.getWidth() - ImageAssets.tabIcons.getWidth() >> 1), sy+5
						+ (ImageAssets.softKey.getHeight()
								- (ImageAssets.tabIcons.getHeight() / 2) >> 1)+4,
						ImageAssets.tabIcons.getWidth(), ImageAssets.tabIcons.getHeight() / 2,
						1);
				break;
			default:
				break;
			}
			break;
		case 36:
			// softKeyIcons holds four frames stacked vertically. Frame 2 goes on the left key for
			// menu 36.
			DrawUtil.drawClipped(graphics, ImageAssets.softKeyIcons, 5 + (ImageAssets.softKey.getWidth() - ImageAssets.softKeyIcons.getWidth() >> 1), sy+5
					+ (ImageAssets.softKey.getHeight() - (ImageAssets.softKeyIcons.getHeight() >> 2) >> 1)+3, ImageAssets.softKeyIcons.getWidth(), ImageAssets.softKeyIcons.getHeight() >> 2, 2);
			break;
		default:
      break;
		}

		// The right soft key always shows frame 1.
		DrawUtil.drawClipped(graphics, ImageAssets.softKeyIcons,
		SCREEN_W-ImageAssets.softKey.getWidth()-5+(ImageAssets.softKey.getWidth()-ImageAssets.softKeyIcons.getWidth() >> 1),
				sy+5+(ImageAssets.softKey.getHeight()-(ImageAssets.softKeyIcons.getHeight()>> 2) >> 1)+3,
				ImageAssets.softKeyIcons.getWidth(), ImageAssets.softKeyIcons.getHeight()>> 2,1);
	}

  public static void showMessage(
			String text, boolean hasConfirm, boolean hasCancel, byte kind) {
		reenterFlag = true;
		setInputLocked(true);
		GameScreen.hasConfirm = hasConfirm;
		GameScreen.hasCancel = hasCancel;
		// The box is 80 px narrower than the screen, and text wraps 20 px narrower still, leaving
		// 10 px on each side.
		boxWidth2 = (short) (SCREEN_W - 80);
    messageLines=DrawUtil.wrapText(text,font, boxWidth2 - 20,false);
		messageKind = kind;	
		// Kind 1 is a timed banner that lasts 20 draw calls and has no prompt icon. Other kinds
		// reserve room for the icon plus 25 px.
		if (kind == 1) {
			bannerTicks = (byte) 20;
			boxHeight2=(short) (messageLines.length*FONT_HEIGHT+20);
		} else {
      boxHeight2=(short) (messageLines.length*FONT_HEIGHT+25+ImageAssets.promptIcon.getHeight());
		}
	}

	private static void dismiss() {
		reenterFlag = false;
		messageLines = null;
		setInputLocked(false);
		if (hudMenu != (byte) 4) {
			if (busy) {
				busy = false;
			}
		}
    SavePoint.showMarker=false;
    // Input is unlocked above, then locked again while busy2 is set, so a running sequence keeps
    // the keys.
    if(busy2){
      setInputLocked(true);
    }
    
    if(instance!=null){
    // Resumes the current sequence only while busy2 is set and active2 is not. The static instance
    // may be null.
    if(instance.current!=null&&busy2&&!instance.active2){
        instance.buildActionMenu(instance.current);
            instance.advanceSequence();
    }
  }
}

  /**
   * Same as dismiss, except that busy is never cleared; it is used while hudMenu is 4.
   */
  private static void dismissKeepState() {
		reenterFlag = false;
		messageLines = null;
		setInputLocked(false);
    SavePoint.showMarker=false;
    if(busy2){
      setInputLocked(true);
    }
		if(instance!=null){
    if(instance.current!=null&&busy2&&!instance.active2){
        instance.buildActionMenu(instance.current);
            instance.advanceSequence();
    }
  }
}
	
	public static void checkSaveDone() {
		// Acts only while a message box is up.
		if (!reenterFlag) {
			return;
		}
		if (isKeyHeld(32768, true) && SavePoint.showMarker) {
			updateInput();
			SavePoint.showMarker = false;
			enterWorld();
			dismiss();
			// dismiss clears messageLines and reenterFlag, so it must run before this call sets up
			// the banner, or the new message would be wiped at once.
			showMessage("游戏存储成功", false, false, (byte) 1);
		}
	}

	public static void drawMessage(Graphics graphics) {
		if (!reenterFlag) {
			return;
		}
			// One extra column and row cover the remainder when the screen size is not a multiple
			// of the tile.
			short cols=(short)(SCREEN_W/ImageAssets.panelFill.getWidth()+1), rows=(short)(SCREEN_H/ImageAssets.panelFill.getHeight()+1);
			for (short col=0; col<cols ;++col)
				for (short row=0; row<rows; ++row)
					graphics.drawImage(ImageAssets.panelFill, col*ImageAssets.panelFill.getWidth(), row*ImageAssets.panelFill.getHeight(), 0);
		short sx = (short) (SCREEN_W - boxWidth2 >> 1);
		short sy = (short) (SCREEN_H - boxHeight2 >> 1);
		drawFramedPanel(graphics, sx, sy, boxWidth2, boxHeight2, hasConfirm, hasCancel);
		graphics.setColor(0);
		short lineCount = (short) messageLines.length;
		for(short i=0;i<lineCount;i++){
        graphics.drawString(messageLines[i], SCREEN_W>>1, sy+10+i*FONT_HEIGHT,
						Graphics.TOP | Graphics.HCENTER);
			}

		if (messageKind != (byte)1) {
			if (isKeyHeld(65536, true)) {
				updateInput();
        if(hudMenu==4){dismissKeepState();return;}
				// For actionType 2, cancel clears the box directly. This skips dismiss's busy
				// reset, its busy2 input relock and its sequence advance.
				if (actionType == 2) {
          reenterFlag = false;
					messageLines = null;
					setInputLocked(false);
					return;
				} else {
                        TitleMenu.blocked=false;
						dismiss();
				}
			}
			else if (hasConfirm&&TitleMenu.getInstance().getMenuItems()!=null&&isKeyHeld(32768, true)&&TitleMenu.blocked) {
          TitleMenu.blocked=false;
          GameCanvas.host.stop();
					dismiss();
			} else if (isKeyHeld(32768, true) && (animIndex+3)==(byte)8) {
          pendingScene=1;
          animIndex=0;
					dismiss();
			} else if (isKeyHeld(32768, true)&&hudMenu==4) {
          GameScreen screen = instance;
          // The pending target must become active before enterMap runs. animIndex is reset after
          // it.
          Teleport.activeTarget = Teleport.pendingTarget;
          screen.enterMap(Teleport.destMap, Teleport.destFacing, Teleport.destX, Teleport.destY);
          animIndex=0;
					dismiss();
			} else if (isKeyHeld(32768, true)
					&& actionType == 2) {
					dismiss();
			// The flag is set after dismiss, so any sequence advanced inside dismiss runs before
			// the confirmation is recorded.
			actionConfirmed = true;
					updateInput();
					return;
				} 
			} 
		 else if (messageKind == 1) {
			// Counts down once per drawMessage call while the banner is shown.
			bannerTicks--;
			if (bannerTicks <= 0) {
				if (hudMenu == 4) {
					dismissKeepState();
					return;
				}
				dismiss();
				bannerPending = false;
			}
		}
  }

  private void clearQueue() {
    if (slideQueue != null) {
      slideQueue.removeAllElements();
    }
  }

	public final void showSlide(int ax, byte kind) {
		short ey = 0;
		slideTargetX = (short) (SCREEN_W >> 1);
		slideTargetY = 100;
		slideStartX = (short) (-30);
		slideStartY = (short) (-30);
		short ex = (short) (SCREEN_W - 60);
		// Kind 2 slides in from the right edge towards the lower right third.
		if (kind != 0 && kind == 2) {
			ex = (short) SCREEN_W;
			ey = (short) SCREEN_H;
			slideTargetX = (short) (SCREEN_W / 3 << 1);
			slideTargetY = (short) (SCREEN_H / 3 << 1);
			slideStartX = (short) (SCREEN_W + 30);
			slideStartY = (short) (SCREEN_H / 3);
		}
		// The value is boxed so it can be queued. slideState 1 starts the slide from frame 0.
		slideQueue.addElement(new Integer(ax));
		slideEndX = ex;
		slideEndY = ey;
		slideFrame = (byte) 0;
		slideState = (byte) 1;
	}

  public final void setTitle(String title) {
		this.title = title;
		titleX = 30;
		titleY = 50;
		titleTick = 0;
	}

  private void drawOptionMenu(Graphics g) {
    if (dialogRows == null || dialogOptions == null) {
      return;
    }
    // Rows and options share one box with 13 px of padding above and below.
    short boxHeight = (short) (FONT_HEIGHT * this.dialogRows.length + FONT_HEIGHT * dialogOptions.length + 26);
    short y2 = (short) (SCREEN_H - boxHeight >> 1);
    // The frame grows from the full width by animStep twentieths.
    int frameW = animStep == 0 ? SCREEN_W : SCREEN_W / 20 * (20 + animStep);
    int frameH = animStep == 0 ? (int) boxHeight : boxHeight / 20 * (20 + animStep);
    drawFrame(g, ImageAssets.panelCorner, ImageAssets.panelEdge, ImageAssets.panelFill, SCREEN_W - frameW >> 1, y2, frameW, frameH);
    // A negative animStep draws only the frame, with no text.
    if (animStep < 0) {
      return;
    }
    g.setColor(16504020);
    byte rowCount = (byte) this.dialogRows.length;
    for (byte row = 0; row < rowCount; row++) {
      g.drawString(this.dialogRows[row], (SCREEN_W) >> 1, y2 + 13 + row * FONT_HEIGHT, 17);
    }
    byte optionCount = (byte) dialogOptions.length;
    for (byte option = 0; option < optionCount; option++) {
      int y3 = y2 + 13 + dialogRows.length * FONT_HEIGHT + option * FONT_HEIGHT;
      // animFrame is the index of the highlighted option.
      if (animFrame == option) {
        g.setColor(0xFF0000);
      } else {
        g.setColor(0);
      }
      g.drawString(dialogOptions[option], (SCREEN_W) >> 1, y3, 17);
    }
  }
}
