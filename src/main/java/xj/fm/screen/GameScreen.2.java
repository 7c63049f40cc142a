package xj.fm.screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.game.enemy.Hero;
import app.game.enemy.Monster;
import app.config.GameConfig;
import xj.fm.engine.GameCanvas;
import app.save.DrawUtil;
import app.save.ImageAssets;
import xj.fm.item.ItemCategory;
import xj.fm.item.ItemRegistry;

/**
 * Screen whose shown routine draws the two-page slot panel and its level-up dialog. Most state is
 * static and shared by all instances.
 */
public final class GameScreen implements Screen {
    public static Hero player;
    private static Vector pendingItems = new Vector();
    public static Vector entries = new Vector();
    public static Vector items = new Vector();
    private static Vector pendingGroups = new Vector();
    public static Vector messages = new Vector();
    public static boolean dirty;
    public static boolean dirty2;
    public static boolean ready;
    public static short currentMapId2;
    public static short armorId;
    public static Monster[] effects2;
    public static Vector pending = new Vector();
    public static Vector availableGems;
    public static Vector choices;
    public static boolean cursorReady;
    private static GameConfig font;
    private short boxWidth;
    private byte animFrame;
    private short fadeR = 0;
    private short fadeG = 0;
    private static byte tabIndex;
    private static int itemIndex;
    private boolean confirmPending;
    private static boolean finished;
    private byte bobOffset;
    public static short marginX;

    /**
     * Draws page itemIndex, which is 0 or 1, and indexes slotTable, flags, prices and slotCounts.
     * When tabIndex is 1 it also reads keys and applies upgrades, so input runs once per drawn
     * frame.
     */
    private void drawSoulPanel(Graphics g) {
        short panelX = (short) ((GameCanvas.screenWidth - ImageAssets.panelFrame.getWidth()) >> 1);
        short panelY = (short) ((GameCanvas.screenHeight - (ImageAssets.panelHeader.getHeight() >> 1) - ImageAssets.panelFrame.getHeight() - 2) + 58);
        short cardX = (short) (12 + panelX);
        short cardY = (short) (panelY + ImageAssets.titleBar.getHeight() + 15);
        short cardW = (short) (3 * ImageAssets.slotCell.getWidth());
        short cardH = (short) (ImageAssets.bottomPanel.getHeight() + 70);

        g.setColor(2911016);
        g.drawRect(cardX, cardY, cardW, cardH);
        g.setColor(6398045);
        g.drawRect(cardX + 1, cardY + 1, cardW - 2, cardH - 2);
        g.setColor(10148246);
        g.fillRect(cardX + 2, cardY + 2, cardW - 2 - 1, cardH - 2 - 1);

        // toggle the bobbing offset between 0 and 1 every third frame
        if (GameCanvas.frameCounter % 3 == 0) {
            bobOffset = (byte) (bobOffset <= 0 ? bobOffset + 1 : 0);
        }

        g.drawImage(
                ImageAssets.portrait,
                cardX + 2 + ((cardW - 2 - ImageAssets.footerIcon.getWidth()) >> 1),
                panelY + ImageAssets.titleBar.getHeight() + 5 + 2 + ImageAssets.footerIcon.getHeight() + ((cardH - 2 - ImageAssets.footerIcon.getHeight()) >> 1),
                0
        );

        // Page 1 bobs the title bar above the card. Page 0 draws it with transform 1 below the
        // card, bobbing the other way.
        if (itemIndex == 1) {
            g.drawImage(
                    ImageAssets.titleBar,
                    cardX + 3 + ((cardW - ImageAssets.titleBar.getWidth()) >> 1),
                    panelY + 10 - bobOffset,
                    0
            );
            g.drawImage(
                    ImageAssets.bottomPanel,
                    cardX + 3 + 2 + ((cardW - 2 - ImageAssets.bottomPanel.getWidth()) >> 1),
                    cardY + 2 + ((cardH - 2 - ImageAssets.bottomPanel.getHeight()) >> 1),
                    0
            );
        } else {
            DrawUtil.drawImageRegion(
                    g,
                    ImageAssets.titleBar,
                    0,
                    0,
                    ImageAssets.titleBar.getWidth(),
                    ImageAssets.titleBar.getHeight(),
                    1,
                    cardX + 3 + ((cardW - ImageAssets.titleBar.getWidth()) >> 1),
                    cardY + cardH + 5 + bobOffset,
                    0
            );
            g.drawImage(
                    ImageAssets.footerIcon,
                    cardX + 3 + 2 + ((cardW - 2 - ImageAssets.footerIcon.getWidth()) >> 1),
                    cardY + 2 + ((cardH - 2 - ImageAssets.footerIcon.getHeight()) >> 1),
                    0
            );
        }

        // The slot grid has two rows of three. Slot row*3+col maps the top row to 0-2 and the
        // bottom to 3-5, and the bottom row sits flush with the card's lower edge.
        for (byte row = 0; row < 2; row++) {
            for (byte col = 0; col < 3; col++) {
                g.drawImage(
                        ImageAssets.slotCell,
                        cardX - 2 + 3 + (col * ImageAssets.slotCell.getWidth()),
                        cardY + row * (cardH - ImageAssets.slotCell.getHeight()),
                        0
                );

                // A value of -1 marks an empty slot, which gets only the cell background.
                if (font.slotTable[itemIndex][row * 3 + col] != -1) {
                    // The level bar is cut into five equal frames, and the frame index is quality
                    // minus 9.
                    DrawUtil.drawIconFrame(
                            g,
                            ImageAssets.levelBar,
                            (cardX - 2 + 3 + (col * ImageAssets.slotCell.getWidth())) + 3 + 2,
                            (cardY + row * (cardH - ImageAssets.slotCell.getHeight())) + 3 + 1,
                            ImageAssets.levelBar.getWidth() / 5,
                            ImageAssets.levelBar.getHeight(),
                            ItemRegistry.findItem(font.slotTable[itemIndex][row * 3 + col]).quality - 9
                    );
                }
            }
        }

        short statPanelX = (short) (cardX + cardW + 8);
        short statPanelY = (short) (cardY + 4);

        g.setColor(13388619);
        // There are four stripes, one under each text row at offsets 0, 26, 52 and 78.
        for (byte i = 0; i < 4; i++) {
            g.fillRect(statPanelX, statPanelY + 5 + (i * 26), 90, 7);
        }

        DrawUtil.drawText(g, "品质", statPanelX, statPanelY, 15794061, 0);
        if (itemIndex == 0) {
            DrawUtil.drawText(g, "攻击力", statPanelX, statPanelY + 26, 15794061, 0);
            DrawUtil.drawText(g, "暴击率", statPanelX, statPanelY + 52, 15794061, 0);
            DrawUtil.drawText(g, "暴击加成", statPanelX, statPanelY + 78, 15794061, 0);
            DrawUtil.drawText(g, (font.flags[0]) + " 级", statPanelX + 4 + 48, statPanelY + 1, 15794061, 0);
            DrawUtil.drawText(g, "" + font.maxAmount, statPanelX + 4 + 48, statPanelY + 26 + 1, 15794061, 0);
            DrawUtil.drawText(g, font.minAmount + "%", statPanelX + 4 + 48, statPanelY + 52 + 1, 15794061, 0);
            DrawUtil.drawText(g, "" + font.limitAmount, statPanelX + 4 + 48, statPanelY + 78 + 1, 15794061, 0);
        } else {
            DrawUtil.drawText(g, "防御力", statPanelX, statPanelY + 26, 15794061, 0);
            DrawUtil.drawText(g, "气血", statPanelX, statPanelY + 52, 15794061, 0);
            DrawUtil.drawText(g, "法力", statPanelX, statPanelY + 78, 15794061, 0);
            DrawUtil.drawText(g, (font.flags[1]) + " 级", statPanelX + 4 + 48, statPanelY - 2, 15794061, 0);
            DrawUtil.drawText(g, "" + font.stepAmount, statPanelX + 4 + 48, statPanelY + 26 - 2, 15794061, 0);
            DrawUtil.drawText(g, "" + font.startAmount, statPanelX + 4 + 48, statPanelY + 52 - 2, 15794061, 0);
            DrawUtil.drawText(g, "" + font.baseAmount, statPanelX + 4 + 48, statPanelY + 78 - 2, 15794061, 0);
        }

        short infoCardX = (short) (panelX + 12 + 3);
        short infoCardY = (short) (panelY + ImageAssets.titleBar.getHeight() + 8 + 108 + 25);
        short infoCardW = (short) (ImageAssets.panelFrame.getWidth() - 30);
        short infoCardH = (short) (GameCanvas.screenHeight - infoCardY - 50 + 58);
        drawBarPanel(g, infoCardX, infoCardY, infoCardW, infoCardH);

        // Each matching slot appends one "#...#&" segment. Page 0 lists ids 7 to 9 and 15, page 1
        // lists ids 10 to 14, and other ids add nothing. With no match the text stays empty.
        String detail = "";
        if (itemIndex == 0) {
            for (byte i = 0; i < font.slotTable[itemIndex].length; i++) {
                if (font.slotTable[itemIndex][i] == -1) continue;
                if (ItemRegistry.findItem(font.slotTable[itemIndex][i]).itemId > 6 && ItemRegistry.findItem(font.slotTable[itemIndex][i]).itemId < 10) {
                    detail = detail + "#"
                            + ItemRegistry.findItem(font.slotTable[itemIndex][i]).title
                            + "(" + ItemRegistry.findItem(font.slotTable[itemIndex][i]).kind + "级):加"
                            + ItemRegistry.findItem(font.slotTable[itemIndex][i]).power + "攻"
                            + "#&";
                } else if (ItemRegistry.findItem(font.slotTable[itemIndex][i]).itemId == 15) {
                    detail = detail + "#"
                            + ItemRegistry.findItem(font.slotTable[itemIndex][i]).title
                            + "(" + ItemRegistry.findItem(font.slotTable[itemIndex][i]).kind + "级):加"
                            + ItemRegistry.findItem(font.slotTable[itemIndex][i]).power + "%暴击"
                            + "#&";
                }
            }
        } else if (itemIndex == 1) {
            for (byte i = 0; i < font.slotTable[itemIndex].length; i++) {
                if (font.slotTable[itemIndex][i] == -1) continue;
                if (ItemRegistry.findItem(font.slotTable[itemIndex][i]).itemId > 9 && ItemRegistry.findItem(font.slotTable[itemIndex][i]).itemId < 13) {
                    detail = detail + "#"
                            + ItemRegistry.findItem(font.slotTable[itemIndex][i]).title
                            + "(" + ItemRegistry.findItem(font.slotTable[itemIndex][i]).kind + "级):加"
                            + ItemRegistry.findItem(font.slotTable[itemIndex][i]).power + "防"
                            + "#&";
                } else if (ItemRegistry.findItem(font.slotTable[itemIndex][i]).itemId == 13) {
                    detail = detail + "#"
                            + ItemRegistry.findItem(font.slotTable[itemIndex][i]).title
                            + "(" + ItemRegistry.findItem(font.slotTable[itemIndex][i]).kind + "级):加"
                            + ItemRegistry.findItem(font.slotTable[itemIndex][i]).power + "气血"
                            + "#&";
                } else if (ItemRegistry.findItem(font.slotTable[itemIndex][i]).itemId == 14) {
                    detail = detail + "#"
                            + ItemRegistry.findItem(font.slotTable[itemIndex][i]).title
                            + "(" + ItemRegistry.findItem(font.slotTable[itemIndex][i]).kind + "级):加"
                            + ItemRegistry.findItem(font.slotTable[itemIndex][i]).power + "法力"
                            + "#&";
                }
            }
        }

        // The wrap width leaves room for the corner icon on both sides of the info card.
        drawScrollingText(
                g,
                DrawUtil.wrapText(detail, GameCanvas.font, infoCardW - 10 - (ImageAssets.cornerIcon.getWidth() << 1), true),
                infoCardX + 4 + ImageAssets.cornerIcon.getWidth(),
                infoCardY + 2 + 5,
                infoCardW - 3 - 4 - (ImageAssets.cornerIcon.getWidth() << 1),
                infoCardH - 10 - 5
        );

        short headerY = (short) ((GameCanvas.screenHeight - (ImageAssets.panelHeader.getHeight() >> 1) - ImageAssets.panelFrame.getHeight()) + 18);
        short actionHeight = (short) (GameCanvas.screenHeight - headerY - 70);

        // Tab 2 shows the max-level notice once and falls back to tab 0.
        if (tabIndex == 2) {
            showMessage("已是最高等级", false, false, (byte) 1);
            tabIndex = 0;
            confirmPending = false;
        }

        // Tab 1 is the upgrade dialog. It handles the key first, then draws current against next
        // values and the soul progress bar.
        if (tabIndex == 1) {
            // Cost is level squared times 300 plus the last price paid, and line 265 stores it
            // back, so costs accumulate. From a price of 0, levels 1 to 5 cost 300, 1500, 4200,
            // 9000 and 16500.
            short nextCost = (short) (font.flags[itemIndex] * 300 * font.flags[itemIndex] + font.prices[itemIndex]);
            // Entry is gated by finished, which a successful upgrade sets, so after one upgrade
            // further presses in this dialog do nothing. The level must also be below 6, the cap
            // that line 261 enforces.
            if (GameCanvas.isKeyPressed(49152, false) && !finished && font.flags[itemIndex] < 6) {
                if (font.flags[itemIndex] >= 6) {
                    showMessage("已是最高等级", false, false, (byte) 1);
                } else if (font.slotCounts[itemIndex] >= nextCost) {
                    // raise the stats by the gains of the current level, then the level itself
                    GameConfig cfg = font;
                    byte idx = (byte) itemIndex;
                    byte oldLevel = font.flags[itemIndex];
                    boolean valid = true;
                    if (idx < 0 || idx > 1) {
                        valid = false;
                    }

                    if (valid) {
                        switch (idx) {
                            case 0:
                                // Gains use the level before the increment below. At level 2
                                // attack gains 160, crit rate gains 2 and crit bonus gains 10. The
                                // preview at line 314 uses the same formulas and must be changed
                                // with these.
                                cfg.maxAmount += oldLevel * oldLevel * 40;
                                cfg.minAmount += oldLevel;
                                cfg.limitAmount += oldLevel * 5;
                                break;
                            case 1:
                                // At level 2 the three stats gain 140, 48 and 24. The preview at
                                // line 328 mirrors these three formulas.
                                cfg.startAmount += oldLevel * oldLevel * 35;
                                cfg.baseAmount += oldLevel * oldLevel * 12;
                                cfg.stepAmount += oldLevel * oldLevel * 6;
                                break;
                        }
                    }

                    GameConfig flagCfg = font;
                    byte flagIdx = (byte) itemIndex;
                    valid = true;
                    if (flagIdx < 0 || flagIdx > 1) {
                        valid = false;
                    }

                    // The level is capped at 6. An index other than 0 or 1 changes neither stats
                    // nor level.
                    if (valid && flagCfg.flags[flagIdx] < 6) {
                        flagCfg.flags[flagIdx]++;
                    }

                    // The price is stored only after the stats and level change, and addSkill runs
                    // after all of them so it sees the new values.
                    font.prices[itemIndex] = nextCost;
                    font.slotCounts[itemIndex] -= nextCost;
                    finished = true;
                    player.addSkill(font);
                    showMessage("嵌魂成功，品质提升", false, false, (byte) 1);
                } else if (player.attr2 > 0) {
                    // move souls from the player into the slot, at most ten per level
                    if (player.attr2 >= 10 * font.flags[itemIndex]) {
                        font.slotCounts[itemIndex] += 10 * font.flags[itemIndex];
                        player.attr2 -= 10 * font.flags[itemIndex];
                    } else {
                        font.slotCounts[itemIndex] += player.attr2;
                        player.attr2 = 0;
                    }
                } else {
                    showMessage("魔魂不足", false, false, (byte) 1);
                }
            } else if (GameCanvas.isKeyHeld(65536, false)) {
                tabIndex = 0;
                confirmPending = false;
            }

            drawFramedPanel(
                    g,
                    infoCardX,
                    (short) (headerY + 20),
                    infoCardW,
                    actionHeight,
                    true,
                    true
            );

            g.setColor(6398045);
            for (byte i = 0; i < 4; i++) {
                g.fillRect(infoCardX + 15, headerY + 20 + 28 + i * 30, infoCardW - 30, 7);
            }

            for (byte i = 0; i < 3; i++) {
                DrawUtil.drawText(g, "→", infoCardX + 17 + 8 + 84, headerY + 20 + 23 + i * 30, 16711680, 0);
            }

            if (itemIndex == 0) {
                DrawUtil.drawText(g, "攻击力", infoCardX + 15, headerY + 20 + 23, 15794061, 0);
                DrawUtil.drawText(g, "暴击率", infoCardX + 15, headerY + 20 + 30 + 23, 15794061, 0);
                DrawUtil.drawText(g, "暴击加成", infoCardX + 15, headerY + 20 + 60 + 23, 15794061, 0);
                DrawUtil.drawText(g, "" + font.maxAmount, infoCardX + 20 + 6 + 36, headerY + 20 + 23, 15794061, 0);
                DrawUtil.drawText(g, font.minAmount + "%", infoCardX + 20 + 6 + 36, headerY + 20 + 30 + 23, 15794061, 0);
                DrawUtil.drawText(g, "" + font.limitAmount, infoCardX + 20 + 6 + 36, headerY + 20 + 60 + 23, 15794061, 0);

                // These preview values use the current level, so they show what the stats become
                // after the next upgrade.
                short nextMax = (short) (font.maxAmount + 40 * font.flags[itemIndex] * font.flags[itemIndex]);
                short nextMin = (short) (font.minAmount + font.flags[itemIndex]);
                short nextLimit = (short) (font.limitAmount + 5 * font.flags[itemIndex]);
                DrawUtil.drawText(g, "" + nextMax, infoCardX + 20 + 28 + 72, headerY + 20 + 23, 15794061, 0);
                DrawUtil.drawText(g, nextMin + "%", infoCardX + 20 + 28 + 72, headerY + 20 + 30 + 23, 15794061, 0);
                DrawUtil.drawText(g, "" + nextLimit, infoCardX + 20 + 28 + 72, headerY + 20 + 60 + 23, 15794061, 0);
            } else {
                DrawUtil.drawText(g, "防御力", infoCardX + 15, headerY + 20 + 23, 15794061, 0);
                DrawUtil.drawText(g, "气血", infoCardX + 15, headerY + 20 + 30 + 23, 15794061, 0);
                DrawUtil.drawText(g, "法力", infoCardX + 15, headerY + 20 + 60 + 23, 15794061, 0);
                // The rows show stepAmount, startAmount and baseAmount in that order, which
                // differs from the order they are raised in.
                DrawUtil.drawText(g, "" + font.stepAmount, infoCardX + 20 + 6 + 36, headerY + 20 + 23, 15794061, 0);
                DrawUtil.drawText(g, "" + font.startAmount, infoCardX + 20 + 6 + 36, headerY + 20 + 30 + 23, 15794061, 0);
                DrawUtil.drawText(g, "" + font.baseAmount, infoCardX + 20 + 6 + 36, headerY + 20 + 60 + 23, 15794061, 0);

                short nextStart = (short) (font.startAmount + 35 * font.flags[itemIndex] * font.flags[itemIndex]);
                short nextBase = (short) (font.baseAmount + 12 * font.flags[itemIndex] * font.flags[itemIndex]);
                short nextStep = (short) (font.stepAmount + 6 * font.flags[itemIndex] * font.flags[itemIndex]);
                DrawUtil.drawText(g, "" + nextStep, infoCardX + 20 + 28 + 72, headerY + 20 + 23, 15794061, 0);
                DrawUtil.drawText(g, "" + nextStart, infoCardX + 20 + 28 + 72, headerY + 20 + 30 + 23, 15794061, 0);
                DrawUtil.drawText(g, "" + nextBase, infoCardX + 20 + 28 + 72, headerY + 20 + 60 + 23, 15794061, 0);
            }

            DrawUtil.drawIconFrame(
                    g,
                    ItemCategory.loadIcon(0),
                    infoCardX + 15 + 13,
                    headerY + 32 + 90,
                    (ItemCategory.loadIcon(0).getWidth() / 14),
                    ItemCategory.loadIcon(0).getHeight(),
                    0
            );

            DrawUtil.drawText(g, "" + player.attr2, infoCardX + 15 + 6 + 36, headerY + 43 + 90, 15794061, 0);
            g.drawImage(ImageAssets.orbIcon, infoCardX + 20, headerY + 32 + 90 + 40, 0);

            short barWidth = (short) ImageAssets.barFill.getWidth();
            // This is computed in int before the short cast. For example, 750 of a 1500 cost on a
            // 120-pixel bar gives 60 pixels. Only the top half of the bar image is drawn.
            short filledWidth = (short) ((font.slotCounts[itemIndex] * barWidth) / nextCost);
            DrawUtil.drawClippedImage(
                    g,
                    ImageAssets.barFill,
                    infoCardX + 22,
                    headerY + 32 + 90 + 42,
                    filledWidth,
                    (ImageAssets.barFill.getHeight() >> 1),
                    0
            );

            // The cost is right-aligned to the bar's end. The digit sheet holds 11 equal glyphs,
            // so 4 digits of width 8 start 32 pixels left of that edge.
            short costDigits = (short) DrawUtil.digitCount(nextCost);
            short digitWidth = (short) (ImageAssets.digitSheet.getWidth() / 11);
            short costWidth = DrawUtil.drawNumber(
                    g,
                    ImageAssets.digitGlyphs,
                    nextCost,
                    infoCardX + 20 + barWidth - costDigits * digitWidth,
                    headerY + 32 + 90 + 41,
                    ImageAssets.digitSheet.getWidth() / 11,
                    ImageAssets.digitSheet.getHeight()
            );
            // The eleventh glyph, frame 10, sits 4 pixels left of the cost. The current count is
            // placed left of it, leaving room for its digits plus one glyph.
            DrawUtil.drawIconFrame(
                    g,
                    ImageAssets.digitGlyphs,
                    infoCardX + 20 + barWidth - costWidth - (ImageAssets.digitSheet.getWidth() / 11) - 4,
                    headerY + 32 + 90 + 41,
                    ImageAssets.digitSheet.getWidth() / 11,
                    ImageAssets.digitSheet.getHeight(),
                    10
            );

            short currentDigits = (short) DrawUtil.digitCount(font.slotCounts[itemIndex]);
            DrawUtil.drawNumber(
                    g,
                    ImageAssets.digitGlyphs,
                    font.slotCounts[itemIndex],
                    infoCardX + 20 + barWidth - costWidth - 8 - (currentDigits + 1) * (ImageAssets.digitSheet.getWidth() / 11),
                    headerY + 32 + 90 + 41,
                    ImageAssets.digitSheet.getWidth() / 11,
                    ImageAssets.digitSheet.getHeight()
            );

            GameCanvas.setSuppressInput(false);
            return;
        }

    }
}
