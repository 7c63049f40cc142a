package xj.fm.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import xj.fm.core.GameCanvas;
import xj.fm.item.Item;
import xj.fm.item.ItemCategory;
import xj.fm.item.ItemRegistry;
import app.save.DrawUtil;
import app.save.ImageAssets;
import app.save.MapData;
import xj.fm.role.PlayerRole;
import xj.fm.role.RoleData;

public final class GameScreen implements Screen {
    /**
     * A mode of -1 hides the dialog.
     */
    private static final byte DIALOG_HIDDEN = -1;
    private static final byte DIALOG_MESSAGE = 2;
    private static final byte SPECIAL_ITEM = 9;
    private static final byte PROF_TAB_IDX = 3;

    public static PlayerRole hero;
    public static Vector eventList = new Vector<>();
    public static Vector messageList = new Vector<>();
    public static String statusText = "";
    public static boolean menuOpen;
    public static boolean dialogOpen;
    public static boolean busy;
    public static short mapX;
    public static short mapY;
    public static RoleData[] roleData;
    public static Vector effectList = new Vector<>();

	private String title;

    private String[] labels;
    private short boxWidth;

    private short boxHeight;

    private byte mode;

    private byte quantity;
    private int amount;
    private Vector[] itemLists;
    private Item selectedItem;
    private int frame;
    private long lastTimeMillis;
    private static byte actionType;
    public static boolean active5;
    private byte scrollX;
    private byte cursor;

    /**
     * Action indices played one after another in the stat tab. cursor indexes this array and never
     * goes past its last entry.
     */
    private byte[] steps = { 0, 2, 3, 4, 5, 6, 7, 12 };
    private String[] statNames = { "气血值", "法力值", "攻击力", "防御力", "暴击率",
            "暴击加成" };
    private short animFrame2;
    private byte bobOffset;
    public static short marginX;
	public static boolean debug;
    public boolean active3;

	public static Vector activeSprites = new Vector<>();
	public static int counter;

    /**
     * Draws nothing while mode is DIALOG_HIDDEN. DIALOG_MESSAGE shows the wrapped title. Any other
     * mode shows the item quantity box with labels[0] above it and labels[1] with amount below it.
     */
    private void drawDialog(Graphics g) {// 绘制对话框
        if (this.mode == DIALOG_HIDDEN) {
            return;
        }
        // Centres the box. Example: a 240 px screen and a 200 px box give x = 20.
        short z = (short) ((GameCanvas.screenWidth - this.boxWidth) >> 1);
        short w = (short) ((GameCanvas.screenHeight - this.boxHeight) >> 1);
        drawFramedPanel(g, z, w, this.boxWidth, this.boxHeight, true, true);
        if (this.mode == DIALOG_MESSAGE) {
            // Text wraps inside the box minus a panel corner on each side.
            String[] split = DrawUtil.wrapText(this.title, GameCanvas.font,
                    (this.boxWidth - (ImageAssets.panelCorner.getWidth() << 1)), false);
            // Centres the text block vertically. Example: a 100 px box with 3 lines of 16 px
            // starts (100 - 48) >> 1 = 26 px down.
            short y = (short) (w + ((this.boxHeight - (split.length * GameCanvas.fontHeight)) >> 1));
            g.setColor(0);
            short len = (short) split.length;
            for (short i2 = 0; i2 < len; i2++) {
                // Anchor 17 is HCENTER | TOP, so each line is centred on the box's middle.
                g.drawString(split[i2], z + (this.boxWidth >> 1),
                        y + (i2 * GameCanvas.fontHeight), 17);
            }
            return;
        }
        short y2 = (short) (w + ImageAssets.panelCorner.getHeight());
        g.setColor(2651883);
        g.drawString(this.labels[0], z + (this.boxWidth >> 1), y2 - 5, 17);
        short i3 = (short) (y2 + (GameCanvas.fontHeight + 1));
        g.setColor(14283478);
        g.fillRect(z + 10, i3 - 3, this.boxWidth - 20, GameCanvas.fontHeight + 2);
        g.setColor(8402486);
        g.drawRect(z + 10, i3 - 3, this.boxWidth - 20, GameCanvas.fontHeight + 2);
        g.setColor(16777215);
        g.drawRect(z + 11, i3 - 2, this.boxWidth - 22, GameCanvas.fontHeight);
        String str = ItemRegistry.findItem(this.selectedItem.itemId).title;
        g.setColor(0);
        // Centres the item title inside the field that starts 10 px in and is 20 px narrower than
        // the box.
        g.drawString(str, z + 10+ ((this.boxWidth - 20) - GameCanvas.font.stringWidth(str) >> 1), i3 - 2, 20);
        short i4 = (short) (i3 + (GameCanvas.fontHeight + 4));
        // 上下箭头的跳动偏移
        byte i5 = (byte) (GameCanvas.frameCounter / 3 % 2);
        // Arrows are left out for item ids SPECIAL_ITEM, 10 and 13, but the count box and number
        // are still drawn. This test and the one before the down arrow must list the same ids.
        if (this.selectedItem != null && this.selectedItem.itemId != SPECIAL_ITEM && this.selectedItem.itemId != 10 && this.selectedItem.itemId != 13) {
            // The up arrow is raised by i5 and the down arrow lowered by it, so the pair moves 1
            // px apart and back every 3 frames.
            g.drawImage(ImageAssets.arrowUp, z + (this.boxWidth >> 1)
                    - (ImageAssets.arrowUp.getWidth() >> 1), i4 - 2 - i5, 20);
        }
        // The count box is one half image drawn twice, the second copy with transform 2 just to
        // its right. The full box is twice the half width, which is what this centering uses.
        short x = (short) (z + ((this.boxWidth - (ImageAssets.countBoxHalf
                .getWidth() << 1)) >> 1));
        short y3 = (short) (i4 + ImageAssets.arrowUp.getHeight() - 1);
        g.drawImage(ImageAssets.countBoxHalf, x, y3, 0);
        DrawUtil.drawRegion(g, ImageAssets.countBoxHalf, 0, 0, ImageAssets.countBoxHalf.getWidth(), ImageAssets.countBoxHalf
                .getHeight(), 2, x + ImageAssets.countBoxHalf.getWidth(), y3, 0);
        // 按数量的位数计算数字总宽度，用于居中
        int i6 = quantity < 10 ? 7 : quantity < 100 ? 14 : 21;
        // Each count digit is 7 px wide, the same width passed to drawDigits, so 1, 2 or 3 digits
        // take 7, 14 or 21 px. Quantity is a byte, so three digits cover its largest value, 127.
        // Example: a 30 px half box makes a 60 px box, and a quantity of 25 starts at (60 - 14) >>
        // 1 = 23.
        int width = ((ImageAssets.countBoxHalf.getWidth() << 1) - i6) >> 1;
        // 8 is the digit height passed to drawDigits, so the number is centred vertically in the
        // box.
        int height = (ImageAssets.countBoxHalf.getHeight() - 8) >> 1;
        DrawUtil.drawDigits(g, ImageAssets.countDigits, quantity, x
                + width, y3 + height, 7, 8);
        short height2 = (short) (y3 + ImageAssets.countBoxHalf.getHeight());
        if (this.selectedItem != null && this.selectedItem.itemId != SPECIAL_ITEM && this.selectedItem.itemId != 10
                && this.selectedItem.itemId != 13) {
            DrawUtil.drawRegion(g, ImageAssets.arrowUp, 0, 0, ImageAssets.arrowUp.getWidth(), ImageAssets.arrowUp
                    .getHeight(), 3,
                    z + (this.boxWidth >> 1)
                            - (ImageAssets.arrowUp.getWidth() >> 1),
                    height2 + 1 + i5, 0);
        }
        short y4 = (short) (height2 + (ImageAssets.arrowUp.getHeight() + 4));
        g.setColor(2651883);
        g.drawString(this.labels[1], z + ImageAssets.panelCorner.getWidth(), y4, 0);
        short x2 = (short) (z + ImageAssets.panelCorner.getWidth()
                + GameCanvas.font.stringWidth(this.labels[1]) + 2);
        // Digits start 2 px after labels[1] and are centred on the font's line height.
        DrawUtil.drawDigits(g, ImageAssets.amountDigits, this.amount, x2,
                y4 + ((GameCanvas.fontHeight - 8) >> 1), 7, 8);
    }

    // 背包选项：五个分页按钮、当前分页内容和底部软键
    private void drawTabs(Graphics g) {
        // centerX is the bag panel's left edge and bottomY its top. The tab row sits directly
        // above it, and the selected tab is actionType.
        short centerX = (short) ((GameCanvas.screenWidth - ImageAssets.bagPanel.getWidth()) >> 1);
        short bottomY = (short) (GameCanvas.screenHeight - (ImageAssets.softKeyButton.getHeight() >> 1)
                - ImageAssets.bagPanel.getHeight() - 2 + 58);
        // Five tabs centred as one row. The x formula here and in the icon call must stay the
        // same.
        for (byte i = 0; i < 5; i++) {
        	if (i == actionType) {
                g.drawImage(ImageAssets.tabButtonSelected,
                        ((GameCanvas.screenWidth - 5
                                * ImageAssets.tabButton.getWidth()) >> 1)
                                + i
                                * ImageAssets.tabButton.getWidth(), bottomY
                                - ImageAssets.tabButton.getHeight(), 0);
            } else {
                g.drawImage(ImageAssets.tabButton,
                        ((GameCanvas.screenWidth - 5
                                * ImageAssets.tabButton.getWidth()) >> 1)
                                + i
                                * ImageAssets.tabButton.getWidth(), bottomY
                                - ImageAssets.tabButton.getHeight(), 0);
            }
            int i2 = (GameCanvas.screenWidth - 5 * ImageAssets.tabButton
                    .getWidth()) >> 1;
            // tabIcons is a vertical strip of 9 equal frames. Tab i shows frame i, and frames 5
            // and 8 serve as soft-key icons below. Each icon's bottom sits on bottomY.
            DrawUtil.drawFrameSlice(g, ImageAssets.tabIcons, i2
                    + i
                    * ImageAssets.tabButton.getWidth()
                    + ((ImageAssets.tabButton.getWidth() - ImageAssets.tabIcons
                            .getWidth()) >> 1), bottomY - (ImageAssets.tabIcons
                    .getHeight() / 9), ImageAssets.tabIcons.getWidth(),
                    ImageAssets.tabIcons.getHeight() / 9,
                    i);
        }
        g.drawImage(ImageAssets.bagPanel, centerX, bottomY, 0);
        switch (actionType) {
            case 0:
                {
                    // The array is sized from statNames, and the six assignments below need
                    // exactly six names. Values are narrowed to short, so only values up to 32767
                    // show as they are.
                    short[] sArr = new short[this.statNames.length];
                    sArr[0] = (short) hero.hp;
                    sArr[1] = (short) hero.mp;
                    sArr[2] = (short) hero.attack;
                    sArr[3] = (short) hero.defense;
                    sArr[4] = (short) hero.critRate;
                    sArr[5] = (short) hero.critBonus;
                    g.setColor(13388619);
                    // All background bars are filled before any text, so no bar covers a label
                    // drawn earlier.
                    for (byte b = 0; b < this.statNames.length; b++) {
                        g.fillRect(centerX + 90, bottomY + 21 + b * 18, 113, 7);
                    }
                    for (byte b2 = 0; b2 < this.statNames.length; b2++) {
                        DrawUtil.drawText(g, this.statNames[b2], centerX + 90, bottomY + 16 + b2 * 18, 15794061, 0);
                        // The first four stats are plain numbers. The last two also get a percent
                        // sign.
                        if (b2 < 4) {
                            DrawUtil.drawNumber(g, ImageAssets.statDigits, sArr[b2], centerX + 90 + 65,
                                    bottomY + 18 + b2 * 18, ImageAssets.statDigits.getWidth() / 10,
                                    ImageAssets.statDigits.getHeight());
                        } else {
                            // 暴击类数值后面跟百分号
                            short drawNumber = DrawUtil.drawNumber(g, ImageAssets.statDigits, sArr[b2],
                                    centerX + 90 + 65, bottomY + 18 + b2 * 18,
                                    ImageAssets.statDigits.getWidth() / 10, ImageAssets.statDigits.getHeight());
                            // drawNumber's returned value is used as the width of the drawn
                            // number, so the sign lands right after the last digit.
                            g.drawImage(ImageAssets.percentSign, centerX + 90 + 65 + drawNumber,
                                    bottomY + 18 + b2 * 18, 0);
                        }
                    }
                    DrawUtil.drawMapFrame(g, hero.animation, centerX + 50, bottomY + 90, this.steps[this.cursor],
                            this.scrollX, false);
                    MapData mapData = hero.animation;
                    byte b3 = this.steps[this.cursor];
                    // 角色动作逐帧播放，一个动作播完换下一个
                    if (GameCanvas.frameCounter % 2 == 0) {
                        // scrollX is the cell within the current action. After the last cell it
                        // returns to 0 and cursor moves to the next entry of steps, wrapping to 0
                        // after the eighth. An action with zero or one cell moves on at every
                        // step.
                        if (this.scrollX < MapData.cellCount(mapData, b3) - 1) {
                            this.scrollX = (byte) (this.scrollX + 1);
                        } else {
                            this.scrollX = (byte) 0;
                            this.cursor = this.cursor < this.steps.length - 1 ? (byte) (this.cursor + 1) : (byte) 0;
                        }
                    }
                    if (GameCanvas.frameCounter % 3 == 0) {
                        // bobOffset only takes 0 and 1. The top-left corners add it and the
                        // bottom-right corners subtract it, so the four corners move together and
                        // apart by 1 px.
                        this.bobOffset = this.bobOffset > 0 ? (byte) 0 : (byte) (this.bobOffset + 1);
                    }
                    g.drawImage(ImageAssets.cornerOrnament, centerX + 10 + this.bobOffset,
                            bottomY + 20 + this.bobOffset, 0);
                    // The other three corners reuse the one corner image with transforms 3, 2 and
                    // 1 instead of separate images.
                    DrawUtil.drawRegion(g, ImageAssets.cornerOrnament, 0, 0, ImageAssets.cornerOrnament.getWidth(),
                            ImageAssets.cornerOrnament.getHeight(), 3, centerX + 70 - this.bobOffset,
                            bottomY + 90 - this.bobOffset, 0);
                    DrawUtil.drawRegion(g, ImageAssets.cornerOrnament, 0, 0, ImageAssets.cornerOrnament.getWidth(),
                            ImageAssets.cornerOrnament.getHeight(), 2, centerX + 70 - this.bobOffset,
                            bottomY + 20 + this.bobOffset, 0);
                    DrawUtil.drawRegion(g, ImageAssets.cornerOrnament, 0, 0, ImageAssets.cornerOrnament.getWidth(),
                            ImageAssets.cornerOrnament.getHeight(), 1, centerX + 10 + this.bobOffset,
                            bottomY + 90 - this.bobOffset, 0);
                    // Same value as centerX + 10, the left edge of the lower info box.
                    short i11 = (short) (((GameCanvas.screenWidth - ImageAssets.bagPanel.getWidth()) >> 1) + 10);
                    g.setColor(2911016);
                    g.drawRect(i11, bottomY + 140 - 5, ImageAssets.bagPanel.getWidth() - 20, 86);
                    g.setColor(6398045);
                    g.drawRect(i11 + 1, bottomY + 141 - 5, ImageAssets.bagPanel.getWidth() - 22, 84);
                    g.setColor(10148246);
                    g.fillRect(i11 + 2, bottomY + 142 - 5, ImageAssets.bagPanel.getWidth() - 23, 83);
                    g.setColor(6398045);
                    g.fillRect(i11 + ImageAssets.cornerOrnament.getWidth() + 50 + 2 - 5, bottomY + 144,
                            ImageAssets.bagPanel.getWidth() - 90, 79);
                    // A weaponId of -1 means nothing is equipped. The slot, its animation and the
                    // description are skipped, but the corner ornaments below are still drawn.
                    if (hero.weaponId != -1) {
                        g.drawImage(ImageAssets.slotImage, i11 + 6 + ((50 - ImageAssets.slotFrame.getWidth()) >> 1),
                                bottomY + 142 + 11 + 44 - 5, 0);
                        DrawUtil.drawMapFrame(g, ItemCategory.loadAnimation(1), i11 + 33,
                                bottomY + 142 + 21 + 44 - 5, ItemRegistry.findItem(hero.weaponId).quality,
                                this.animFrame2, false);
                        advanceAnimation(2, ItemCategory.loadAnimation(1),
                                (short) (ItemRegistry.findItem(hero.weaponId).itemId - 100));
                        // 已装备物品的说明文字
                        Item findItem2 = ItemRegistry.findItem(ItemRegistry.findItem(hero.weaponId).itemId);
                        // Each entry ends with '&', and '#' surrounds the title and closes the
                        // whole text. The text goes to wrapText with its last flag true, unlike
                        // the plain dialog text.
                        StringBuffer stringBuffer2 = new StringBuffer("#")
                        .append(findItem2.title).append("#&");
                        String str3 = new StringBuffer().append(
                                stringBuffer2.toString()).append("来历：").append(findItem2.detail)
                                .append("&").toString();
                    	// bonuses needs at least nine entries. Zero entries are left out of the
                    	// text, and entry 8 adds a fixed line without its value.
                    	if(findItem2.bonuses[0]!=0){
                    		str3 = new StringBuffer().append(
                    				str3).append("气血：").append(findItem2.bonuses[0])
                            			.append("&").toString();
                    	}
                    	if(findItem2.bonuses[1]!=0){
                    		str3 = new StringBuffer().append(
                    				str3).append("法力：").append(findItem2.bonuses[1])
                    					.append("&").toString();
                    	}
                    	if(findItem2.bonuses[2]!=0){
                    		str3 = new StringBuffer().append(
                    				str3).append("攻击力：").append(findItem2.bonuses[2])
                    					.append("&").toString();
                    	}
                    	if(findItem2.bonuses[3]!=0){
                    		str3 = new StringBuffer().append(
                    				str3).append("防御力：").append(findItem2.bonuses[3])
                    					.append("&").toString();
                    	}
                    	if(findItem2.bonuses[4]!=0){
                    		str3 = new StringBuffer().append(
                    				str3).append("暴击率：").append(findItem2.bonuses[4])
                    					.append("&").toString();
                    	}
                    	if(findItem2.bonuses[5]!=0){
                    		str3 = new StringBuffer().append(
                    				str3).append("暴击伤害：").append(findItem2.bonuses[5])
                    					.append("&").toString();
                    	}
                    	if(findItem2.bonuses[6]!=0){
                    		str3 = new StringBuffer().append(
                    				str3).append("吸魂：").append(findItem2.bonuses[6])
                    					.append("&").toString();
                    	}
                    	if(findItem2.bonuses[7]!=0){
                    		str3 = new StringBuffer().append(
                    				str3).append("仙币掉落：").append(findItem2.bonuses[7])
                    					.append("&").toString();
                    	}
                    	if(findItem2.bonuses[8]!=0){
                    		str3 = new StringBuffer().append(
                    				str3).append("效果：冰封").append("&").toString();
                    	}
                        str3 = new StringBuffer().append(str3).append("#").toString();
                        // Wrap width and scroll width must match: panel width minus 70 minus both
                        // panel corners.
                        String[] split2 = DrawUtil
                                .wrapText(
                                        str3,
                                        GameCanvas.font,
                                        (ImageAssets.bagPanel
                                                .getWidth() - 70)
                                                - (ImageAssets.panelCorner
                                                        .getWidth() << 1),
                                        true);
                        drawScrollingText(g, split2, i11 + ImageAssets.cornerOrnament.getWidth() + 60,
                                bottomY + 152 - 5, (ImageAssets.bagPanel
                                .getWidth() - 70)
                                - (ImageAssets.panelCorner.getWidth() << 1), 65);
                    }
                    g.drawImage(ImageAssets.cornerOrnament, i11 + 4, bottomY + 144 - 5, 0);
                    DrawUtil.drawRegion(g, ImageAssets.cornerOrnament, 0, 0,
                            ImageAssets.cornerOrnament.getWidth(), ImageAssets.cornerOrnament
                                    .getHeight(), 3,
                            i11 + 50, bottomY + 208 - 5, 0);
                    DrawUtil.drawRegion(g, ImageAssets.cornerOrnament, 0, 0,
                            ImageAssets.cornerOrnament.getWidth(), ImageAssets.cornerOrnament
                                    .getHeight(), 2,
                            i11 + 50, bottomY + 144 - 5, 0);
                    DrawUtil.drawRegion(g, ImageAssets.cornerOrnament, 0, 0,
                            ImageAssets.cornerOrnament.getWidth(), ImageAssets.cornerOrnament
                                    .getHeight(), 1,
                            i11 + 4, bottomY + 208 - 5, 0);
                    break;
                }
            case 1:
                drawSoulPanel(g);
                break;
            case 2:
            	drawGemInlay(g);
            	break;
            case 3:
                drawProficiency(g);
                break;
            case 4:
            	drawEquipList(g);
            	break;
            default:
                break;
        }
        short bottomY2 = (short) (GameCanvas.screenHeight - ImageAssets.softKeyButton.getHeight() - 10);
        // The proficiency tab has no left soft key. The second switch below also draws no left
        // label for it.
        if (actionType != PROF_TAB_IDX) {
            g.drawImage(ImageAssets.softKeyButton, 5, bottomY2 + 5, 0);
        }
        g.drawImage(ImageAssets.softKeyButton, GameCanvas.screenWidth - ImageAssets.softKeyButton.getWidth() - 5,
                bottomY2 + 5, 0);

        // Tabs 0 and 1 label the left key with a tabIcons frame, and tabs 2 and 4 with frame 0 of
        // softKeyLabels, a strip of 4 frames. The right key always shows softKeyLabels frame 1.
        switch (actionType) {
            case 0:
                DrawUtil.drawFrameSlice(g, ImageAssets.tabIcons, 5 + ((ImageAssets.softKeyButton
                        .getWidth() - ImageAssets.tabIcons.getWidth())
                        >> 1), (bottomY2 + 5)
                        + ((ImageAssets.softKeyButton.getHeight() - (ImageAssets.tabIcons
                                .getHeight() / 9)
                                )
                                >> 1) + 3,
                		ImageAssets.tabIcons.getWidth(),
                        ImageAssets.tabIcons.getHeight() / 9,
                        8);
                break;
            case 1:
                DrawUtil.drawFrameSlice(g, ImageAssets.tabIcons, 5 + ((ImageAssets.softKeyButton
                        .getWidth() - ImageAssets.tabIcons.getWidth())
                        >> 1), (bottomY2 + 5)
                        + ((ImageAssets.softKeyButton.getHeight() - (ImageAssets.tabIcons
                                .getHeight() / 9)
                                )
                                >> 1) + 3,
                		ImageAssets.tabIcons.getWidth(),
                        ImageAssets.tabIcons.getHeight() / 9,
                        5);
                break;
            case 2:
                DrawUtil.drawFrameSlice(g, ImageAssets.softKeyLabels, 5 + ((ImageAssets.softKeyButton.getWidth() - ImageAssets.softKeyLabels
                        .getWidth())
                        >>1), (bottomY2 + 5)
                        + ((ImageAssets.softKeyButton.getHeight() - (ImageAssets.softKeyLabels
                                .getHeight() >> 2))
                                >> 1)
                        +3, ImageAssets.softKeyLabels.getWidth(),
                        ImageAssets.softKeyLabels.getHeight() >> 2, 0);
                break;
            case 4:
                DrawUtil.drawFrameSlice(g, ImageAssets.softKeyLabels, 5 + ((ImageAssets.softKeyButton.getWidth() - ImageAssets.softKeyLabels
                        .getWidth())
                        >>1), (bottomY2 + 5)
                        + ((ImageAssets.softKeyButton.getHeight() - (ImageAssets.softKeyLabels
                                .getHeight() >> 2))
                                >> 1)
                                +3, ImageAssets.softKeyLabels.getWidth(),
                        ImageAssets.softKeyLabels.getHeight() >> 2, 0);
                break;
            default:
                break;
        }
        DrawUtil.drawFrameSlice(g, ImageAssets.softKeyLabels,
                GameCanvas.screenWidth - ImageAssets.softKeyButton.getWidth() - 5
                        + ((ImageAssets.softKeyButton.getWidth() - ImageAssets.softKeyLabels.getWidth()) >> 1),
                (bottomY2 + 5) + ((ImageAssets.softKeyButton.getHeight() - (ImageAssets.softKeyLabels.getHeight() >> 2)) >> 1) + 3,
                ImageAssets.softKeyLabels.getWidth(),
                ImageAssets.softKeyLabels.getHeight() >> 2, 1);
        // Drawn last so the message appears above the panel and soft keys.
        drawMessage(g);
    }
}
