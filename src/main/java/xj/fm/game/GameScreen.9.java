package xj.fm.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.config.GameConfig;
import xj.fm.engine.GameCanvas;
import app.game.enemy.Hero;
import app.game.enemy.Monster;
import xj.fm.event.Event;
import xj.fm.item.ImagePool;
import xj.fm.item.Item;
import xj.fm.item.ItemRegistry;
import app.save.DrawUtil;
import app.save.ImageAssets;
import xj.fm.ui.TextMetrics;

/**
 * Bag, gem-inlay, proficiency and equipment views. Most state is static, so every instance shares
 * the cursor, the page offset and the player.
 */
public final class GameScreen
        implements Screen {
    public static Hero player;
    public static Vector items = new Vector<>();
    public static Vector pending = new Vector<>();
    public static String statusText = "";
    public static boolean screenActive;
    public static boolean needsRedraw;
    public static boolean messageShown;
    public static short focus;
    public static short focusLimit;
    public static Monster[] monsters;
    public static Vector availableGems = new Vector<>();
    public static Vector choices;
    public static Vector options;
    public Event current;
    public static boolean overlayShown;
    private static GameConfig config;
    private String[] labels;
    private byte displayMode;
    private byte tabIndex;
    private byte subTabIndex;
    private static int itemIndex;
    private static int pageOffset;
    private static short visibleCount;
    private String[] actionMenu;
    private int actionIndex;
    public static boolean waiting;
    private static boolean inlayConfirmed;
    private boolean confirmPending;
    private byte menuState;
    private Item selectedGem;
    private boolean inlayOpen;
    private byte cursorRow;
    private byte cursorCol;
    private short selectedType;
    private short animFrame2;
    private byte bobOffset;
    public static short textScroll;
    public boolean finished;

    /**
     * Draws bag 0 with the detail text of the highlighted entry. While inlayOpen is set, it also
     * draws the inlay dialog and handles its keys. When bag 0 is not empty, itemIndex + pageOffset
     * must index an existing entry.
     */
    private void drawGemInlay(Graphics graphics) {
        // Subtraction binds tighter than the shift, so this centres a list four frames wide. With
        // a 240-pixel screen and 40-pixel frames: (240 - 160) >> 1 = 40.
        short listX = (short) (GameCanvas.screenWidth - (ImageAssets.frame.getWidth() << 2) >> 1);
        short listY = (short) (GameCanvas.screenHeight - (ImageAssets.titleBar.getHeight() >> 1) - ImageAssets.panel.getHeight() - 2
                + ImageAssets.divider.getHeight() + 13 + 58);
        short listWidth = (short) (ImageAssets.frame.getWidth() << 2);
        short listHeight = (short) ((ImageAssets.slot.getHeight() << 2) + 10);
        this.drawItemPanel(graphics, (short) (itemIndex + pageOffset), (short) player.bags[0].size());
        if (player.bags[0] != null && player.bags[0].size() >= 0) {
            this.drawItemList(graphics, player.bags[0], itemIndex, 5, pageOffset, listX, listY + 3, listWidth, listHeight,
                    ImagePool.get(0).getHeight());
            if (this.menuState == 1 && !this.inlayOpen) {
                // The action menu sits beside the highlighted row. Rows are 19 pixels apart, so
                // row 2 puts it at listY + 42.
                this.drawListBox(graphics, this.actionMenu, this.actionIndex, listX + (listWidth >> 1), listY + 4 + 19 * itemIndex);
            }
        }
        short textX = (short) (GameCanvas.screenWidth - ImageAssets.panel.getWidth() >> 1);
        short textY = (short) (listY + ((ImageAssets.slot.getHeight() << 2) + 10) + (ImageAssets.divider.getHeight() << 1) + 23);
        short textWidth = (short) (ImageAssets.panel.getWidth() - 30);
        ImageAssets.divider.getHeight();
        if (player.bags[0].size() > 0) {
            Item item = (Item) player.bags[0].elementAt(itemIndex + pageOffset);
            String[] lines = DrawUtil.wrapText(ItemRegistry.findItem(item.itemId).detail, GameCanvas.font,
                    textWidth - 10 - (ImageAssets.smallIcon.getWidth() << 1), true);
            // (3h - 4) / h is 2 for any line height of 4 or more. With h = 16 it is 44 / 16 = 2.
            short visibleLines = (short) ((TextMetrics.lineHeight() * 3 - 4) / TextMetrics.lineHeight());
            this.drawScrollingText(graphics, lines, textX + ImageAssets.smallIcon.getWidth() + 19, textY - 20,
                    textWidth - 7 - (ImageAssets.smallIcon.getWidth() << 1), visibleLines * TextMetrics.lineHeight() + 12);
            // selectedType follows the highlight only while the dialog is closed. Once the dialog
            // opens, the rarity and slot row stay fixed even if the highlighted entry changes.
            if (!this.inlayOpen) {
                this.selectedType = (short) item.itemId;
            } else {
                short boxWidth = (short) (ImageAssets.panel.getWidth() - 40);
                short boxHeight = (short) (ImageAssets.panel.getHeight() - 100);
                this.drawFramedPanel(graphics, (short) (GameCanvas.screenWidth - boxWidth >> 1),
                        (short) (GameCanvas.screenHeight - boxHeight >> 1), boxWidth, boxHeight, true, true);
                graphics.drawImage(ImageAssets.dialogBg,
                        (GameCanvas.screenWidth - boxWidth >> 1) + (boxWidth - ImageAssets.gemNormal.getWidth() >> 1) - 3,
                        (GameCanvas.screenHeight - boxHeight >> 1) + (boxHeight - ImageAssets.gemNormal.getHeight() >> 1) + 20, 0);
                short rarity;
                // Rarity picks the row of config.slotTable used by the whole dialog. Only rarities
                // 0 and 1 draw a gem picture; other values still index the table below.
                switch (rarity = (short) ItemRegistry.findItem(this.selectedType).rarity) {
                    case 0:
                        graphics.drawImage(ImageAssets.gemNormal,
                                (GameCanvas.screenWidth - boxWidth >> 1) + (boxWidth - ImageAssets.gemNormal.getWidth() >> 1),
                                (GameCanvas.screenHeight - boxHeight >> 1) + (boxHeight - ImageAssets.gemNormal.getHeight() >> 1) - 10, 0);
                        break;
                    case 1:
                        graphics.drawImage(ImageAssets.gemRare,
                                (GameCanvas.screenWidth - boxWidth >> 1) + (boxWidth - ImageAssets.gemRare.getWidth() >> 1),
                                (GameCanvas.screenHeight - boxHeight >> 1) + (boxHeight - ImageAssets.gemRare.getHeight() >> 1) - 10, 0);
                        break;
                    default:
                        break;
                }
                // The first two prompts ask for confirmation. Which one appears depends on whether
                // the cursor slot is empty (-1) or already holds a gem. With a count of 0, neither
                // prompt appears. The third message is shown without confirmation.
                if (GameCanvas.isKeyPressed(49152, false)) {
                    GameCanvas.updateInput();
                    // Only gems (ids 7..15) matching the selected type can be set into a slot
                    if (item.itemId > 6 && item.itemId < 16 && this.selectedType == item.itemId) {
                        if (item.count > 0 && config.slotTable[rarity][this.cursorRow * 3 + this.cursorCol] == -1) {
                            this.showMessage("\u662f\u5426\u9576\u5d4c", true, true, (byte) 0);
                        } else if (item.count > 0 && config.slotTable[rarity][this.cursorRow * 3 + this.cursorCol] != -1) {
                            this.showMessage("\u662f\u5426\u66ff\u6362", true, true, (byte) 0);
                        }
                    } else {
                        this.showMessage("\u7f3a\u5c11\u5b9d\u77f3", false, false, (byte) 1);
                    }
                } else if (GameCanvas.isKeyPressed(65536, false)) {
                    this.clearActionMenu();
                    this.inlayOpen = false;
                    this.confirmPending = false;
                    this.cursorRow = 0;
                    this.cursorCol = 0;
                } else if (GameCanvas.isKeyPressed(1024, false)) {
                    // The cursor is kept inside the 2x3 grid: rows 0..1 and columns 0..2. The slot
                    // index cursorRow * 3 + cursorCol therefore stays within 0..5.
                    this.cursorRow = this.cursorRow > 0 ? (byte) (this.cursorRow - 1) : 0;
                } else if (GameCanvas.isKeyPressed(2048, false)) {
                    this.cursorRow = this.cursorRow <= 0 ? (byte) (this.cursorRow + 1) : 1;
                } else if (GameCanvas.isKeyPressed(4096, false)) {
                    this.cursorCol = this.cursorCol > 0 ? (byte) (this.cursorCol - 1) : 0;
                } else if (GameCanvas.isKeyPressed(8192, false)) {
                    this.cursorCol = this.cursorCol < 2 ? (byte) (this.cursorCol + 1) : 2;
                }
                // This flag is set outside this method. When it is set, the slot takes the item's
                // id and replaces any gem already there, then selectedGem is consumed. clampScroll
                // runs after consume because the bag can lose an entry. Clearing the flag last
                // makes the inlay apply once per confirmation.
                if (inlayConfirmed) {
                    config.slotTable[rarity][this.cursorRow * 3 + this.cursorCol] = (short) item.itemId;
                    Item.consume(player, this.selectedGem);
                    clampScroll(player.bags[0].size());
                    player.addSkill(config);
                    inlayConfirmed = false;
                }
                // 2x3 grid of gem slots for the selected rarity
                for (byte row = 0; row < 2; row++) {
                    for (byte col = 0; col < 3; col++) {
                        // Columns are boxWidth / 3 apart. Row 1 sits lower by the box height minus
                        // the slot height, the bottom bar height and 20.
                        graphics.drawImage(ImageAssets.slot, (GameCanvas.screenWidth - boxWidth >> 1) + 15 + col * (boxWidth / 3),
                                (GameCanvas.screenHeight - boxHeight >> 1) + 10
                                + row * (boxHeight - ImageAssets.slot.getHeight() - ImageAssets.bottomBar.getHeight() - 20), 0);
                        if (config.slotTable[rarity][row * 3 + col] != -1) {
                            // gemStrip holds 5 frames. Gem icon indices start at 9, so iconIndex
                            // 11 draws frame 2.
                            DrawUtil.drawRegion(graphics, ImageAssets.gemStrip, (GameCanvas.screenWidth - boxWidth >> 1) + 15 + col * (boxWidth / 3) + 5,
                                    (GameCanvas.screenHeight - boxHeight >> 1) + 10
                                    + row * (boxHeight - ImageAssets.slot.getHeight() - ImageAssets.bottomBar.getHeight() - 20) + 4,
                                    ImageAssets.gemStrip.getWidth() / 5, ImageAssets.gemStrip.getHeight(),
                                    ItemRegistry.findItem(config.slotTable[rarity][row * 3 + col]).iconIndex - 9);
                        }
                    }
                }
                // bobOffset becomes 1 on frames where frameCounter is a multiple of 4 and drops
                // back to 0 on the next frame. The cursor pieces below move apart by that amount.
                if (GameCanvas.frameCounter % 4 == 0) {
                    if (this.bobOffset <= 0) {
                        this.bobOffset++;
                    }
                } else {
                    this.bobOffset = 0;
                }
                graphics.drawImage(ImageAssets.cursor, (GameCanvas.screenWidth - boxWidth >> 1) + 15 + this.cursorCol * (boxWidth / 3) - this.bobOffset,
                        (GameCanvas.screenHeight - boxHeight >> 1) + 10
                        + this.cursorRow * (boxHeight - ImageAssets.slot.getHeight() - ImageAssets.bottomBar.getHeight() - 20), 0);
                // The second cursor piece sits at the slot's opposite corner and shifts the other
                // way from the first.
                DrawUtil.drawRegionAt(graphics, ImageAssets.cursor, 0, 0, ImageAssets.cursor.getWidth(), ImageAssets.cursor.getHeight(), 3,
                        (GameCanvas.screenWidth - boxWidth >> 1) + 15 + this.cursorCol * (boxWidth / 3)
                        + (ImageAssets.slot.getWidth() - ImageAssets.cursor.getWidth()) + this.bobOffset,
                        (GameCanvas.screenHeight - boxHeight >> 1) + 10
                        + this.cursorRow * (boxHeight - ImageAssets.slot.getHeight() - ImageAssets.bottomBar.getHeight() - 20)
                        + (ImageAssets.slot.getHeight() - ImageAssets.cursor.getHeight()), 0);
            }
        }
        drawMessage(graphics);
    }

    /**
     * Shows four skills, each on two text rows: name with level, then uses against the next
     * threshold. The description comes from skillInfos[itemIndex].
     */
    private void drawProficiency(Graphics graphics) {
        this.drawItemPanel(graphics, (short) 0, (short) 0);
        drawSideBars(graphics);
        short cx = (short) ((GameCanvas.screenWidth - (ImageAssets.frame.getWidth() << 2) >> 1) + 5);
        short cy = (short) (GameCanvas.screenHeight - (ImageAssets.titleBar.getHeight() >> 1) - ImageAssets.panel.getHeight()
                + ImageAssets.divider.getHeight() + 13 + 58);
        // Eight bars, one per text row. Rows are slot height / 2 + 1 apart, so two rows fill one
        // slot step.
        for (byte i = 0; i < 8; i++) {
            graphics.setColor(6398045);
            graphics.fillRect(cx + ImageAssets.slot.getWidth() + 5, cy + 7 + i * ((ImageAssets.slot.getHeight() >> 1) + 1),
                    (ImageAssets.frame.getWidth() << 2) - ImageAssets.slot.getWidth() - 15, 7);
        }
        for (byte i = 0; i < 4; i++) {
            // iconStrip holds 8 frames; skill i uses frame 2i (0, 2, 4, 6).
            DrawUtil.drawRegion(graphics, ImageAssets.iconStrip, cx + (ImageAssets.slot.getWidth() - (ImageAssets.iconStrip.getWidth() >> 3) >> 1),
                    cy + (ImageAssets.slot.getHeight() + 2) * i
                    + (ImageAssets.slot.getHeight() - ImageAssets.iconStrip.getHeight() >> 1), ImageAssets.iconStrip.getWidth() >> 3,
                    ImageAssets.iconStrip.getHeight(), i << 1);
            DrawUtil.drawString(graphics, player.skillNames[i], cx + ImageAssets.slot.getWidth() + 5,
                    cy - 1 + (i << 1) * ((ImageAssets.slot.getHeight() >> 1) + 1) + 3, 15794061, 0);
            DrawUtil.drawString(graphics, player.skillLevels[i] + "\u7ea7",
                    cx + ImageAssets.slot.getWidth() + 5 + 72, cy + (i << 1) * ((ImageAssets.slot.getHeight() >> 1) + 1) + 3,
                    15794061, 0);
            DrawUtil.drawString(graphics, "\u719f\u7ec3\u5ea6", cx + ImageAssets.slot.getWidth() + 5,
                    cy - 1 + ((i << 1) + 1) * ((ImageAssets.slot.getHeight() >> 1) + 1) + 3, 15794061, 0);
            short thresholdDisplay;
            switch (i) {
                case 0: {
                    // The multiplication happens before the shift, so each threshold starts at
                    // 2L². For level 3 the four thresholds are 23, 28, 27 and 30. Each result is
                    // cast to short.
                    thresholdDisplay = (short) ((player.skillLevels[0] * player.skillLevels[0] << 1) + 5);
                    DrawUtil.drawString(graphics, player.skillUses[0] + "/" + thresholdDisplay,
                            cx + ImageAssets.slot.getWidth() + 5 + 72,
                            cy + 1 * ((ImageAssets.slot.getHeight() >> 1) + 1) + 3, 15794061, 0);
                    break;
                }
                case 1: {
                    thresholdDisplay = (short) ((player.skillLevels[1] * player.skillLevels[1] << 1) + 10);
                    DrawUtil.drawString(graphics, player.skillUses[1] + "/" + thresholdDisplay,
                            cx + ImageAssets.slot.getWidth() + 5 + 72,
                            cy + 3 * ((ImageAssets.slot.getHeight() >> 1) + 1) + 3, 15794061, 0);
                    break;
                }
                case 2: {
                    thresholdDisplay = (short) ((player.skillLevels[2] * player.skillLevels[2] << 1) + player.skillLevels[2] * 3);
                    DrawUtil.drawString(graphics, player.skillUses[2] + "/" + thresholdDisplay,
                            cx + ImageAssets.slot.getWidth() + 5 + 72,
                            cy + 5 * ((ImageAssets.slot.getHeight() >> 1) + 1) + 3, 15794061, 0);
                    break;
                }
                default: {
                    thresholdDisplay = (short) ((player.skillLevels[3] * player.skillLevels[3] << 1) + (player.skillLevels[3] << 2));
                    DrawUtil.drawString(graphics, player.skillUses[3] + "/" + thresholdDisplay,
                            cx + ImageAssets.slot.getWidth() + 5 + 72,
                            cy + 7 * ((ImageAssets.slot.getHeight() >> 1) + 1) + 3, 15794061, 0);
                    break;
                }
            }
        }
        short bx = (short) (GameCanvas.screenWidth - ImageAssets.panel.getWidth() >> 1);
        short by = (short) (cy + (ImageAssets.slot.getHeight() << 2) + 10 + (ImageAssets.divider.getHeight() << 1) + 23);
        short px = (short) (ImageAssets.panel.getWidth() - 30);
        // Skills are indexed by itemIndex alone, without pageOffset, so itemIndex must stay within
        // 0..3 here.
        String[] lines = DrawUtil.wrapText(player.skillInfos[itemIndex], GameCanvas.font, px - 10 - (ImageAssets.smallIcon.getWidth() << 1), true);
        short visibleLines = (short) ((TextMetrics.lineHeight() * 3 - 4) / TextMetrics.lineHeight());
        this.drawScrollingText(graphics, lines, bx + ImageAssets.smallIcon.getWidth() + 19, by - 20,
                px - 7 - (ImageAssets.smallIcon.getWidth() << 1), visibleLines * TextMetrics.lineHeight() + 12);
        DrawUtil.drawSprite(graphics, ImageAssets.pointer, (GameCanvas.screenWidth - (ImageAssets.frame.getWidth() << 2) >> 1) - 4,
                GameCanvas.screenHeight - (ImageAssets.titleBar.getHeight() >> 1) - ImageAssets.panel.getHeight() + ImageAssets.divider.getHeight() + 38
                + 58 + (ImageAssets.slot.getHeight() + 2) * itemIndex, 0, this.animFrame2, false);
        // The pointer frame advances once per draw, after the pointer is drawn.
        this.advanceAnimation(2, ImageAssets.pointer, (short) 0);
    }

    /**
     * Draws bag 1 with up to four rows and the detail text of the highlighted entry. Each row is
     * marked by whether its id equals player.equippedId.
     */
    private void drawEquipList(Graphics graphics) {
        this.drawItemPanel(graphics, (short) (itemIndex + pageOffset), (short) player.bags[1].size());
        drawSideBars(graphics);
        short bx = (short) (GameCanvas.screenWidth - ImageAssets.panel.getWidth() >> 1);
        // The text origin is fixed near the top here, unlike the bag view, which measures from the
        // screen height.
        short by = (short) (20 + (ImageAssets.divider.getHeight() << 1) + 23);
        short px = (short) (ImageAssets.panel.getWidth() - 30);
        ImageAssets.divider.getHeight();
        if (player.bags[1].size() > 0) {
            Item item = (Item) player.bags[1].elementAt(itemIndex + pageOffset);
            String[] lines = DrawUtil.wrapText(ItemRegistry.findItem(item.itemId).detail, GameCanvas.font,
                    px - 10 - (ImageAssets.smallIcon.getWidth() << 1), true);
            short visibleLines = (short) ((TextMetrics.lineHeight() * 3 - 4) / TextMetrics.lineHeight());
            this.drawScrollingText(graphics, lines, bx + ImageAssets.smallIcon.getWidth() + 19,
                    by - 24 + (ImageAssets.slot.getHeight() << 2) + 8 + (ImageAssets.divider.getHeight() << 1) + 23 - 18,
                    px - 7 - (ImageAssets.smallIcon.getWidth() << 1), visibleLines * TextMetrics.lineHeight() + 12);
        }
        short bl = (short) ((GameCanvas.screenWidth - (ImageAssets.frame.getWidth() << 2) >> 1) + 5);
        short bt = (short) (GameCanvas.screenHeight - (ImageAssets.titleBar.getHeight() >> 1) - ImageAssets.panel.getHeight()
                + ImageAssets.divider.getHeight() + 13 + 58);
        for (byte i = 0; i < 4; i++) {
            graphics.setColor(6398045);
            graphics.fillRect(bl + ImageAssets.slot.getWidth() + 5,
                    bt + (ImageAssets.slot.getHeight() + 2) * i + ImageAssets.slot.getHeight() - 14,
                    (ImageAssets.frame.getWidth() << 2) - ImageAssets.slot.getWidth() - 15, 7);
        }
        if (player.bags[1].size() > 0) {
            Vector equipment = player.bags[1];
            int cursor = itemIndex;
            int offset = pageOffset;
            ImageAssets.frame.getWidth();
            ImageAssets.slot.getHeight();
            int iconHeight = ImageAssets.itemIcons.getHeight();
            int rowY = bt + 4;
            int rowX = bl - 10;
            rowX += 15;
            int size = equipment.size();
            // At most four rows are shown at once
            if (4 > size) {
                visibleCount = (short) size;
            } else {
                visibleCount = 4;
            }
            short count = visibleCount;
            for (int row = 0; row < count; row++) {
                // Rows are read at row + pageOffset, so pageOffset + visibleCount must not exceed
                // the bag size. visibleCount is static and is refreshed on every draw.
                Item entry = (Item) equipment.elementAt(row + offset);
                // itemIcons holds 9 frames, picked by the item's iconIndex.
                DrawUtil.drawRegion(graphics, ImageAssets.itemIcons, rowX, rowY + (iconHeight + 10) * row, ImageAssets.itemIcons.getWidth() / 9,
                        ImageAssets.itemIcons.getHeight(), ItemRegistry.findItem(entry.itemId).iconIndex);
                Item itemData = ItemRegistry.findItem(entry.itemId);
                DrawUtil.drawString(graphics, itemData.title, rowX + 35, rowY + 4 + (ImageAssets.slot.getHeight() + 2) * row + 3, 15794061, 0);
                // Only the entry whose id equals equippedId gets the first label. Duplicate ids
                // all get it.
                if (player.equippedId == itemData.itemId) {
                    DrawUtil.drawString(graphics, "(\u5df2\u88c5\u5907)", rowX + 49 + 48,
                            rowY + 4 + (ImageAssets.slot.getHeight() + 2) * row + 3, 15794061, 0);
                } else {
                    DrawUtil.drawString(graphics, "(\u672a\u88c5\u5907)", rowX + 49 + 48,
                            rowY + 4 + (ImageAssets.slot.getHeight() + 2) * row + 3, 15794061, 0);
                }
                // itemIndex is relative to the page. The pointer shows only when it falls on one
                // of the visible rows, and its animation advances only then.
                if (row == cursor) {
                    DrawUtil.drawSprite(graphics, ImageAssets.pointer, (GameCanvas.screenWidth - (ImageAssets.frame.getWidth() << 2) >> 1) - 4,
                            GameCanvas.screenHeight - (ImageAssets.titleBar.getHeight() >> 1) - ImageAssets.panel.getHeight()
                            + ImageAssets.divider.getHeight() + 38 + 58 + (ImageAssets.slot.getHeight() + 2) * cursor, 0, this.animFrame2, false);
                    this.advanceAnimation(2, ImageAssets.pointer, (short) 0);
                }
            }
        }
        // The action menu opens next to the highlighted row, 19 pixels per row below the list top.
        if (this.menuState == 1) {
            this.drawListBox(graphics, this.actionMenu, this.actionIndex, bl + (px >> 1), bt + 4 + 19 * itemIndex);
        }
    }
}
