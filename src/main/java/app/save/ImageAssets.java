package app.save;

import javax.microedition.lcdui.Image;

/**
 * The shared images and animations. Each screen loads what it needs into these fields (mostly
 * with DrawUtil.loadImage, which keeps an image already held) and nulls them when it closes.
 */
public final class ImageAssets
{

	/**
	 * Creates the boss cloud again after releaseEnemies dropped it with the last boss, and holds its
	 * images as the monster images that releaseEnemies drops with it. The game scene loads it first
	 * in loadConfig.
	 */
	public static void refresh()
	{
		if (ImageAssets.yunAnim == null)
		{
			ImageAssets.yunAnim = new MapData("/must/jingdouyun.ani");
		}
		ImageAssets.monsterImages = ImageAssets.yunAnim.images;
	}

	/**
	 * Drops the images the shop loads on entry (GameScreen.openShop).
	 */
	public static void releaseShopImages()
	{
		ImageAssets.optionNameImg = null;
		ImageAssets.moneyBaseImg = null;
		ImageAssets.bagPanel = null;
		ImageAssets.tabButton = null;
		ImageAssets.infoChooseImg = null;
		ImageAssets.buyAndSellImg = null;
		ImageAssets.roleInfoButton = null;
		ImageAssets.cornerOrnament = null;
		ImageAssets.cardImage = null;
		ImageAssets.slot = null;
	}

	/**
	 * Drops every image and animation that GameScreen.release does not drop by name: the shop
	 * set, the title menu, map, role screen and world map images, and the few game-scene images
	 * left off its list.
	 */
	public static void releaseAll()
	{
		releaseShopImages();
		ImageAssets.originCircle = null;
		ImageAssets.insideButton = null;
		ImageAssets.softKeyLabels = null;
		ImageAssets.hpMpBox = null;
		ImageAssets.barFill = null;
		ImageAssets.background = null;
		ImageAssets.menuWord = null;
		ImageAssets.menuWordBackOne = null;
		ImageAssets.menuWordBackTwo = null;
		ImageAssets.cloud = null;
		ImageAssets.arrow = null;
		ImageAssets.backgroundImage = null;
		ImageAssets.overlayImage = null;
		ImageAssets.infoNameImg = null;
		ImageAssets.statDigits = null;
		ImageAssets.numBF = null;
		ImageAssets.footerIcon = null;
		ImageAssets.weaponTraceImg = null;
		ImageAssets.bottomPanel = null;
		ImageAssets.collectImg = null;
		ImageAssets.bigMap = null;
		ImageAssets.yuandiImg = null;
		ImageAssets.stageName = null;
		ImageAssets.slotLabelIcon = null;
		ImageAssets.numbersC = null;
		ImageAssets.counterDigits = null;
		ImageAssets.smallDigits = null;
		ImageAssets.countDigits = null;
		ImageAssets.amountDigits = null;
		ImageAssets.digitSheet = null;
		ImageAssets.levelBar = null;
		ImageAssets.screenFrames = null;
		ImageAssets.mainAnim = null;
		ImageAssets.starAnim = null;
	}

	// Loaded by GameScreen.loadConfig for the whole game scene (several also by TitleMenu).
	public static Image minimapTile;
	public static Image frameBorder;
	public static Image heroNote;
	/** The label left of the skill slots (/must/szi.png). */
	public static Image slotLabelIcon;
	public static Image cornerImage;
	public static Image frame;
	public static Image bigArrow;
	public static Image guideLine;
	public static Image originCircle;
	public static Image insideButton;
	public static Image levelBar;
	public static Image softKeyLabels;
	public static Image hintIcon;
	public static Image edgeLeft;
	public static Image edgeTile;
	public static Image tsdi;
	public static Image arrowImage;
	public static Image businessButton;
	public static Image arrowUp;
	public static Image countBoxHalf;
	public static Image uiBar;
	public static Image critNumber;
	public static Image[] ssImages;
	public static Image hpNumber;
	public static Image mpNumber;
	public static Image shopButton;
	public static Image menuButton;
	public static Image skillBox;
	public static Image iconStrip;
	public static Image skillKeyNum;
	public static Image panelCap;
	public static Image hpMpBox;
	public static Image barFill;

	// TitleMenu.
	public static Image background;
	public static Image menuWord;
	public static Image menuWordBackOne;
	public static Image menuWordBackTwo;
	public static Image cloud;
	public static Image arrow;

	// MapRenderer, per map.
	public static Image backgroundImage;
	public static Image overlayImage;

	// The role screen (state 3), the world map (state 4) and the shop load these on entry.
	public static Image bagPanel;
	public static Image tabButton;
	public static Image infoChooseImg;
	public static Image infoNameImg;
	public static Image roleInfoButton;
	public static Image cornerOrnament;
	public static Image statDigits;
	public static Image numBF;
	public static Image footerIcon;
	public static Image weaponTraceImg;
	public static Image cardImage;
	public static Image bottomPanel;
	public static Image collectImg;
	public static Image slot;
	public static Image bigMap;
	public static Image yuandiImg;
	public static Image stageName;
	public static Image optionNameImg;
	public static Image moneyBaseImg;
	public static Image buyAndSellImg;

	// Digit sheets. The code does not tell which of the six loaded sheets each use draws, so
	// each use takes one of them.
	public static Image numbersC;
	public static Image counterDigits;
	public static Image smallDigits;
	public static Image countDigits;
	public static Image amountDigits;
	public static Image digitSheet;

	// Drawn, but no code in the tree loads it.
	public static Image[] screenFrames;
	/** The boss cloud's images (refresh), dropped with the enemies by GameScreen.releaseEnemies. */
	public static Image[] monsterImages;

	// Animations.
	public static MapData mainAnim;
	public static MapData mainMenuAnim;
	public static MapData arrowAnim;
	public static MapData selfHitAnim;
	public static MapData originHitAnim;
	public static MapData backHitAnim;
	public static MapData critAnim;
	public static MapData critBackAnim;
	public static MapData appearAnim;
	public static MapData deathAnim;
	public static MapData ouAnim;
	public static MapData yunAnim;
	public static MapData starAnim;
}
