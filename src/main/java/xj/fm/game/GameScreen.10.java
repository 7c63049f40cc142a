package xj.fm.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import xj.fm.engine.GameCanvas;
import xj.fm.item.ItemData;
import xj.fm.level.Level;
import app.save.DrawUtil;
import app.save.ImageAssets;
import app.save.MapData;
import app.save.MusicPlayer;
import xj.fm.media.TextMetrics;

public final class GameScreen implements Screen {
    private static Vector cachedEntries = new Vector<>();
    public static Vector activeEntries = new Vector<>();
    public static Vector historyEntries = new Vector<>();
    public static Vector pendingEntries = new Vector<>();
    public static String currentText = "";
    public static boolean loaded;
    public static boolean paused;
    public static boolean dirty;
    public static ItemData[] itemData;
    public static Vector resultEntries = new Vector<>();
    public static Vector selectedEntries;
    private byte mode;
    private int amount;
    private byte animFrame;
    /**
     * frameWidth and frameHeight equal the first entry of buttonPositions, so the arrows frame the
     * first button.
     */
    private short frameWidth = 222;
    private short frameHeight = 188;
    private static String[] pageLines;
    private static short visibleLineCount;
    private static short firstLine;
    private static String[] hintLabels;
    public static short cameraX;
    public static short cameraY;
    private byte selectedIndex;
    public static String[] optionLabels;
    public static boolean active5;
    private short animFrame2;
    /**
     * Eight entries, one per horizontal strip of buttonSheet (height >> 3). The row index doubles
     * as the strip index.
     */
    private short[][] buttonPositions = new short[][]{
        {222, 188},
        {36, 36},
        {102, 148},
        {103, 66},
        {17, 188},
        {36, 96},
        {206, 128},
        {206, 36}
    };
    private byte bobOffset;
    private byte scrollDelay;
    private short scrollPos;
    private short scrollLimit;
    private boolean scrolling;
    public static boolean active;
    public static short marginX;
    public static short marginY;

    private static void drawSideBars(Graphics graphics) {
        // Subtraction binds tighter than the shift, so this is (screenWidth - 4 * panelBase width)
        // / 2 + 5. With width 240 and panelBase 40: (240 - 160) / 2 + 5 = 45.
        short left = (short) ((GameCanvas.screenWidth - (ImageAssets.panelBase.getWidth() << 2) >> 1) + 5);
        short top = (short) (GameCanvas.screenHeight - (ImageAssets.bottomBar.getHeight() >> 1) - ImageAssets.panelFrame.getHeight() + ImageAssets.cardImage.getHeight() + 13 + 58);

        for (byte row = 0; row < 4; ++row) {
            graphics.drawImage(ImageAssets.tileImage, left, top + (ImageAssets.tileImage.getHeight() + 2) * row, 0);
        }
    }

    private void drawItemPanel(Graphics graphics, short index, short count) {
        // As elsewhere, the shift applies to the whole difference, which centres the card
        // horizontally.
        short cardX = (short) (GameCanvas.screenWidth - ImageAssets.cardImage.getWidth() >> 1);
        short top = (short) (GameCanvas.screenHeight - (ImageAssets.bottomBar.getHeight() >> 1) - ImageAssets.panelFrame.getHeight() - 2 + 58);
        short boxWidth = (short) (ImageAssets.panelBase.getWidth() << 2);
        short boxHeight = (short) ((ImageAssets.tileImage.getHeight() << 2) + 10);
        if (GameCanvas.frameCounter % 3 == 0) {
            // Toggles between 0 and 1 every third frame, so the scroll arrows bob by one pixel;
            // with frames 0, 3, 6 the offset goes 1, 0, 1.
            bobOffset = (byte) (bobOffset <= 0 ? bobOffset + 1 : 0);
        }

        // scroll arrows above and below the box, shown only for lists of five or more entries
        if (index == 0 && count >= 5) {
            // First entry: only the arrow below is shown, since there is nothing above to scroll
            // to.
            DrawUtil.drawRegion(graphics, ImageAssets.cardImage, 0, 0, ImageAssets.cardImage.getWidth(), ImageAssets.cardImage.getHeight(), 1, cardX,
                    top + boxHeight + ImageAssets.cardImage.getHeight() + 18 + bobOffset, 0);
        } else if (index == count - 1 && count >= 5) {
            // Last entry: only the arrow above is shown.
            graphics.drawImage(ImageAssets.cardImage, cardX, top + 8 - bobOffset, 0);
        } else if (index > 0 && index < count - 1 && count >= 5) {
            graphics.drawImage(ImageAssets.cardImage, cardX, top + 8 - bobOffset, 0);
            DrawUtil.drawRegion(graphics, ImageAssets.cardImage, 0, 0, ImageAssets.cardImage.getWidth(), ImageAssets.cardImage.getHeight(), 1, cardX,
                    top + boxHeight + ImageAssets.cardImage.getHeight() + 18 + bobOffset, 0);
        }

        short boxX = (short) (GameCanvas.screenWidth - boxWidth >> 1);
        graphics.setColor(0x2C6B28);
        graphics.drawRect(boxX, top + ImageAssets.cardImage.getHeight() + 13, boxWidth, boxHeight);
        graphics.setColor(0x61A05D);
        graphics.drawRect(boxX + 1, top + ImageAssets.cardImage.getHeight() + 13 + 1, boxWidth - 2, boxHeight - 2);
        graphics.setColor(0x9AD996);
        graphics.fillRect(boxX + 2, top + ImageAssets.cardImage.getHeight() + 13 + 2, boxWidth - 3, boxHeight - 3);
        short frameX = (short) (GameCanvas.screenWidth - ImageAssets.panelFrame.getWidth() >> 1);
        short barWidth = (short) (ImageAssets.panelFrame.getWidth() - 30);
        short barY = (short) (top + boxHeight + (ImageAssets.cardImage.getHeight() << 1) + 15);
        // Takes whatever screen height is left below the list, less 44. drawBarPanel adds 58 back
        // onto this value.
        short barHeight = (short) (GameCanvas.screenHeight - (top + boxHeight + (ImageAssets.cardImage.getHeight() << 1) + 25) - 44);
        drawBarPanel(graphics, (short) (frameX + 14), barY, barWidth, barHeight);
    }

    private static void drawBarPanel(Graphics graphics, short x, short y, short width, short height) {
        graphics.setColor(0xD9F2D6);
        // The panel is drawn 58 pixels taller than the height passed in. The 5-pixel inset on each
        // side leaves room for the edge tiles.
        graphics.fillRect(x + 5, y, width - 10, height + 58);
        // The loop below runs to rows inclusive, so one extra tile covers the remainder. With
        // height 100, edgeLeft height 10 and edgeTile width 8: (158 - 20 + 2) / 8 = 17, giving 18
        // tiles. The count must fit in a byte.
        byte rows = (byte) ((height + 58 - (ImageAssets.edgeLeft.getHeight() << 1) + 2) / ImageAssets.edgeTile.getWidth());

        for (byte row = 0; row <= rows; ++row) {
            DrawUtil.drawRegion(graphics, ImageAssets.edgeTile, 0, 0, ImageAssets.edgeTile.getWidth(), ImageAssets.edgeTile.getHeight(), 4, x + 3,
                    y + ImageAssets.edgeLeft.getHeight() + row * ImageAssets.edgeTile.getWidth(), 0);
            DrawUtil.drawRegion(graphics, ImageAssets.edgeTile, 0, 0, ImageAssets.edgeTile.getWidth(), ImageAssets.edgeTile.getHeight(), 4, x + width - 5,
                    y + ImageAssets.edgeLeft.getHeight() + row * ImageAssets.edgeTile.getWidth(), 0);
        }

        // The +1 and the inclusive loop let the top and bottom tiles run past the edge. The corner
        // pieces drawn afterwards cover that overrun, so they must stay last.
        byte columns = (byte) ((width - 10 - (ImageAssets.edgeLeft.getWidth() << 1)) / ImageAssets.edgeTile.getWidth() + 1);

        for (byte column = 0; column <= columns; ++column) {
            graphics.drawImage(ImageAssets.edgeTile, x + ImageAssets.edgeLeft.getWidth() + column * ImageAssets.edgeTile.getWidth(), y, 0);
            DrawUtil.drawRegion(graphics, ImageAssets.edgeTile, 0, 0, ImageAssets.edgeTile.getWidth(), ImageAssets.edgeTile.getHeight(), 3,
                    x + ImageAssets.edgeLeft.getWidth() + column * ImageAssets.edgeTile.getWidth(), y + height + 58 - 1, 0);
        }

        graphics.drawImage(ImageAssets.edgeLeft, x, y, 0);
        DrawUtil.drawRegion(graphics, ImageAssets.edgeLeft, 0, 0, ImageAssets.edgeLeft.getWidth(), ImageAssets.edgeLeft.getHeight(), 2,
                width + x - ImageAssets.edgeLeft.getWidth() + 2, y, 0);
        DrawUtil.drawRegion(graphics, ImageAssets.edgeLeft, 0, 0, ImageAssets.edgeLeft.getWidth(), ImageAssets.edgeLeft.getHeight(), 1, x, y - 5 + height + 58, 0);
        DrawUtil.drawRegion(graphics, ImageAssets.edgeLeft, 0, 0, ImageAssets.edgeLeft.getWidth(), ImageAssets.edgeLeft.getHeight(), 3,
                width + x - ImageAssets.edgeLeft.getWidth() + 2, y - 5 + height + 58, 0);
    }

    private void advanceAnimation(int every, MapData anim, short index) {
        if (GameCanvas.frameCounter % every == 0) {
            // animFrame2 wraps to 0 after the last cell of the sequence. All callers share this
            // one counter.
            if (animFrame2 < MapData.cellCount(anim, index) - 1) {
                ++animFrame2;
            } else {
                animFrame2 = 0;
            }
        }
    }

    private void drawMainMenu(Graphics graphics) {
        graphics.drawImage(ImageAssets.backdrop, 0, 0, 0);
        byte buttonCount = (byte) buttonPositions.length;

        for (byte button = 0; button < buttonCount; ++button) {
            // Each level's stageStates is indexed by button, so it needs at least as many entries
            // as buttonPositions.
            DrawUtil.drawSegment(graphics, ImageAssets.buttonSheet, buttonPositions[button][0], buttonPositions[button][1], ImageAssets.buttonSheet.getWidth(), ImageAssets.buttonSheet.getHeight() >> 3, button);
            byte levelCount = (byte) Level.levels.length;

            for (byte level = 0; level < levelCount; ++level) {
                if (Level.levels[level].stageStates[button].unlocked) {
                    // The marker is drawn at the same spot once for each level whose stage at this
                    // button is unlocked.
                    DrawUtil.drawAnimFrame(graphics, ImageAssets.animData, buttonPositions[button][0] + (ImageAssets.buttonSheet.getWidth() >> 1),
                            buttonPositions[button][1] + (ImageAssets.buttonSheet.getHeight() >> 4) + 4, 0, animFrame2, false);
                }
            }
        }

        // An interval of 1 advances the shared animFrame2 every frame.
        advanceAnimation(1, ImageAssets.animData, (short) 0);
        if (GameCanvas.frameCounter % 2 == 0) {
            // Same 0/1 toggle as the item panel, but every second frame, so the menu arrows bob
            // faster.
            bobOffset = (byte) (bobOffset <= 0 ? bobOffset + 1 : 0);
        }

        // The two arrows move in opposite directions with bobOffset, so they pulse outwards
        // together.
        graphics.drawImage(ImageAssets.arrowImage, frameWidth - 5 - bobOffset, frameHeight - 2, 0);
        DrawUtil.drawRegion(graphics, ImageAssets.arrowImage, 0, 0, ImageAssets.arrowImage.getWidth(), ImageAssets.arrowImage.getHeight(), 3,
                frameWidth + ImageAssets.buttonSheet.getWidth() + 4 + bobOffset, frameHeight + (ImageAssets.buttonSheet.getHeight() >> 3) + 1, 40);
        graphics.drawImage(ImageAssets.bottomBar, 0, GameCanvas.screenHeight - ImageAssets.bottomBar.getHeight(), 0);
        // cornerIcon holds four equal strips (height >> 2). Strip 0 is drawn on the left bar and
        // strip 1 on the right.
        DrawUtil.drawSegment(graphics, ImageAssets.cornerIcon, ImageAssets.bottomBar.getWidth() - ImageAssets.cornerIcon.getWidth() >> 1,
                GameCanvas.screenHeight - (ImageAssets.cornerIcon.getHeight() >> 2) - 3, ImageAssets.cornerIcon.getWidth(), ImageAssets.cornerIcon.getHeight() >> 2, 0);
        graphics.drawImage(ImageAssets.bottomBar, GameCanvas.screenWidth - ImageAssets.bottomBar.getWidth(), GameCanvas.screenHeight - ImageAssets.bottomBar.getHeight(), 0);
        DrawUtil.drawSegment(graphics, ImageAssets.cornerIcon,
                GameCanvas.screenWidth - ImageAssets.bottomBar.getWidth() + (ImageAssets.bottomBar.getWidth() - ImageAssets.cornerIcon.getWidth() >> 1),
                GameCanvas.screenHeight - (ImageAssets.cornerIcon.getHeight() >> 2) - 3, ImageAssets.cornerIcon.getWidth(), ImageAssets.cornerIcon.getHeight() >> 2, 1);
        drawMessage(graphics);
    }

    public static void drawScoreBars(Graphics graphics) {
        // cameraX and cameraY serve as the panel's width and height, and the panel is centred on
        // screen.
        short left = (short) (GameCanvas.screenWidth - cameraX >> 1);
        short top = (short) (GameCanvas.screenHeight - cameraY >> 1);
        drawFramedPanel(graphics, left, top, cameraX, cameraY, false, true);
        graphics.setColor(0);
        // Anchor 17 is HCENTER | TOP, so the label is centred on the screen's middle column.
        graphics.drawString(hintLabels[0], GameCanvas.screenWidth >> 1, top + 10, 17);
        graphics.drawString(hintLabels[1], GameCanvas.screenWidth >> 1, top + 10 + GameCanvas.fontHeight + GameCanvas.fontHeight / 3, 17);
        short barsX = (short) (left + (cameraX - 54 >> 1));
        short barsBottom = (short) (top + 10 + (GameCanvas.fontHeight << 1) + GameCanvas.fontHeight / 3 + 52);

        // five rising bars, filled up to the current volume level
        for (byte bar = 0; bar < 5; ++bar) {
            // Bar i is filled only while i < volume, so volume 0 fills none and 5 fills all.
            // Heights are 15, 23, 31, 39 and 47. The bars step 12 pixels apart and are 6 wide, so
            // the row spans 4 * 12 + 6 = 54, the width centred at barsX.
            if (bar < MusicPlayer.volume) {
                graphics.fillRect(barsX + bar * 12, barsBottom - 15 - bar * 8, 6, 15 + bar * 8);
            }

            graphics.setColor(0);
            graphics.drawRect(barsX + bar * 12, barsBottom - 15 - bar * 8, 6, 15 + bar * 8);
        }

        graphics.setColor(16711680);
        graphics.drawString(hintLabels[2], GameCanvas.screenWidth >> 1, barsBottom + 5, 17);
    }

    public static void drawTextPage(Graphics graphics) {
        short left = (short) (GameCanvas.screenWidth - cameraX >> 1);
        short top = (short) (GameCanvas.screenHeight - cameraY >> 1);
        drawFramedPanel(graphics, left, top, cameraX, cameraY, false, true);
        graphics.setColor(0);
        short lineCount = visibleLineCount;
        for (short line = 0; line < lineCount; ++line) {
            // Needs firstLine + visibleLineCount <= pageLines.length, or the index runs past the
            // array.
            graphics.drawString(pageLines[firstLine + line], left + 12, top + 12 + line * GameCanvas.fontHeight, 0);
        }
    }

    private void drawOptionsScreen(Graphics graphics) {
        short left = (short) (GameCanvas.screenWidth - cameraX >> 1);
        short top = (short) (GameCanvas.screenHeight - cameraY - 20 >> 1);
        drawButtonRow(graphics);
        short boxX = (short) (GameCanvas.screenWidth - 164 >> 1);
        graphics.setColor(0x2C6B28);
        graphics.drawRect(boxX, top + ImageAssets.cardImage.getHeight() + 13, 164, 130);
        graphics.setColor(0x61A05D);
        graphics.drawRect(boxX + 1, top + ImageAssets.cardImage.getHeight() + 13 + 1, 162, 128);
        graphics.setColor(0x9AD996);
        graphics.fillRect(boxX + 2, top + ImageAssets.cardImage.getHeight() + 13 + 2, 161, 127);
        drawBarPanel(graphics, (short) ((short) (GameCanvas.screenWidth - ImageAssets.panelFrame.getWidth() >> 1) + 14),
                (short) (173 + (ImageAssets.cardImage.getHeight() << 1) + 20 + 58), (short) 184,
                (short) (GameCanvas.screenHeight - (173 + (ImageAssets.cardImage.getHeight() << 1) + 25) - 44));
        String title = null;
        short titleX = (short) (left + (cameraX - GameCanvas.font.stringWidth(title) >> 1));
        short titleY = (short) (top + 10);
        DrawUtil.drawLabel(graphics, title, titleX, titleY - 10, 0xFFFFFF, 8402486);
        short optionsY = (short) (titleY + (GameCanvas.fontHeight + (GameCanvas.fontHeight >> 1)));

        for (byte option = 0; option < ((Object[]) null).length; ++option) {
            if (option == selectedIndex) {
                graphics.setColor(0xFF0000);
            } else {
                graphics.setColor(0);
            }

            graphics.drawString((String) null, (short) (left + (cameraX - GameCanvas.font.stringWidth((String) null) >> 1)),
                    optionsY + option * (GameCanvas.fontHeight + 10), 0);
        }

        String description = null;
        short textY = (short) (GameCanvas.screenHeight - (ImageAssets.bottomBar.getHeight() >> 1) - ImageAssets.panelFrame.getHeight() - 2
                + ImageAssets.cardImage.getHeight() + 13 + ((ImageAssets.tileImage.getHeight() << 2) + 10) + (ImageAssets.cardImage.getHeight() << 1)
                + 23);
        short frameX = (short) (GameCanvas.screenWidth - ImageAssets.panelFrame.getWidth() >> 1);
        short barWidth = (short) (ImageAssets.panelFrame.getWidth() - 30);
        String[] lines = DrawUtil.wrapText(description, GameCanvas.font, barWidth - 10 - (ImageAssets.edgeLeft.getWidth() << 1), true);
        // Integer division makes this 2 for any line height above 4. With a line height of 12: (36
        // - 4) / 12 = 2.
        short visibleRows = (short) ((TextMetrics.lineHeight() * 3 - 4) / TextMetrics.lineHeight());
        drawScrollingText(graphics, lines, frameX + ImageAssets.edgeLeft.getWidth() + 20, textY - 20, barWidth - 8 - (ImageAssets.edgeLeft.getWidth() << 1),
                visibleRows * TextMetrics.lineHeight() + 12);
        drawBottomButtons(graphics);
        drawMessage(graphics);
    }

    private static void drawFramedPanel(Graphics graphics, short x, short y, short width, short height, boolean leftButton, boolean rightButton) {
        graphics.setColor(0xD9F2D6);
        graphics.fillRect(x + 5, y, width - 10, height);
        // Each flag adds a corner button with its icon strip: 0 on the left, 1 on the right.
        if (leftButton) {
            graphics.drawImage(ImageAssets.cornerImage, x + 9, y + height - ImageAssets.cornerImage.getHeight() - 3, 0);
            DrawUtil.drawSegmentOffset(graphics, ImageAssets.cornerIcon, x + 9 + (ImageAssets.cornerImage.getWidth() - ImageAssets.cornerIcon.getWidth() >> 1),
                    y + height - ImageAssets.cornerImage.getHeight() - 5
                    + (ImageAssets.cornerImage.getHeight() - (ImageAssets.cornerIcon.getHeight() >> 2) >> 1), ImageAssets.cornerIcon.getWidth(),
                    ImageAssets.cornerIcon.getHeight() >> 2, 0);
        }

        if (rightButton) {
            graphics.drawImage(ImageAssets.cornerImage, x + width - ImageAssets.cornerImage.getWidth() - 7,
                    y + height - ImageAssets.cornerImage.getHeight() - 3, 0);
            DrawUtil.drawSegmentOffset(graphics, ImageAssets.cornerIcon, x + width - ImageAssets.cornerImage.getWidth() - 2,
                    y + height - ImageAssets.cornerImage.getHeight() - 5
                    + (ImageAssets.cornerImage.getHeight() - (ImageAssets.cornerIcon.getHeight() >> 2) >> 1), ImageAssets.cornerIcon.getWidth(),
                    ImageAssets.cornerIcon.getHeight() >> 2, 1);
        }

        // Same tiling rule as drawBarPanel, but for the exact height with no 58-pixel extension.
        byte rows = (byte) ((height - (ImageAssets.edgeLeft.getHeight() << 1) + 2) / ImageAssets.edgeTile.getWidth());

        for (byte row = 0; row <= rows; ++row) {
            DrawUtil.drawRegion(graphics, ImageAssets.edgeTile, 0, 0, ImageAssets.edgeTile.getWidth(), ImageAssets.edgeTile.getHeight(), 4, x + 3,
                    y + ImageAssets.edgeLeft.getHeight() + row * ImageAssets.edgeTile.getWidth(), 0);
            DrawUtil.drawRegion(graphics, ImageAssets.edgeTile, 0, 0, ImageAssets.edgeTile.getWidth(), ImageAssets.edgeTile.getHeight(), 4, x + width - 5,
                    y + ImageAssets.edgeLeft.getHeight() + row * ImageAssets.edgeTile.getWidth(), 0);
        }

        byte columns = (byte) ((width - 10 - (ImageAssets.edgeLeft.getWidth() << 1)) / ImageAssets.edgeTile.getWidth() + 1);

        for (byte column = 0; column <= columns; ++column) {
            graphics.drawImage(ImageAssets.edgeTile, x + ImageAssets.edgeLeft.getWidth() + column * ImageAssets.edgeTile.getWidth(), y, 0);
            DrawUtil.drawRegion(graphics, ImageAssets.edgeTile, 0, 0, ImageAssets.edgeTile.getWidth(), ImageAssets.edgeTile.getHeight(), 3,
                    x + ImageAssets.edgeLeft.getWidth() + column * ImageAssets.edgeTile.getWidth(), y + height - 1, 0);
        }

        // Corners are drawn after the edge tiles so they sit on top of any tile overrun.
        graphics.drawImage(ImageAssets.edgeLeft, x, y, 0);
        DrawUtil.drawRegion(graphics, ImageAssets.edgeLeft, 0, 0, ImageAssets.edgeLeft.getWidth(), ImageAssets.edgeLeft.getHeight(), 2,
                width + x - ImageAssets.edgeLeft.getWidth() + 2, y, 0);
        DrawUtil.drawRegion(graphics, ImageAssets.edgeLeft, 0, 0, ImageAssets.edgeLeft.getWidth(), ImageAssets.edgeLeft.getHeight(), 1, x, y - 5 + height, 0);
        DrawUtil.drawRegion(graphics, ImageAssets.edgeLeft, 0, 0, ImageAssets.edgeLeft.getWidth(), ImageAssets.edgeLeft.getHeight(), 3,
                width + x - ImageAssets.edgeLeft.getWidth() + 2, y - 5 + height, 0);
    }

    private void startScroll(boolean enabled) {
        // Turning scrolling on always restarts the position and the wait.
        scrolling = true;
        resetScroll();
    }

    private void resetScroll() {
        scrollPos = 0;
        // Starting at 20 and dropping by 4 per frame, the text holds still for five frames before
        // it moves.
        scrollDelay = 20;
    }

    private void drawScrollingText(Graphics graphics, String[] lines, int x, int y, int width, int height) {
        // The clip keeps the scrolling lines inside the box. It is reset once drawing ends.
        graphics.setClip(x, y, width, height);
        graphics.setColor(0);
        int lineCount;
        // text taller than the clip area waits briefly, then scrolls up and restarts from below
        if ((lineCount = lines.length) * TextMetrics.lineHeight() > height && scrolling) {
            if (scrollDelay > 0) {
                scrollDelay = (byte) (scrollDelay - 4);
                if (scrollDelay <= 0) {
                    // The limit is fixed at the moment the wait ends, from the total height of the
                    // wrapped text.
                    scrollLimit = (short) (lineCount * TextMetrics.lineHeight());
                }

                drawTextLines(graphics, lines, x, y, 0, 20, true);
            } else {
                // Moves the text up 2 pixels per frame.
                scrollPos += 2;
                drawTextLines(graphics, lines, x, y - scrollPos, 0, 20, true);
                if (scrollPos > scrollLimit) {
                    // After the whole text has passed the top, the position jumps to -height so
                    // the text comes back in from the bottom of the clip. The cycle then repeats
                    // without a new wait.
                    scrollPos = (short) (0 - height);
                }
            }
        } else {
            drawTextLines(graphics, lines, x, y, 0, 20, true);
        }

        // Restores the full clip so drawing that follows this call is not cut off.
        DrawUtil.resetClip(graphics);
    }
}
