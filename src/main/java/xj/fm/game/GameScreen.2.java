package xj.fm.game;

import java.util.Vector;
import javax.microedition.lcdui.Image;

import xj.fm.item.Item;
import xj.fm.item.ItemCategory;
import xj.fm.item.ItemRegistry;
import xj.fm.item.Pickup;
import xj.fm.level.Level;
import xj.fm.level.LevelStage;
import xj.fm.map.GameMap;
import xj.fm.map.MapSprite;
import app.model.SpriteSheetEntry;
import app.game.enemy.Hero;
import app.game.enemy.Monster;
import app.game.enemy.MonsterType;
import app.game.enemy.RoleBase;
import xj.fm.savepoint.SavePoint;
import xj.fm.sprite.PropTable;
import app.save.DrawUtil;
import app.save.FrameRect;
import app.save.MapData;

public final class GameScreen implements Screen
{
	public static GameScreen instance;
	public static Hero player;
	public static RoleBase currentWorld;
	public static byte state;
	private static Vector pendingItems = new Vector();

	public static Vector entries = new Vector();

	private static Vector pickups = new Vector();
	public static Vector items2 = new Vector();

	public static Vector messages = new Vector();
	public static String message = "";

	public static boolean dirty;
	public static boolean dirty2;

	public static boolean ready;

	public static short currentMapId2;

	public static short armorId;
	public static Vector availableGems;
	public static Vector choices;

	/**
	 * These hold four message slots, and each slot's count sits at the same index in hintCounts.
	 */
	private String[] hintLines = {"", "", "", ""};
	private byte[] hintCounts = {0, 0, 0, 0};

	public static short cameraY;
	public static String[] buttonLabels;
	public static boolean active5;

	public static Vector activeSprites = new Vector();

	public static void loadGameData()
	{
		showLoading(2, false);
		MapSprite.loadInstances();

		//地图动画
		showLoading(2, false);
		String aniText;
		if ((aniText = DrawUtil.loadText("/provide/mapspriteAni.txt")) != null && !aniText.equals(""))
		{
			final int aniCount = Integer.parseInt(DrawUtil.extractValue(aniText, "@count", "\r\n"));
			SpriteSheetEntry.entries = new SpriteSheetEntry[aniCount];
			int aniLineEnd = 0;

			for (int aniIndex = 0; aniIndex < aniCount; ++aniIndex)
			{
				final int aniLineStart = aniText.indexOf("@spriteAni", aniLineEnd);
				aniLineEnd = aniText.indexOf("\r\n", aniLineStart);
				// The + 1 drops the leading '@' from the stored line. The map and stage lines
				// below do the same.
				final String aniLine = aniText.substring(aniLineStart + 1, aniLineEnd);
				final String idText = DrawUtil.extractValue(aniLine, "@id", "|");
				int spriteId = -1;
				if (idText != null && !idText.equals("")) spriteId = Integer.parseInt(idText);

				final String aniPath = DrawUtil.extractValue(aniLine, "@aniPath", "|");
				SpriteSheetEntry.entries[aniIndex] = new SpriteSheetEntry();
				SpriteSheetEntry.entries[aniIndex].spriteId = spriteId;
				SpriteSheetEntry.entries[aniIndex].name = aniPath;
			}
		}

		showLoading(2, false);

		//加载物品数据
		showLoading(2, false);
		final String itemText = DrawUtil.loadText("/provide/item.txt");

		final int headerStart = itemText.indexOf("@count", 0);
		int typeLineEnd = itemText.indexOf("\r\n", headerStart);
		final String header = itemText.substring(headerStart, typeLineEnd);
		final String categoryCountText = DrawUtil.extractValue(header, "@count", "|");
		int categoryCount = 0;
		if (categoryCountText != null && !categoryCountText.equals("")) categoryCount = Integer.parseInt(categoryCountText);
		ItemRegistry.categories = new ItemCategory[categoryCount];

		final String iconCountText = DrawUtil.extractValue(header, "@countTypeItem", "|");
		int iconCount = 0;
		if (iconCountText != null && !iconCountText.equals("")) iconCount = Integer.parseInt(iconCountText);
		// The header counts only size these arrays. The loop below fills categories, but not icons
		// or animations.
		ItemCategory.icons = new Image[iconCount];

		// The key is matched exactly as written, so the data file must use this same spelling.
		final String equipCountText = DrawUtil.extractValue(header, "@countTypyEquip", "|");
		int equipCount = 0;
		if (equipCountText != null && !equipCountText.equals("")) equipCount = Integer.parseInt(equipCountText);
		ItemCategory.animations = new MapData[equipCount];

		for (int typeIndex = 0; typeIndex < categoryCount; ++typeIndex)
		{
			final int typeLineStart = itemText.indexOf("@itemType", typeLineEnd);
			typeLineEnd = itemText.indexOf("\r\n", typeLineStart);
			final String typeLine = itemText.substring(typeLineStart, typeLineEnd);

			final String typeText = DrawUtil.extractValue(typeLine, "@type", "|");
			int itemType = -1;
			if (typeText != null && !typeText.equals("")) itemType = Integer.parseInt(typeText);

			DrawUtil.extractValue(typeLine, "@name", "|");

			final String isEText = DrawUtil.extractValue(typeLine, "@isE", "|");
			boolean categoryVisible = false;
			// Only the exact text "true" makes a category visible. Anything else leaves it hidden.
			if (isEText != null && !isEText.equals("") && isEText.equals("true")) categoryVisible = true;

			final String itemCountText = DrawUtil.extractValue(typeLine, "@itemCount", "|");
			int itemCount = 0;
			if (itemCountText != null && !itemCountText.equals("")) itemCount = Integer.parseInt(itemCountText);

			final String itemPath = DrawUtil.extractValue(typeLine, "@itemPath", "|");
			ItemRegistry.categories[typeIndex] = new ItemCategory();
			ItemRegistry.categories[typeIndex].visible = categoryVisible;
			ItemRegistry.categories[typeIndex].name = itemPath;
			ItemRegistry.categories[typeIndex].items = new Item[itemCount];
			int itemLineEnd = typeLineEnd;

			for (int itemIndex = 0; itemIndex < itemCount; ++itemIndex)
			{
				// The trailing bar keeps this search from matching "@itemType" lines, which also
				// start with "@item".
				final int itemLineStart = itemText.indexOf("@item|", itemLineEnd);
				itemLineEnd = itemText.indexOf("\r\n", itemLineStart);
				final String itemLine = itemText.substring(itemLineStart, itemLineEnd);

				final String idText = DrawUtil.extractValue(itemLine, "@id", "|");
				int itemId = -1;
				if (idText != null && !idText.equals("")) itemId = Integer.parseInt(idText);

				final String isShopText = DrawUtil.extractValue(itemLine, "@isShop", "|");
				boolean inShop = false;
				if (isShopText != null && !isShopText.equals("") && isShopText.equals("true")) inShop = true;

				final String isDropText = DrawUtil.extractValue(itemLine, "@isDrop", "|");
				if (isDropText != null && !isDropText.equals(""))
				{
					if (!isDropText.equals("true"))
					{
						isDropText.equals("false");
					}
				}
				final String attText = DrawUtil.extractValue(itemLine, "@att", "|");
				int attStart = 0;
				int attEnd;
				// @att must hold at least nine comma-separated integers, and only the first nine
				// are read. With fewer, the slice after the last value starts past the end and
				// substring throws. An empty value makes parseInt throw. For example,
				// "1,0,0,0,0,0,0,5,0" sets bonuses[7] to 5.
				final int[] bonuses = new int[9];
				byte attIndex = 0;
				while (attIndex < bonuses.length)
				{
					attEnd = attText.indexOf(",", attStart);
					if (attEnd == -1) attEnd = attText.length();
					final String attValue = attText.substring(attStart, attEnd);
					// Steps past the comma so the next value starts right after it.
					attEnd += 1;
					attStart = attEnd;
					bonuses[attIndex] = Integer.parseInt(attValue);
					++attIndex;
				}
				final String seqText = DrawUtil.extractValue(itemLine, "@itemSeq", "|");
				short seq = 0;
				if (seqText != null && !seqText.equals("")) seq = (short) Integer.parseInt(seqText);

				final String redText = DrawUtil.extractValue(itemLine, "@r", "|");
				short red = 0;
				if (redText != null && !redText.equals("")) red = (short) Integer.parseInt(redText);

				final String greenText = DrawUtil.extractValue(itemLine, "@g", "|");
				short green = 0;
				if (greenText != null && !greenText.equals("")) green = (short) Integer.parseInt(greenText);

				final String blueText = DrawUtil.extractValue(itemLine, "@b", "|");
				short blue = 0;
				if (blueText != null && !blueText.equals("")) blue = (short) Integer.parseInt(blueText);

				final String priceInText = DrawUtil.extractValue(itemLine, "@priceIn", "|");
				int priceIn = 0;
				if (priceInText != null && !priceInText.equals("")) priceIn = Integer.parseInt(priceInText);

				final String priceOutText = DrawUtil.extractValue(itemLine, "@priceOut", "|");
				int priceOut = 0;
				if (priceOutText != null && !priceOutText.equals("")) priceOut = Integer.parseInt(priceOutText);

				final String inlayText = DrawUtil.extractValue(itemLine, "@inlay", "|");
				boolean inlay = false;
				if (inlayText != null && !inlayText.equals(""))
				{
					// Values other than 0 or 1 leave inlay false.
					if (Integer.parseInt(inlayText) == 0) inlay = false;
					else if (Integer.parseInt(inlayText) == 1) inlay = true;
				}
				final String inlayTypeText = DrawUtil.extractValue(itemLine, "@inlayType", "|");
				int inlayType = 0;
				if (inlayTypeText != null && !inlayTypeText.equals("")) inlayType = Integer.parseInt(inlayTypeText);

				final String levelText = DrawUtil.extractValue(itemLine, "@itemLv", "|");
				byte itemLevel = 0;
				if (levelText != null && !levelText.equals("")) itemLevel = (byte) Integer.parseInt(levelText);

				final String effectText = DrawUtil.extractValue(itemLine, "@itemEffect", "|");
				short effect = 0;
				if (effectText != null && !effectText.equals("")) effect = (short) Integer.parseInt(effectText);

				final String itemName = DrawUtil.extractValue(itemLine, "@name", "|");
				final String intro = DrawUtil.extractValue(itemLine, "@intro", "|");
				ItemRegistry.categories[typeIndex].items[itemIndex] = new Item();
				// Several tags are stored in fields with other names. @isShop goes to equipped,
				// @r/@g/@b go to attack/defense/magic, @priceIn goes to flags, @priceOut goes to
				// level, @inlay goes to sellable, @inlayType goes to rarity, and @itemLv goes to
				// kind.
				ItemRegistry.categories[typeIndex].items[itemIndex].slotIndex = itemType;
				ItemRegistry.categories[typeIndex].items[itemIndex].itemId = itemId;
				ItemRegistry.categories[typeIndex].items[itemIndex].equipped = inShop;
				// The value was cut to short when parsed and is cut again to byte here, so a seq
				// of 200 is stored as -56.
				ItemRegistry.categories[typeIndex].items[itemIndex].quality = (byte) seq;
				ItemRegistry.categories[typeIndex].items[itemIndex].attack = red;
				ItemRegistry.categories[typeIndex].items[itemIndex].defense = green;
				ItemRegistry.categories[typeIndex].items[itemIndex].magic = blue;
				ItemRegistry.categories[typeIndex].items[itemIndex].bonuses = bonuses;
				ItemRegistry.categories[typeIndex].items[itemIndex].flags = priceIn;
				ItemRegistry.categories[typeIndex].items[itemIndex].level = priceOut;
				ItemRegistry.categories[typeIndex].items[itemIndex].sellable = inlay;
				ItemRegistry.categories[typeIndex].items[itemIndex].rarity = (byte) inlayType;
				ItemRegistry.categories[typeIndex].items[itemIndex].kind = itemLevel;
				ItemRegistry.categories[typeIndex].items[itemIndex].power = effect;
				ItemRegistry.categories[typeIndex].items[itemIndex].title = itemName;
				ItemRegistry.categories[typeIndex].items[itemIndex].detail = intro;
			}
		}

		showLoading(2, false);

		showLoading(2, false);
		RoleBase.loadRoles();

		showLoading(2, false);
		RoleBase.loadRoleAnis();

		showLoading(2, false);
		final String stageText = DrawUtil.loadText("/provide/stage.txt");
		final String mapCountText = DrawUtil.extractValue(stageText, "@count", "\r\n");	//关卡数
		int mapLineEnd = 0;
		int mapCount = 0;
		if (mapCountText != null && !mapCountText.equals("")) mapCount = Integer.parseInt(mapCountText);

		// Both arrays have one entry per map with the same id at the same index. levels keeps only
		// each door's unlocked state.
		Level.chapters = new Level[mapCount];
		Level.levels = new Level[mapCount];
		for (short mapIndex = 0; mapIndex < mapCount; ++mapIndex)
		{
			// The trailing bar keeps this search from matching "@mapId" fields. For the same
			// reason, stage and monster records are searched with "@stage|" and "@mon|".
			final int mapLineStart = stageText.indexOf("@map|", mapLineEnd);	//关卡
			mapLineEnd = stageText.indexOf("\r\n", mapLineStart);
			final String mapLine = stageText.substring(mapLineStart + 1, mapLineEnd);

			final String mapIdText = DrawUtil.extractValue(mapLine, "@mapId", "|");
			short mapId = -1;
			if (mapIdText != null && !mapIdText.equals("")) mapId = Short.parseShort(mapIdText);

			//门的数量
			final String doorCountText = DrawUtil.extractValue(mapLine, "@doorCount", "|");
			short doorCount = 0;
			if (doorCountText != null && !doorCountText.equals("")) doorCount = Short.parseShort(doorCountText);

			Level.chapters[mapIndex] = new Level();
			Level.chapters[mapIndex].id = mapId;
			Level.chapters[mapIndex].stages = new LevelStage[doorCount];

			Level.levels[mapIndex] = new Level();
			Level.levels[mapIndex].id = mapId;
			Level.levels[mapIndex].stageStates = new LevelStage[doorCount];

			int stageLineEnd = mapLineEnd;
			for (short doorIndex = 0; doorIndex < doorCount; ++doorIndex)
			{
				final int stageLineStart = stageText.indexOf("@stage|", stageLineEnd);
				stageLineEnd = stageText.indexOf("\r\n", stageLineStart);
				final String stageLine = stageText.substring(stageLineStart + 1, stageLineEnd);

				final String seqText = DrawUtil.extractValue(stageLine, "@seq", "|");
				byte seq = 0;
				if (seqText != null && !seqText.equals("")) seq = Byte.parseByte(seqText);

				final String sceneIdText = DrawUtil.extractValue(stageLine, "@sceneId", "|");
				byte sceneId = -1;
				if (sceneIdText != null && !sceneIdText.equals("")) sceneId = Byte.parseByte(sceneIdText);

				final String stageName = DrawUtil.extractValue(stageLine, "@name", "|");
				final String isOpenText = DrawUtil.extractValue(stageLine, "@isOpen", "|");
				boolean open = false;
				if (isOpenText != null && !isOpenText.equals("") && isOpenText.equals("true")) open = true;

				final String sxText = DrawUtil.extractValue(stageLine, "@sx", "|");
				if (sxText != null && !sxText.equals("")) Short.parseShort(sxText);

				final String syText = DrawUtil.extractValue(stageLine, "@sy", "|");
				if (syText != null && !syText.equals("")) Short.parseShort(syText);

				// Read from the stage line, so this is the destination map, not the map that owns
				// the door.
				final String destMapText = DrawUtil.extractValue(stageLine, "@mapId", "|");	//目的地地图编号
				short destMapId = 0;
				if (destMapText != null && !destMapText.equals("")) destMapId = Short.parseShort(destMapText);

				final String destDirText = DrawUtil.extractValue(stageLine, "@destDir", "|");	//人物到达目的地地图的方向
				// Only "left" (1) and "right" (2) are recognized. Any other value stays -1, which
				// the byte cast keeps.
				int destDir = -1;
				if (destDirText != null && !destDirText.equals(""))
				{
					if (destDirText.equals("left")) destDir = 1;
					else if (destDirText.equals("right")) destDir = 2;
				}
				final String dxText = DrawUtil.extractValue(stageLine, "@dx", "|");	//人物到达目的地地图的x坐标
				short destX = 0;
				if (dxText != null && !dxText.equals("")) destX = Short.parseShort(dxText);

				final String dyText = DrawUtil.extractValue(stageLine, "@dy", "|");	//人物到达目的地地图的y坐标
				short destY = 0;
				if (dyText != null && !dyText.equals("")) destY = Short.parseShort(dyText);

				Level.chapters[mapIndex].stages[doorIndex] = new LevelStage();
				Level.chapters[mapIndex].stages[doorIndex].index = seq;
				Level.chapters[mapIndex].stages[doorIndex].type = sceneId;
				Level.chapters[mapIndex].stages[doorIndex].name = stageName;
				Level.chapters[mapIndex].stages[doorIndex].unlocked = open;
				// spawnX holds the destination map id, and the destination x and y go to spawnY
				// and spawnZ.
				Level.chapters[mapIndex].stages[doorIndex].spawnX = destMapId;
				Level.chapters[mapIndex].stages[doorIndex].spawnDir = (byte) destDir;
				Level.chapters[mapIndex].stages[doorIndex].spawnY = destX;
				Level.chapters[mapIndex].stages[doorIndex].spawnZ = destY;

				Level.levels[mapIndex].stageStates[doorIndex] = new LevelStage();
				Level.levels[mapIndex].stageStates[doorIndex].unlocked = open;
			}
		}

		//加载MonsterType数据
		showLoading(2, false);
		final String monsterText = DrawUtil.loadText("/provide/monster.txt");
		final String monsterCountText;
		if ((monsterCountText = DrawUtil.extractValue(monsterText, "@count", "\r\n")) != null && !monsterCountText.equals(""))
		{
			final int monsterCount = Integer.parseInt(monsterCountText);
			Monster.types = new MonsterType[monsterCount];
			int monLineEnd = 0;
			for (int monIndex = 0; monIndex < monsterCount; ++monIndex)
			{
				final int monLineStart = monsterText.indexOf("@mon|", monLineEnd);
				monLineEnd = monsterText.indexOf("\r\n", monLineStart);
				final String monLine = monsterText.substring(monLineStart, monLineEnd);

				final String monIdText = DrawUtil.extractValue(monLine, "@mId", "|");
				int monId = -1;
				if (monIdText != null && !monIdText.equals("")) monId = Integer.parseInt(monIdText);

				final String aniIdText = DrawUtil.extractValue(monLine, "@monAniId", "|");
				int aniId = -1;
				if (aniIdText != null && !aniIdText.equals("")) aniId = Integer.parseInt(aniIdText);

				DrawUtil.extractValue(monLine, "@name", "|");
				final String itemTypeText = DrawUtil.extractValue(monLine, "@itemType", "|");
				if (itemTypeText != null && !itemTypeText.equals(""))
				{
					int partStart = 0;
					final Vector parts = new Vector();
					for (int comma = itemTypeText.indexOf(",", 0); comma != -1; comma = itemTypeText.indexOf(",", partStart))
					{
						parts.addElement(itemTypeText.substring(partStart, comma));
						partStart = comma + 1;
					}
					parts.addElement(itemTypeText.substring(partStart, itemTypeText.length()));
					final int[] itemTypes = new int[parts.size()];

					for (int partIndex = 0; partIndex < parts.size(); ++partIndex)
					{
						itemTypes[partIndex] = Integer.parseInt((String) parts.elementAt(partIndex));
					}
				}

				Monster.types[monIndex] = new MonsterType();
				Monster.types[monIndex].typeId = monId;
				Monster.types[monIndex].aniId = aniId;
			}
		}

		showLoading(2, false);
		Monster.loadAnimations();

		showLoading(2, false);
		PropTable.loadProps();

		showLoading(2, false);
		SavePoint.loadPoints();

		showLoading(2, false);
	}

	public static void addPickup(final int itemId, final int value, final short x, final short y, final int amount)
	{
		if (GameScreen.pickups == null)
		{
			GameScreen.pickups = new Vector();
			return;
		}
		final Pickup pickup = new Pickup(itemId, value, x, y);
		// Only item 16 keeps the amount, and updatePickups adds it as HP. Other items ignore it.
		if (pickup.index == 16) pickup.state = amount;
		GameScreen.pickups.addElement(pickup);
	}

	private static void clearPickups()
	{
		if (GameScreen.pickups != null && GameScreen.pickups.size() > 0)
		{
			GameScreen.pickups.removeAllElements();
			return;
		}
	}

	private static void updatePickups()
	{
		if (GameScreen.pickups == null || GameScreen.pickups.size() <= 0) return;
		int count = GameScreen.pickups.size();
		if (count <= 0) return;
		for (int index = 0; index < count; ++index)
		{
			final Pickup pickup = (Pickup) GameScreen.pickups.elementAt(index);
			if (!pickup.visible)
			{
				// Removing shifts later pickups down by one, so the index steps back and the count
				// is read again. Without this, the next pickup would be skipped.
				GameScreen.pickups.removeElementAt(index);
				--index;
				count = GameScreen.pickups.size();
			}
			else
			{
				final Hero hero = GameScreen.player;
				if (pickup.visible)
				{
					// let the pickup fall, then rest it on top of any solid tile it sinks into
					pickup.y += 15;
					if (pickup.y > GameMap.mapWidth) pickup.y = GameMap.mapWidth;
					pickup.bounds.setPosition(pickup.x, pickup.y);
					final FrameRect bounds = pickup.bounds;
					int lift = 0;
					final int length = GameMap.solidSprites.length;
					for (short solidIndex = 0; solidIndex < length; ++solidIndex)
					{
						final FrameRect solid = GameMap.solidSprites[solidIndex];
						int overlap = 0;
						if (DrawUtil.intersects(bounds, solid))
						{
							// Only solid types 1 and 5 can hold a pickup up. Other types let it
							// fall through.
							if (solid.type == 1 || solid.type == 5) overlap = solid.y - (bounds.y + bounds.height);
						}
						if (overlap == 0) continue;

						// Keeps the most negative overlap, which is the deepest sinking into a
						// solid tile. A pickup whose bottom is at 110 over a tile top at 100 gives
						// -10 and is lifted by 10. Positive overlaps never win, because lift
						// starts at 0.
						lift = ((lift > overlap) ? overlap : lift);
					}
					if (lift != 0)
					{
						pickup.y += lift;
						pickup.bounds.setPosition(pickup.x, pickup.y);
					}
					// This checks the vertical window first. The pickup's middle must lie below
					// half of (offsetY minus frame height), and its top at or above offsetY. With
					// offsetY 200 and height 60 that limit is 70. Only then is the rectangle test
					// done.
					if (pickup.bounds.y + (pickup.bounds.height >> 1) > (hero.offsetY - hero.currentFrame.height) >> 1 && pickup.bounds.y <= hero.offsetY)
					{
						if (DrawUtil.intersects(hero.currentFrame, pickup.bounds))
						{
							pickup.visible = false;
							String text = "获得" + ItemRegistry.findItem(pickup.index).title;
							if (pickup.index == 16)
							{
								if (hero.weaponId != -1)
								{
									// The number in the message must match the HP added below. It
									// is the amount, doubled when flagS is set, plus bonuses[7] of
									// the equipped weapon. For example, 10 doubled plus 3 gives
									// 23.
									if (hero.flagS) text = text + (pickup.state * 2 + ItemRegistry.findItem(hero.weaponId).bonuses[7]);
									else text = text + (pickup.state + ItemRegistry.findItem(hero.weaponId).bonuses[7]);
								}
								else if (hero.flagS) text = text + pickup.state * 2;
								else text = text + pickup.state;
							}
							// The message is added before the HP or item is given, and the pickup
							// is already hidden so it is removed on the next update.
							GameScreen.instance.addMessage(text);
							if (pickup.index == 16)
							{
								if (hero.weaponId != -1)
								{
									if (hero.flagS) hero.addHp(pickup.state * 2 + ItemRegistry.findItem(hero.weaponId).bonuses[7]);
									else hero.addHp(pickup.state + ItemRegistry.findItem(hero.weaponId).bonuses[7]);
								}
								else if (hero.flagS) hero.addHp(pickup.state * 2);
								else hero.addHp(pickup.state);
							}
							else hero.addSkill(new Item(pickup.index));
						}
					}
				}
			}
		}
	}

	private void fadeMessages()
	{
		if (this.hintLines == null || this.hintLines.length <= 0) return;
		final byte length = (byte) this.hintLines.length;
		byte line = 0;
		while (line < length)
		{
			if (!this.hintLines[line].equals(""))
			{
				++this.hintCounts[line];
				// A line is cleared after 30 calls that find it non-empty. The byte counter never
				// passes 30, so it cannot overflow.
				if (this.hintCounts[line] >= 30)
				{
					this.hintLines[line] = "";
					this.hintCounts[line] = 0;
				}
			}
			++line;
		}
	}

}
