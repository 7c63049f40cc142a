package xj.fm.game;

import java.util.Vector;
import javax.microedition.lcdui.Image;

import app.config.GameConfig;
import xj.fm.control.KeyControl;
import xj.fm.event.Event;
import xj.fm.item.Item;
import xj.fm.item.ItemCategory;
import xj.fm.item.ItemRegistry;
import app.model.MapRenderer;
import app.model.SpriteSheetEntry;
import xj.fm.menu.MenuScreen;
import app.game.enemy.Enemy;
import app.game.enemy.Hero;
import app.game.enemy.Monster;
import app.game.enemy.RoleBase;
import xj.fm.skill.SkillEffect;
import xj.fm.sprite.PropTable;
import xj.fm.util.Billing;
import app.save.ImageAssets;
import app.save.MapData;
import app.save.SaveManager;

/**
 * 游戏主画面类，处理游戏状态、购买结果和资源释放。
 */
public final class GameScreen implements Screen {

	/**
	 * 单例实例引用
	 */
	public static GameScreen instance;

	private static MapRenderer board;

	/** 主角对象 */
	public static Hero player;

	public static RoleBase currentWorld;

	private static boolean paused;

	private static boolean active4;

	/** 当前游戏状态 */
	public static byte state;

	private static byte pendingAction;

    private static Vector pendingItems = new Vector();

    public static Vector entries = new Vector();

    public static Vector effects = new Vector();

    public static Vector items = new Vector();

    private static Vector queuedRecords = new Vector();

    /** 敌人实体列表 */
    public static Vector items2 = new Vector();

    public static Vector messages = new Vector();

	public static String message = "";

	public static boolean dirty2;

	public static boolean ready;

	public static short currentMapId2;

	public static short armorId;

	/** 怪物实体数组 */
	public static Monster[] monsters;

    public static Vector pending = new Vector();

	public static Vector availableGems;

	public static Vector choices;

	public Event current;

	private Vector activeList;

	private Vector currentList;

	private short moveOffset;

	private byte layoutMode = 3;

	private static GameConfig font;

	private String[] labels;

    private short boxWidth;

	private short boxHeight;

    private byte mode;

	private byte quantity;

	private int amount;

	private Item selectedItem;

	private int frame;

	private long lastTimeMillis;

	private RoleBase detailScreen;

	private short offset;

	private byte modeA;

	private byte lineCount;

	private String[] lines;

	private Image icon;

    private String[] dialogRows;

    private String[] dialogOptions;

	private int[] counts;

	private byte animFrame;

	private byte animStep;

    private Vector buffer;

    private String[] captions;

	public static short cameraY;

	private Image background;

	private String[] backLabels;

	public static short minPrice;

    public static short marginX;

	public static short marginY;

    public static short gridCols;

    public boolean active2;

    public static boolean debug;

    public boolean active3;

    public short[] coords;

	/** 购买获得的道具编号 */
    public static Vector activeSprites = new Vector();

	/** 通过购买累计增加的金钱 */
	public static int counter;

	/** 通过购买累计增加的经验 */
	public static int frameCount;

	private void closeBackground() {
		background = null;
		backLabels = null;
		KeyControl.setEnabled(true);
		resetInput();
		refreshScreen();
		// The pending action is reset to -1 only after input and screen have been restored.
		pendingAction = -1;
	}

	private static void enterSubScreen(boolean first, boolean second) {
		// The old state is left while state still holds its value, before switching to 20.
		leaveState(state);
		state = 20;
		MenuScreen.open(first, second);
	}

	public final void resumeEvent() {
		resetInput();
		showEvent(current);
		refreshScreen();
	}

	/**
	 * 按编号查找敌人，编号为负时返回 null
	 */
	public static Enemy findEnemy(int id) {
		// Negative ids never match; otherwise the first enemy with this id is returned.
		if (id < 0) {
			return null;
		}
		byte count = (byte) items2.size();
		for (byte index = 0; index < count; index++) {
			Enemy enemy;
			if ((enemy = (Enemy) items2.elementAt(index)).id == id) {
				return enemy;
			}
		}
		return null;
	}

	private static void clearItems() {
		// Only a non-empty list triggers cleanup; when it is empty the monster images are left as
		// they are.
		if (items2 != null && items2.size() > 0) {
			int size;
			if ((size = items2.size()) <= 0) {
				return;
			}
			for (int index = 0; index < size; index++) {
				Enemy enemy;
				(enemy = (Enemy) items2.elementAt(index)).dispose();
			}
			items2.removeAllElements();
			// The monster sheet and images are dropped with the enemies so collection can reclaim
			// them.
			ImageAssets.monsterSheet = null;
			for (byte index = 0; index < ImageAssets.monsterImages.length; index++) {
				ImageAssets.monsterImages[index] = null;
			}
			ImageAssets.monsterImages = null;
			System.gc();
			return;
		}
	}

	public final void closeOverlay() {
		// Returns at once when the overlay is not open, so a second call does nothing.
		if (!active2) {
			return;
		}
		active2 = false;
		// In view mode 2 the player's current action is kept; in any other mode it is reset to 0.
		if (MapRenderer.viewMode != 2) {
			player.setAction((byte) 0);
		}
		showEvent(current);
		refreshScreen();
	}

	public final void closeMenu() {
		KeyControl.setEnabled(true);
		active3 = false;
		showEvent(current);
		refreshScreen();
	}

	/**
	 * Clears the ids and totals gathered from purchases without touching the player's own values.
	 */
	public static void resetPurchases() {
		activeSprites.removeAllElements();
		counter = 0;
		frameCount = 0;
	}

	/**
	 * 处理购买结果，成功时发放内容并自动保存，失败时提示重新发送
	 */
	private static boolean applyPurchase(byte type, int code) {
		// Cases 0 and 1 grant and save only when the flag is still unset, so a repeated
		// confirmation for an owned unlock reports failure and saves nothing.
		boolean success = false;
		switch (type) {
			case 0:
				if (Billing.confirmActivation(code) && !player.activated) {
					success = true;
					player.activated = true;
					SaveManager.save(player);
					showTip("\u8d2d\u4e70\u6210\u529f\u3002\u5df2\u81ea\u52a8\u4fdd\u5b58", false, false, (byte) 1);
				}
				// The shop is refreshed after cases 0 to 3 whether or not the purchase was
				// confirmed; cases 4 and 5 never refresh it.
				refreshShop();
				break;
			case 1:
				if (Billing.confirmUnlock(code) && !player.unlocked) {
					success = true;
					player.unlocked = true;
					SaveManager.save(player);
					showTip("\u8d2d\u4e70\u6210\u529f\u3002\u5df2\u81ea\u52a8\u4fdd\u5b58", false, false, (byte) 1);
				}
				refreshShop();
				break;
			case 2:
				if (Billing.confirmExpPack(code)) {
					success = true;
					// Each confirmed pack adds 20000 both to the player and to the running tally,
					// so two packs leave frameCount at 40000.
					frameCount += 20000;
					player.exp += 20000;
					SaveManager.save(player);
					showTip("\u8d2d\u4e70\u6210\u529f\u3002\u5df2\u81ea\u52a8\u4fdd\u5b58", false, false, (byte) 1);
				}
				refreshShop();
				break;
			case 3:
				if (Billing.confirmMoneyPack(code)) {
					success = true;
					counter += 20000;
					player.money += 20000;
					SaveManager.save(player);
					showTip("\u8d2d\u4e70\u6210\u529f\u3002\u5df2\u81ea\u52a8\u4fdd\u5b58", false, false, (byte) 1);
				}
				refreshShop();
				break;
			case 4:
				if (Billing.confirmPurchase(code)) {
					success = true;
				}
				break;
			case 5:
				// 复活：给予一件道具，回满状态，再给予两件道具
				if (Billing.confirmRevive(code)) {
					success = true;
					Item reward = new Item(6);
					player.addItem(reward);
					// Reward ids are stored as decimal strings; one revive records three entries,
					// one for item 6 and two for item 0.
					activeSprites.addElement(new StringBuffer().append("").append(reward.id).toString());
					player.restoreHp();
					player.restoreMp();
					for (byte index = 0; index < 2; index++) {
						Item extra = new Item(0);
						player.addItem(extra);
						activeSprites.addElement(new StringBuffer().append("").append(extra.id).toString());
					}
					SaveManager.save(player);
					showTip("\u4f7f\u7528\u4e5d\u8f6c\u8fd8\u9b42\u4e39\uff0c\u6ee1\u72b6\u6001\u590d\u6d3b\u3002", false,
							false, (byte) 1);
				}
				break;
			default:
				break;
		}
		// Any type outside 0 to 5 lands here as well and shows the failure tip.
		if (!success) {
			showTip("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002", false, false, (byte) 1);
		}
		return success;
	}

    /**
	 * 释放所有游戏资源
	 * 包括地图绘制器、游戏对象、图片资源和各类集合
	 * 调用System.gc()触发垃圾回收
	 */
	public final void release() {
		Hero hero;
		// The map is unloaded before the renderer reference is dropped; reversing these would
		// leave nothing to unload through.
		board.unloadMap();
        board = null;
		font = null;
		// The local reference keeps the hero reachable while its animations are released, even
		// though player is cleared further down.
		MapData.release((hero = player).shopAnim);
		hero.shopAnim = null;
		MapData.release(hero.guanAnim);
		hero.guanAnim = null;
		MapData.release(hero.longfengAnim);
		hero.longfengAnim = null;
		hero.bags = null;
		System.gc();
		player = null;
		ImageAssets.bgImage = null;
		ImageAssets.bgMidImage = null;
		ImageAssets.bgLowImage = null;
		ImageAssets.bgTopImage = null;
		ImageAssets.bgFarImage = null;
		ImageAssets.heroImages = null;
		ImageAssets.heroShadows = null;
		ImageAssets.shopImages = null;
		ImageAssets.shopIcons = null;
		ImageAssets.itemImages = null;
        MapData.release(ImageAssets.itemIcons);
        ImageAssets.itemIcons = null;
        MapData.release(ImageAssets.animImages);
        ImageAssets.animImages = null;
		ImageAssets.enemyImages = null;
		ImageAssets.enemyShadows = null;
		ImageAssets.bossImages = null;
		ImageAssets.bgLayers = null;
		ImageAssets.portraits = null;
		ImageAssets.uiImages = null;
		ImageAssets.hudImages = null;
		ImageAssets.effectImages = null;
		ImageAssets.skillImages = null;
		ImageAssets.fontImages = null;
		ImageAssets.barImages = null;
		ImageAssets.menuImages = null;
		ImageAssets.panelImages = null;
		ImageAssets.cursorImage = null;
		ImageAssets.dialogImages[0] = null;
		ImageAssets.dialogImages[1] = null;
		ImageAssets.mapImages = null;
		ImageAssets.tileImages = null;
        MapData.release(ImageAssets.spellImages);
        ImageAssets.spellImages = null;
        MapData.release(ImageAssets.doorImages);
        ImageAssets.doorImages = null;
        MapData.release(ImageAssets.gemImages);
        ImageAssets.gemImages = null;
        MapData.release(ImageAssets.helpImages);
        ImageAssets.helpImages = null;
        MapData.release(ImageAssets.aboutImages);
        ImageAssets.aboutImages = null;
        MapData.release(ImageAssets.soulImages);
        ImageAssets.soulImages = null;
        MapData.release(ImageAssets.proficiencyImages);
        ImageAssets.proficiencyImages = null;
        MapData.release(ImageAssets.guideImages);
        ImageAssets.guideImages = null;
        MapData.release(ImageAssets.eventImages);
        ImageAssets.eventImages = null;
        // Collection runs between stages so the large image sets can be reclaimed before the next
        // group is dropped.
        System.gc();
		ImageAssets.soundClips = null;
		ImageAssets.soundData = null;
		ImageAssets.animStates = null;
		ImageAssets.animSteps = null;
		ImageAssets.bufferData = null;
		ImageAssets.captionData = null;
		System.gc();
        ImageAssets.releaseAll();
		ItemRegistry.itemTable = null;
		// Array entries are cleared before the arrays themselves are set to null.
		for (int i = 0; i < ItemCategory.icons.length; i++) {
            ItemCategory.icons[i] = null;
		}
		for (int i = 0; i < ItemCategory.animations.length; i++) {
            MapData.release(ItemCategory.animations[i]);
            ItemCategory.animations[i] = null;
		}
        ItemCategory.animations = null;
        ItemCategory.icons = null;
        ItemRegistry.itemIntros = null;
		currentWorld = null;
		pendingItems.removeAllElements();
		entries.removeAllElements();
		RoleBase.unloadAll();
		effects.removeAllElements();
		clearPickups();
		clearItems();
		Enemy.resetStatics();
		messages.removeAllElements();
		message = "";
        Monster.releaseAnimations();
		monsters = null;
		pending.removeAllElements();
		SkillEffect.releaseAnimations();
		// The prop table keeps its entries; only their images are released and cleared.
		for (int j = PropTable.props.length, k = 0; k < j; k++) {
            MapData.release(PropTable.props[k].image);
            PropTable.props[k].image = null;
		}
		availableGems = null;
		choices = null;
		clearQueue();
		SpriteSheetEntry.releaseSheets();
		// Purchase tallies are reset the same way as in resetPurchases.
		activeSprites.removeAllElements();
		counter = 0;
		frameCount = 0;
		// Afterwards player, board and currentWorld are null, so anything that reads them needs a
		// fresh setup first.
		System.gc();
	}
}
