/*
 * Fades the screen to or from black by stacking a translucent black tile over it a growing or
 * shrinking number of times. start sets the direction and starting level, and each paint call
 * moves the level by 2 and draws that many layers. update then checks for the end level and pops
 * the game state, optionally clearing the current state and advancing the sequence. All state is
 * static, so only one fade runs at a time.
 */
package xj.fm.transition;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import xj.fm.game.GameScreen;
import app.save.DrawUtil;

/**
 * 淡入/淡出
 */
public final class FadeTransition {

    private static boolean active;
    private static boolean reverse;
    private static boolean finishOnEnd;

    /**
     * Number of overlay passes drawn per frame, kept between 0 and maxLevel by paint.
     */
    private static int level = 0;
    private static int maxLevel = 15;

    private static Image tile;
    private static Graphics tileGraphics;

    static {
        // The tile is filled black, and then each pixel is masked with 0x30000000, so an opaque
        // alpha of 0xFF becomes 0x30 with RGB at zero, giving a faint translucent black tile.
        tile = Image.createImage(50, 50);
        tileGraphics = tile.getGraphics();
        tileGraphics.setColor(0x0);
        tileGraphics.fillRect(0, 0, tile.getWidth(), tile.getHeight());

        int width = tile.getWidth();
        int height = tile.getHeight();
        int[] rgbData = new int[width * height];
        tile.getRGB(rgbData, 0, width, 0, 0, width, height);
        for (int i = 0, len = rgbData.length; i < len; i++) {
            rgbData[i] = rgbData[i] & 0x30000000;
        }

        tile = Image.createRGBImage(rgbData, width, height, true);
    }

    /**
     * Starts the transition, either fading in or out.
     *
     * @param reverse if true, the screen will fade in
     * @param finishOnEnd if true, the current state is cleared and the sequence
     * advanced once the transition is complete
     */
    public static void start(boolean reverse, boolean finishOnEnd) {
        active = true;
        FadeTransition.reverse = reverse;
        FadeTransition.finishOnEnd = finishOnEnd;
        if (FadeTransition.reverse) {
            // A reverse fade starts fully dark and counts down.
            level = maxLevel;
        } else {
            level = 0;
        }
    }

    /**
     * Updates the transition, leaving the current state once the fade has finished.
     */
    public static void update() {
		if (!active) {
            return;
        }
		if (reverse == true) {
			// The level only changes in paint, so update must run after paint calls for the fade
			// to end.
			if (level <= 0) {
                active = false;
                GameScreen.popState();
                if (finishOnEnd) {
                    GameScreen.instance.clearCurrent(GameScreen.instance.current);
                    GameScreen.instance.advanceSequence();
				}
			}
		} else {
            if (level >= maxLevel) {
                GameScreen.popState();
                if (finishOnEnd) {
                    GameScreen.instance.clearCurrent(GameScreen.instance.current);
                    GameScreen.instance.advanceSequence();
				}
			}
		}
	}

	/**
	 * Renders the transition onto the supplied graphics object.
     */
    public static void paint(Graphics g) {
        if (!active) {
            return;
        }

        DrawUtil.resetClip(g);

        if (reverse == true) {
            // Stepping by 2 from 15 gives 13, 11, …, 1, then -1 clamped to 0, which is eight paint
            // calls; forward runs 0 to 14, then 16 clamped to 15.
            level -= 2;
            if (level < 0) {
                level = 0;
            }
        } else {
            level += 2;
            if (level > maxLevel) {
                level = maxLevel;
            }
        }
        final int tileWidth = tile.getWidth();
        final int tileHeight = tile.getHeight();

        // One extra column and row are drawn to cover any remainder. For example, a 240-pixel
        // width gives 4 columns, but 5 are drawn, covering 250 pixels.
        int numX = xj.fm.screen.GameScreen.screenWidth / tileWidth;
        int numY = xj.fm.screen.GameScreen.screenHeight / tileHeight;

        // each pass darkens the screen further with the translucent tile
        for (int i = 0; i < level; i++) {
            for (int x = 0; x < (numX + 1); x++) {
                for (int y = 0; y < (numY + 1); y++) {
                    g.drawImage(tile, x * tileWidth, y * tileHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // Stacked translucent layers never reach full opacity, so near the top level the screen is
        // filled solid black.
        if (level >= maxLevel - 1) {
            g.setColor(0x0);
            g.fillRect(0, 0, xj.fm.screen.GameScreen.screenWidth, xj.fm.screen.GameScreen.screenHeight);
        }

        DrawUtil.resetClip(g);
    }

}
