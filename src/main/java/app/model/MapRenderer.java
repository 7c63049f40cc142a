/*
 * Loads a map resource into layered tile grids and typed hit-box arrays, then moves the camera
 * each frame and draws the scrolling background strip, the tile layers, the object layers and
 * optional debug boxes. loadMap must run first because it fills the arrays that update and drawMap
 * read. update then computes the visible tile window (tileCol, tileRow, pixel offsets, visible
 * counts) that drawMap uses. Camera, shake and hit-box state are static public fields shared with
 * other classes. unloadMap drops most of them before another map is loaded.
 */
package app.model;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.game.enemy.Hero;
import app.game.enemy.RoleBase;
import app.save.DrawUtil;
import app.save.FrameRect;
import app.save.ImageAssets;
import xj.fm.game.GameScreen;
import xj.fm.level.Level;
import xj.fm.savepoint.SavePoint;

/**
 * Singleton reached through getInstance; the tile data lives in the instance, while camera, shake
 * and hit-box state are static.
 */
public final class MapRenderer {
	private static MapRenderer instance;
	/**
	 * Selects both the resource "/maps/<mapId>.map" and the save point; it must be set before
	 * loadMap runs.
	 */
	public static short mapId;
	/**
	 * Top-left of the view in map pixels, kept in the range 0 to map size minus screen size, and
	 * forced to 0 when the map is smaller than the screen.
	 */
	public static short scrollX;
	public static short scrollY;
	/**
	 * Positions the camera eases toward in followTarget and during pans in update.
	 */
	private static short targetScrollX;
	private static short targetScrollY;
	/**
	 * scrollX as of the previous update that had an overlay image; scrollBackground compares it
	 * with scrollX to tell the scroll direction.
	 */
	private static short lastBgScrollX;
	/**
	 * Index of the first visible tile row and column, recomputed by update.
	 */
	private short tileRow;
	private short tileCol;
	/**
	 * Screen position of the first visible tile's left and top edge; zero or negative.
	 */
	private short pixelOffsetX;
	private short pixelOffsetY;
	public static short mapWidth;
	public static short mapHeight;
	/**
	 * Added to the y of everything drawn; its sign flips on each update while shakeCount is above
	 * zero.
	 */
	public static int shakeOffset;
	public static int shakeCount;
	public static boolean isShaking;
	/**
	 * Largest frame width and height reported by the map data; update subtracts them from the
	 * scroll before dividing by the tile size.
	 */
	private short originX;
	private short originY;
	/**
	 * Map size divided by the tile size, truncated.
	 */
	private short columnCount;
	private short rowCount;
	private byte tileWidth = 32;
	private byte tileHeight = 32;
	private short visibleCols;
	private short visibleRows;
	/**
	 * Indexed [layer][column][row] and holding tile ids; drawMap skips id 0.
	 */
	private short[][][] tiles;
	/**
	 * One entry per draw layer: 1 draws the next tile grid, 2 draws the next object layer, and any
	 * other value is skipped.
	 */
	private byte[] layerTypes;
	private SpriteImage[] tilesets;
	private SpriteFrame[] tileInfos;
	private Position[][] mapCells;
	/**
	 * One array of placed objects per object layer; update only scans layer 0.
	 */
	private static SpriteEvent[][] objectLayers;
	public static FrameRect[] solidSprites;
	public static FrameRect[] wallSprites;
	public static FrameRect[] ceilingSprites;
	public static FrameRect[] markerSprites;
	public static FrameRect[] sprites7;
	public static FrameRect[] platformSprites;
	/**
	 * One code per matching platform object, holding its action plus 1, in the order the objects
	 * appear in objectLayers[0].
	 */
	public static byte[] platformCodes;
	public static FrameRect[] hookSprites;
	public static byte[] hookCodes;
	/**
	 * Cursors that drawMap advances each time it meets a layer of that kind, wrapping to 0, so the
	 * k-th tile layer in layerTypes draws tiles[k].
	 */
	private byte tileLayerIndex;
	private byte objectLayerIndex;
	/**
	 * Describe how the overlay image is tiled across the screen width; scrollBackground sets them
	 * and drawBackground reads them.
	 */
	private static short bgWidth;
	private static short bgHeight;
	private static short bgRepeats;
	private static short bgFirstWidth;
	private static short bgOffset;
	private static short bgRemainder;

	public static MapRenderer getInstance() {
		if (instance == null) {
			instance = new MapRenderer();
		}
		return instance;
	}

	private MapRenderer() {
	}

	/**
	 * Nulls the map arrays and background images so the garbage collector can reclaim them, and
	 * zeroes the background tiling so no stale strip is drawn.
	 */
	public final void unloadMap() {
		tiles = null;
		layerTypes = null;
		tilesets = null;
		tileInfos = null;
		mapCells = null;
		objectLayers = null;
		solidSprites = null;
		wallSprites = null;
		ceilingSprites = null;
		markerSprites = null;
		sprites7 = null;
		platformSprites = null;
		platformCodes = null;
		ImageAssets.backgroundImage = null;
		ImageAssets.overlayImage = null;
		System.gc();
		bgWidth = 0;
		bgHeight = 0;
		bgRepeats = 0;
		bgFirstWidth = 0;
		bgOffset = 0;
		bgRemainder = 0;
		Level.clearStageName();
		System.gc();
	}

	/**
	 * Loads "/maps/<mapId>.map", sorts its hit boxes into typed arrays, builds the tile grid and
	 * picks the background for Level.sceneId.
	 */
	public final void loadMap() {
		// Both cursors restart so the first tile and object layer of the new map are drawn first.
		tileLayerIndex = 0;
		objectLayerIndex = 0;
		GameScreen.active = true;
		String path = new StringBuffer().append("/maps/").append(mapId)
		    .append(".map").toString();
		SavePoint.selectPoint(mapId);
		// Previously loaded sprite sheets are released before the new map data is read.
		SpriteSheetEntry.releaseSheets();
		SpriteData spriteData;
		(spriteData = new SpriteData()).setResourcePath(path);
		spriteData.load();
		mapWidth = spriteData.width;
		mapHeight = spriteData.height;
		originX = spriteData.getMaxFrameWidth();
		originY = spriteData.getMaxFrameHeight();
		layerTypes = spriteData.extraData;
		tilesets = spriteData.imageEntries;
		tileInfos = spriteData.frames;
		mapCells = spriteData.frameParts;
		objectLayers = spriteData.frameEvents;
		Vector solidList = new Vector();
		Vector wallList = new Vector();
		Vector ceilingList = new Vector();
		Vector markerList = new Vector();
		Vector list7 = new Vector();
		// Only frame 0 of hitBoxes is read. Types 1 and 5 become solid, 3 and 4 wall, 2
		// ceiling, 6 marker and 7 its own array; any other type is dropped.
		for (int idx = 0; idx < spriteData.hitBoxes[0].length; idx++) {
			if (spriteData.hitBoxes[0][idx].type != 1
			    && spriteData.hitBoxes[0][idx].type != 5) {
				if (spriteData.hitBoxes[0][idx].type != 3
				    && spriteData.hitBoxes[0][idx].type != 4) {
					if (spriteData.hitBoxes[0][idx].type == 2) {
						ceilingList.addElement(spriteData.hitBoxes[0][idx]);
					} else if (spriteData.hitBoxes[0][idx].type == 6) {
						markerList.addElement(spriteData.hitBoxes[0][idx]);
					} else if (spriteData.hitBoxes[0][idx].type == 7) {
						list7.addElement(spriteData.hitBoxes[0][idx]);
					}
				} else {
					wallList.addElement(spriteData.hitBoxes[0][idx]);
				}
			} else {
				solidList.addElement(spriteData.hitBoxes[0][idx]);
			}
		}
		// Each array is sized exactly to its list, so an empty category gives a zero-length array
		// rather than null.
		solidSprites = new FrameRect[solidList.size()];
		wallSprites = new FrameRect[wallList.size()];
		ceilingSprites = new FrameRect[ceilingList.size()];
		markerSprites = new FrameRect[markerList.size()];
		sprites7 = new FrameRect[list7.size()];
		solidList.copyInto(solidSprites);
		wallList.copyInto(wallSprites);
		ceilingList.copyInto(ceilingSprites);
		markerList.copyInto(markerSprites);
		list7.copyInto(sprites7);
		solidList.removeAllElements();
		wallList.removeAllElements();
		ceilingList.removeAllElements();
		markerList.removeAllElements();
		list7.removeAllElements();
		// Loads an image for every tileset entry that has none yet, while the map data is still
		// held.
		loadTileImages();
		spriteData.release();
		// Example: a 650 by 480 map with 32-pixel tiles gives 20 columns and 15 rows; the leftover
		// 10 pixels of width get no cell.
		columnCount = ((short)(mapWidth / tileWidth));
		rowCount = ((short)(mapHeight / tileHeight));
		// One grid per layer of mapCells, every cell starting at 0 (empty).
		tiles = new short[mapCells.length][columnCount][rowCount];
		for (int layer = 0; layer < mapCells.length; layer++) {
			for (int cell = 0; cell < mapCells[layer].length; cell++) {
				// Null cells and cells whose indices fall outside the grid are skipped; when two
				// cells share a position, the later one wins.
				if ((mapCells[layer][cell] != null)
				    && (mapCells[layer][cell].xCell >= 0)
				    && (mapCells[layer][cell].xCell < columnCount)
				    && (mapCells[layer][cell].yCell >= 0)
				    && (mapCells[layer][cell].yCell < rowCount)) {
					tiles[layer][mapCells[layer][cell].xCell][mapCells[layer][cell].yCell] = mapCells[layer][cell].tileId;
				}
			}
		}
		// The camera is placed directly on its target here, with no easing.
		updateCamera();
		// Scene ids outside 0 to 7 load no images. Scenes 2 and 4 load no overlay, so update never
		// scrolls the strip for them.
		switch (Level.sceneId) {
			case 0 :
				ImageAssets.backgroundImage = DrawUtil.loadImage("/maps/hai.png");
				ImageAssets.overlayImage = DrawUtil.loadImage("/maps/shanhu.png");
				break;
			case 1 :
			case 3 :
			case 5 :
			case 6 :
			case 7 :
				ImageAssets.backgroundImage = DrawUtil.loadImage("/maps/tian.png");
				ImageAssets.overlayImage = DrawUtil.loadImage("/maps/yun.png");
				break;
			case 2 :
			case 4 :
				ImageAssets.backgroundImage = DrawUtil.loadImage("/maps/shan.png");
				break;

		}
		// The strip size comes from the overlay image, so scenes 2 and 4 leave bgWidth and
		// bgHeight unchanged.
		switch (Level.sceneId) {
			case 0 :

				bgWidth = ((short)ImageAssets.overlayImage.getWidth());
				bgHeight = ((short)ImageAssets.overlayImage.getHeight());
				break;

			case 1 :
			case 3 :
			case 5 :
			case 6 :
			case 7 :
				bgWidth = ((short)ImageAssets.overlayImage.getWidth());
				bgHeight = ((short)ImageAssets.overlayImage.getHeight());
				break;
		}
	}

	/**
	 * Puts the camera target one third of the screen width from the left edge (two thirds when
	 * flipped) and two thirds down. Example: screen width 240 and target x 500 gives 420, or 340
	 * when flipped.
	 */
	public static void updateCamera() {
		scrollX = ((short)(GameScreen.cameraTarget.offsetX - (GameScreen.cameraTarget
		    .isFlipped() ?
		    2 * xj.fm.screen.GameScreen.screenWidth / 3 :
		    xj.fm.screen.GameScreen.screenWidth / 3)));
		scrollY = ((short)(GameScreen.cameraTarget.offsetY - (xj.fm.screen.GameScreen.screenHeight / 3 << 1)));
		if (scrollX < 0) {
			scrollX = 0;
		} else if (scrollX > mapWidth - xj.fm.screen.GameScreen.screenWidth) {
			scrollX = ((short)(mapWidth - xj.fm.screen.GameScreen.screenWidth));
		}
		// When the map is narrower than the screen, the upper bound above is negative, so this
		// resets the scroll to 0.
		if (mapWidth < xj.fm.screen.GameScreen.screenWidth) {
			scrollX = 0;
		}
		if (scrollY < 0) {
			scrollY = 0;
		} else if (scrollY > mapHeight - xj.fm.screen.GameScreen.screenHeight) {
			scrollY = ((short)(mapHeight - xj.fm.screen.GameScreen.screenHeight));
		}
		if (mapHeight < xj.fm.screen.GameScreen.screenHeight) {
			scrollY = 0;
		}
	}

	/**
	 * Eases the camera toward the same target that updateCamera uses, but only when the hero's
	 * action is neither 18 nor 19.
	 */
	public static void followTarget(Hero hero) {
		if ((hero.action != 18) && (hero.action != 19)) {

			targetScrollX = ((short)(GameScreen.cameraTarget.offsetX - (GameScreen.cameraTarget
			    .isFlipped() ?
			    2 * xj.fm.screen.GameScreen.screenWidth / 3 :
			    xj.fm.screen.GameScreen.screenWidth / 3)));
			targetScrollY = ((short)(GameScreen.cameraTarget.offsetY - (xj.fm.screen.GameScreen.screenHeight / 3 << 1)));
			if (targetScrollX < 0) {
				targetScrollX = 0;
			}
			if (targetScrollX > mapWidth - xj.fm.screen.GameScreen.screenWidth) {
				targetScrollX = ((short)(mapWidth - xj.fm.screen.GameScreen.screenWidth));
			}
			if (mapWidth < xj.fm.screen.GameScreen.screenWidth) {
				targetScrollX = 0;
			}
			if (targetScrollY < 0) {
				targetScrollY = 0;
			}
			if (targetScrollY > mapHeight - xj.fm.screen.GameScreen.screenHeight) {
				targetScrollY = ((short)(mapHeight - xj.fm.screen.GameScreen.screenHeight));
			}
			if (mapHeight < xj.fm.screen.GameScreen.screenHeight) {
				targetScrollY = 0;
			}
			// Gaps under 3 pixels snap straight to the target.
			if (Math.abs(targetScrollX - scrollX) < 3) {
				scrollX = targetScrollX;
			}
			if (Math.abs(targetScrollY - scrollY) < 3) {
				scrollY = targetScrollY;
			}
			// The horizontal step shrinks with distance: over 30 uses RoleBase.UNIT_W, over 15
			// moves 4, over 4 moves 2, otherwise 1. Example: a gap of 20 moves 4 pixels this call.
			if (scrollX != targetScrollX) {
				byte moveStep;
				if (Math.abs(targetScrollX - scrollX) > 30) {
					moveStep = RoleBase.UNIT_W;
				} else if (Math.abs(targetScrollX - scrollX) > 15) {
					moveStep = 4;
				} else if (Math.abs(targetScrollX - scrollX) > 4) {
					moveStep = 2;
				} else {
					moveStep = 1;
				}
				if (targetScrollX - scrollX > 0) {
					scrollX = ((short)(scrollX + moveStep));
				} else {
					scrollX = ((short)(scrollX - moveStep));
				}
			}
			// Vertical thresholds are 10 and 4. Example: a downward gap of 8 takes a step of 3,
			// times 4, so 12 pixels, leaving -4. That gap is then closed 1 pixel upward, and the
			// remaining 2 pixels snap.
			if (scrollY != targetScrollY) {
				byte moveStepY;
				if (Math.abs(targetScrollY - scrollY) > 10) {
					moveStepY = RoleBase.UNIT_H;
				} else if (Math.abs(targetScrollY - scrollY) > 4) {
					moveStepY = 3;
				} else {
					moveStepY = 1;
				}
				// moving down scrolls four times faster than moving up
				if (targetScrollY - scrollY > 0) {
					scrollY = ((short)(scrollY + (moveStepY << 2)));
				} else {
					scrollY = ((short)(scrollY - moveStepY));
				}
			}
		}
	}

	/**
	 * A request made while a shake is running is ignored. Example: shake(3, 4) gives offsets -3,
	 * 3, -3, 3 over the next four updates, then 0 on the fifth, which ends the shake.
	 */
	public static void shake(int offset, int count) {
		if (isShaking) {
			return;
		}
		isShaking = true;
		shakeOffset = offset;
		shakeCount = count;
	}

	/**
	 * Runs once per frame: rebuilds the platform and hook boxes, steps the shake, background and
	 * camera, then works out which tiles are visible.
	 */
	public final void update(Hero hero) {
		int slot;
		byte count;
		Vector platformList = new Vector();
		// Objects whose instance has sprite id 12, 47 or 18 become platform boxes; eventId is
		// 1-based, so instance eventId - 1 is read.
		if (MapSprite.instances != null) {
			// markers is indexed like objectLayers[0]; its nonzero entries are later packed in
			// order into platformCodes.
			byte[] markers = new byte[objectLayers[0].length];
			count = 0;
			for (int idx = 0; idx < objectLayers[0].length; idx++) {
				if (MapSprite.instances[objectLayers[0][idx].eventId - 1].spriteId == 12
				    || MapSprite.instances[objectLayers[0][idx].eventId - 1].spriteId == 47
				    || MapSprite.instances[objectLayers[0][idx].eventId - 1].spriteId == 18) {
					platformList.addElement(MapSprite.layoutFrame(
					    (byte)objectLayers[0][idx].eventId, objectLayers[0][idx]));
					// Code is action + 1 for actions 0, 1, 2, 3, 5 and 6. Other actions still add
					// a box but no code, so platformCodes can be shorter than platformSprites.
					switch (MapSprite.instances[objectLayers[0][idx].eventId - 1].action) {
						case 0 :
							markers[idx] = 1;
							count++;
					break;
						case 1 :
							markers[idx] = 2;
							count++;
					break;
						case 2 :
							markers[idx] = 3;
							count++;
					break;
						case 3 :
							markers[idx] = 4;
							count++;
					break;
						case 5 :
							markers[idx] = 6;
							count++;
					break;
						case 6 :
							markers[idx] = 7;
							count++;
					break;
					}
				}
			}
			// With no matching object, platformCodes keeps its previous contents.
			if (count != 0) {
				platformCodes = new byte[count];
				byte written = 0;
				for (slot = 0; slot < objectLayers[0].length; slot++) {
					if (markers[slot] != 0) {
						platformCodes[written++] = markers[slot];
					}
				}
			}
		}
		// Rebuilt on every update, giving an empty array when MapSprite.instances is null.
		platformSprites = new FrameRect[platformList.size()];
		platformList.copyInto(platformSprites);
		platformList.removeAllElements();
		Vector hookList = new Vector();
		// Objects with sprite id 14 become hook boxes; these follow the same marker and packing
		// scheme as platforms.
		if (MapSprite.instances != null) {
			byte[] markers = new byte[objectLayers[0].length];
			count = 0;
			for (int idx = 0; idx < objectLayers[0].length; idx++) {
				// Hooks record action + 1 for actions 0, 1 and 4 only.
				if (MapSprite.instances[objectLayers[0][idx].eventId - 1].spriteId == 14) {
					hookList.addElement(MapSprite.layoutFrame(
					    (byte)objectLayers[0][idx].eventId, objectLayers[0][idx]));
					switch (MapSprite.instances[objectLayers[0][idx].eventId - 1].action) {
						case 0 :
							markers[idx] = 1;
							count++;
					break;
						case 1 :
							markers[idx] = 2;
							count++;
					break;
						case 4 :
							markers[idx] = 5;
							count++;
					break;
					}
				}
			}
			// With no coded hook, hookCodes keeps its previous contents.
			if (count != 0) {
				hookCodes = new byte[count];
				byte written = 0;
				for (slot = 0; slot < objectLayers[0].length; slot++) {
					if (markers[slot] != 0) {
						hookCodes[written++] = markers[slot];
					}
				}
			}
		}
		hookSprites = new FrameRect[hookList.size()];
		hookList.copyInto(hookSprites);
		hookList.removeAllElements();
		// The shake is stepped here; it ends on the first update that finds shakeCount at 0.
		if (isShaking) {
			if (shakeCount > 0) {
				shakeCount--;
				shakeOffset = -shakeOffset;
			} else {
				isShaking = false;
				shakeOffset = 0;
			}
		}
		// The strip scrolls only when an overlay was loaded. lastBgScrollX is recorded afterward,
		// so the next call compares against this frame.
		if (ImageAssets.overlayImage != null) {
			switch (Level.sceneId) {
				case 0 :
					scrollBackground((byte)1);
					break;
				case 1 :
				case 3 :
				case 5 :
				case 6 :
				case 7 :
					scrollBackground((byte)1);
					break;
				case 2 :
				case 4 :
					scrollBackground((byte)1);
					break;
			}
			lastBgScrollX = scrollX;
		}
		// State 47 is ordinary following; the pan states below replace it.
		if (GameScreen.state == 47) {
			followTarget(hero);
		}
		// State 18 pans to a point from GameScreen with speed panSpeed; state 19 pans back to the
		// hero with speed panBackSpeed.
		if (GameScreen.state == 18 || GameScreen.state == 19) {
			short speed;
			if (GameScreen.state != 19) {
				if (GameScreen.panX != -1) {
					// A pan value of -1 leaves that axis's target as it was. X centers the point
					// on screen, while Y puts it two thirds down.
					targetScrollX = ((short)(GameScreen.panX - xj.fm.screen.GameScreen.screenWidth / 2));
				}
				if (GameScreen.panY != -1) {
					targetScrollY = ((short)(GameScreen.panY - (xj.fm.screen.GameScreen.screenHeight / 3 << 1)));
				}
				speed = GameScreen.panSpeed;
			} else {
				if (hero.isFlipped()) {
					targetScrollX = ((short)(hero.offsetX - (xj.fm.screen.GameScreen.screenWidth / 3 << 1)));
				} else {
					targetScrollX = ((short)(hero.offsetX - xj.fm.screen.GameScreen.screenWidth / 3));
				}
				targetScrollY = ((short)(hero.offsetY - (xj.fm.screen.GameScreen.screenHeight / 3 << 1)));
				speed = GameScreen.panBackSpeed;
			}
			// The same clamping as in updateCamera keeps the pan target inside the map.
			if (targetScrollX < 0) {
				targetScrollX = 0;
			}
			if (targetScrollX > mapWidth - xj.fm.screen.GameScreen.screenWidth) {
				targetScrollX = ((short)(mapWidth - xj.fm.screen.GameScreen.screenWidth));
			}
			if (mapWidth < xj.fm.screen.GameScreen.screenWidth) {
				targetScrollX = 0;
			}
			if (targetScrollY < 0) {
				targetScrollY = 0;
			}
			if (targetScrollY > mapHeight - xj.fm.screen.GameScreen.screenHeight) {
				targetScrollY = ((short)(mapHeight - xj.fm.screen.GameScreen.screenHeight));
			}
			if (mapHeight < xj.fm.screen.GameScreen.screenHeight) {
				targetScrollY = 0;
			}
			if (Math.abs(targetScrollX - scrollX) < 3) {
				scrollX = targetScrollX;
			}
			if (Math.abs(targetScrollY - scrollY) < 3) {
				scrollY = targetScrollY;
			}
			// This uses the same easing as followTarget, except that the pan speed replaces
			// RoleBase.UNIT_W and RoleBase.UNIT_H for large gaps.
			if (scrollX != targetScrollX) {
				short step;
				if (Math.abs(targetScrollX - scrollX) > 30) {
					step = speed;
				} else if (Math.abs(targetScrollX - scrollX) > 15) {
					step = 4;
				} else if (Math.abs(targetScrollX - scrollX) > 4) {
					step = 2;
				} else {
					step = 1;
				}
				if (targetScrollX - scrollX > 0) {
					scrollX = ((short)(scrollX + step));
				} else {
					scrollX = ((short)(scrollX - step));
				}
			}
			if (scrollY != targetScrollY) {
				short step;
				if (Math.abs(targetScrollY - scrollY) > 10) {
					step = speed;
				} else if (Math.abs(targetScrollY - scrollY) > 4) {
					step = 3;
				} else {
					step = 1;
				}
				if (targetScrollY - scrollY > 0) {
					scrollY = ((short)(scrollY + (step << 2)));
				} else {
					scrollY = ((short)(scrollY - step));
				}
			}
			// camera has reached its target or a map edge on both axes
			if ((scrollX == targetScrollX || scrollX == 0 || scrollX == mapWidth
			    - xj.fm.screen.GameScreen.screenWidth)
			    && (scrollY == targetScrollY
			        || scrollY == 0 || scrollY == mapHeight
			        - xj.fm.screen.GameScreen.screenHeight)) {

				// Called on every update that meets the condition, until the state leaves 18 or
				// 19.
				GameScreen.instance.finishCameraPan();
			}
		}
		// Example: originX 32, scrollX 100 and 32-pixel tiles give tileCol 3 and pixelOffsetX 96 -
		// 100 = -4. With screen width 240, (240 + 4) / 32 leaves a remainder, so 8 columns are
		// visible. When scrollX is below originX, tileCol is 0 and pixelOffsetX is -scrollX.
		tileCol = ((short)(scrollX < originX ? 0 : (scrollX - originX) / tileWidth
		    + 1));
		tileRow = ((short)(scrollY < originY ? 0 : (scrollY - originY) / tileHeight
		    + 1));
		pixelOffsetX = ((short)(tileCol * tileWidth - scrollX));
		pixelOffsetY = ((short)(tileRow * tileHeight - scrollY));
		visibleCols = ((short)((xj.fm.screen.GameScreen.screenWidth - pixelOffsetX)
		    % tileWidth == 0 ? (xj.fm.screen.GameScreen.screenWidth - pixelOffsetX)
		    / tileWidth :
		    (xj.fm.screen.GameScreen.screenWidth - pixelOffsetX) / tileWidth + 1));
		visibleRows = ((short)((xj.fm.screen.GameScreen.screenHeight - pixelOffsetY)
		    % tileHeight == 0 ? (xj.fm.screen.GameScreen.screenHeight - pixelOffsetY)
		    / tileHeight :
		    (xj.fm.screen.GameScreen.screenHeight - pixelOffsetY)
		        / tileHeight + 1));
	}

	/**
	 * Moves bgOffset one pixel per call in the scroll direction, however far the camera moved,
	 * wrapping within 0 to bgWidth. It then splits the screen width into a partial first piece,
	 * whole repeats and a remainder. Example: bgWidth 100, bgOffset 30 and screen width 240 give a
	 * first piece of 70, 1 repeat and a remainder of 70.
	 */
	private static void scrollBackground(byte step) {
		if (lastBgScrollX < scrollX) {
			bgOffset = ((short)(++bgOffset >= bgWidth ? 0 : bgOffset));
		} else if (lastBgScrollX > scrollX) {
			// Wrapping down sets bgOffset to bgWidth, which makes the first piece 0 pixels wide;
			// drawBackground skips it.
			bgOffset = ((short)(--bgOffset <= 0 ? bgWidth : bgOffset));
		}
		bgFirstWidth = ((short)(bgWidth - bgOffset));
		bgRepeats = ((short)((xj.fm.screen.GameScreen.screenWidth - bgFirstWidth) / bgWidth));
		bgRemainder = ((short)((xj.fm.screen.GameScreen.screenWidth - bgFirstWidth) % bgWidth));
	}

	/**
	 * Draws the three strip pieces side by side from x 0 at baseY plus the shake offset. Example:
	 * with the figures above, source 30 to 100 goes at x 0, the whole image at x 70 and source 0
	 * to 70 at x 170.
	 */
	public static void drawBackground(Graphics graphics, short baseY) {
		if (bgFirstWidth > 0) {
			DrawUtil.drawRegion(graphics, ImageAssets.overlayImage, bgOffset, 0, bgFirstWidth,
			    bgHeight, 0, 0, baseY + shakeOffset, 0);
		}
		for (int k = 0; k < bgRepeats; k++) {
			graphics.drawImage(ImageAssets.overlayImage, k * bgWidth + bgFirstWidth, baseY
			    + shakeOffset, 0);
		}
		if (bgRemainder > 0) {
			DrawUtil.drawRegion(graphics, ImageAssets.overlayImage, 0, 0, bgRemainder, bgHeight, 0,
			    bgFirstWidth + bgRepeats * bgWidth, baseY + shakeOffset, 0);
		}
	}

	/**
	 * Clears the screen, draws the background image at the origin, then walks layerTypes in order.
	 * Tile layers use the window computed by the last update.
	 */
	public final void drawMap(Graphics graphics, Hero hero) {
		DrawUtil.fillBackground(graphics, 0);
		switch (Level.sceneId) {
			case 0 :
				graphics.drawImage(ImageAssets.backgroundImage, 0, 0, 0);
				break;
			case 1 :
			case 3 :
			case 5 :
			case 6 :
			case 7 :
				graphics.drawImage(ImageAssets.backgroundImage, 0, 0, 0);
				break;
			case 2 :
			case 4 :
				graphics.drawImage(ImageAssets.backgroundImage, 0, 0, 0);
				break;
		}
		byte layerCount = (byte)layerTypes.length;
		for (byte layer = 0; layer < layerCount; layer++) {
			switch (layerTypes[layer]) {
				case 2 :
					// Each object is drawn at its stored map position with the shake added to y,
					// and the hero is passed along with it.
					for (int idx = 0; idx < objectLayers[objectLayerIndex].length; idx++) {
						MapSprite.draw(graphics, objectLayers[objectLayerIndex][idx].posX,
						    (short)(objectLayers[objectLayerIndex][idx].posY + shakeOffset),
						    objectLayers[objectLayerIndex][idx].eventId, hero);
					}
					// While the hero's action is 18, the object shake and sway counters do not
					// advance.
					if (hero.action != 18) {
						MapSprite.tickShake();
						MapSprite.tickSway();
					}
					objectLayerIndex++;
					if (objectLayerIndex >= objectLayers.length) {
						objectLayerIndex = 0;
					}
					break;
				case 1 :
					// Cells of the window that fall outside the grid, such as the last partial
					// column at the map edge, are skipped.
					for (int col = 0; col < visibleCols; col++) {
						for (int row = 0; row < visibleRows; row++) {
							if (col + tileCol >= 0 && col + tileCol < columnCount
							    && row + tileRow >= 0 && row + tileRow < rowCount) {
								int tileX = col * tileWidth + pixelOffsetX;
								int tileY = row * tileHeight + pixelOffsetY + shakeOffset;
								short tileId = tiles[tileLayerIndex][col + tileCol][row + tileRow];
								if (tileId != 0) {
									// Searches tileInfos from the end for the frame whose
									// frameIndex equals the tile id, then searches tilesets for
									// the entry whose kind equals that frame's layer.
									int frameIdx = tileInfos.length - 1;
									SpriteFrame frame;
									while (true) {
										if (frameIdx < 0) {
											frame = null;
											break;
										}
										if (tileInfos[frameIdx].frameIndex == tileId) {
											frame = tileInfos[frameIdx];
											break;
										}
										frameIdx--;
									}
									byte setKind = frame.layer;
									int setIdx = tilesets.length - 1;
									SpriteImage set;
									while (true) {
										if (setIdx < 0) {
											set = null;
											break;
										}
										if (tilesets[setIdx].kind == setKind) {
											set = tilesets[setIdx];
											break;
										}
										setIdx--;
									}
									if (set.image != null) {
										byte flipX = frame.flipX;
										byte flipY = frame.flipY;
										// map the flip flags to a drawing transform
										int flipMode = 0;
										if (flipX == 0 && flipY == 0) {
											flipMode = 0;
										} else if (flipX == 1 && flipY == 0) {
											flipMode = 2;
										} else if (flipX == 0 && flipY == 1) {
											flipMode = 1;
										} else if (flipX == 1 && flipY == 1) {
											flipMode = 3;
										}
										DrawUtil.drawRegion(graphics, set.image, frame.offsetX,
										    frame.offsetY, frame.width, frame.height, flipMode,
										    tileX, tileY, 0);
									}
								}
							}
						}
					}
					// Each tile layer consumes one grid, wrapping after the last.
					tileLayerIndex++;
					if (tileLayerIndex >= tiles.length) {
						tileLayerIndex = 0;
					}
					break;
				default :
					break;
			}
		}
		// Boxes are drawn offset by the camera. Platform and hook arrays are null-checked because
		// only update creates them.
		if (xj.fm.screen.GameScreen.isDebug) {
			int solidCount = solidSprites.length;
			for (int idx = 0; idx < solidCount; idx++) {
				DrawUtil.drawFrameRect(graphics, 65535, solidSprites[idx], scrollX, scrollY);
			}
			int wallCount = wallSprites.length;
			for (int idx = 0; idx < wallCount; idx++) {
				DrawUtil.drawFrameRect(graphics, 16711935, wallSprites[idx], scrollX,
				    scrollY);
			}
			int ceilingCount = ceilingSprites.length;
			for (int idx = 0; idx < ceilingCount; idx++) {
				DrawUtil.drawFrameRect(graphics, 16776960, ceilingSprites[idx], scrollX, scrollY);
			}
			if (platformSprites != null) {
				int platformCount = platformSprites.length;
				for (int idx = 0; idx < platformCount; idx++) {
					DrawUtil.drawFrameRect(graphics, 16777215, platformSprites[idx], scrollX,
					    scrollY);
				}
			}
			if (hookSprites != null) {
				int hookCount = hookSprites.length;
				for (int idx = 0; idx < hookCount; idx++) {
					DrawUtil.drawFrameRect(graphics, 0, hookSprites[idx], scrollX, scrollY);
				}
			}
		}
	}

	/**
	 * Loads each tileset image from its path only when it is not loaded yet; a null or empty
	 * tileset array does nothing.
	 */
	private void loadTileImages() {
		if (tilesets == null || tilesets.length <= 0) {
			return;
		}
		for (int idx = 0; idx < tilesets.length; idx++) {
			if (tilesets[idx].image == null) {
				tilesets[idx].image = DrawUtil.loadImage(tilesets[idx].path);
			}
		}
	}
}
