package xj.fm.game;

import java.util.Vector;
import javax.microedition.lcdui.Image;
import app.config.GameConfig;
import xj.fm.effect.Effect;
import xj.fm.event.Event;
import xj.fm.item.Item;
import xj.fm.item.MapSprite;
import xj.fm.level.Level;
import app.model.MapRenderer;
import app.game.enemy.Enemy;
import app.game.enemy.Hero;
import app.game.enemy.Monster;
import app.game.enemy.RoleBase;
import xj.fm.skill.SkillEffect;
import app.save.DrawUtil;
import app.save.ImageAssets;
import app.save.MapData;
import app.save.MusicPlayer;
import app.save.SaveManager;
import xj.fm.item.ItemCategory;
import xj.fm.item.ItemRegistry;
import xj.fm.level.LevelStage;
import app.model.SpriteSheetEntry;
import app.game.enemy.MonsterType;
import xj.fm.savepoint.SavePoint;
import xj.fm.sprite.PropTable;
import app.save.FrameRect;
import app.save.Engine;
import javax.microedition.lcdui.Graphics;
import xj.fm.sprite.SpriteFrame;
import xj.fm.event.SpawnEvent;
import app.game.enemy.RoleRecord;
import app.game.enemy.RoleSprite;
import xj.fm.transition.FadeTransition;
import app.save.BitmapFont;
import static xj.fm.screen.GameScreen.cjkCharWidth;
import static xj.fm.screen.GameScreen.fontHeight;
import static xj.fm.screen.GameScreen.screenHeight;
import static xj.fm.screen.GameScreen.screenWidth;
import static xj.fm.screen.GameScreen.isKeyPressed;
import static xj.fm.screen.GameScreen.pendingScene;
import static xj.fm.screen.GameScreen.setSuppressInput;
import static xj.fm.screen.GameScreen.updateInput;
import xj.fm.event.DialogEvent;
import xj.fm.event.MoveEvent;
import xj.fm.event.OptionEvent;
import xj.fm.event.PointEvent;
import xj.fm.event.TextEvent;
import xj.fm.util.Billing;

public final class GameScreen implements Screen {
    /**
     * A mode of -1 hides the dialog.
     */
    private static final byte DIALOG_HIDDEN = -1;
    private static final byte DIALOG_MESSAGE = 2;
    private static final byte SPECIAL_ITEM = 9;
    private static final byte PROF_TAB_IDX = 3;

    public static GameScreen instance;

    /**
     * Set in loadConfig. enterMap and changeMap both call board.loadMap, so loadConfig must run
     * before either.
     */
    private static MapRenderer board;

    public static Hero player;

    public static RoleBase cameraTarget;

    public static boolean sequenceRunning;

    private static boolean runningHeroScript;

    private static boolean runningChoices;

    /**
     * Screen state code. Among the codes are 12 loading, 13 story scroll, 15 pause menu, 41
     * sound menu, 42 help and 43 about. Each menu saves the previous code with pushState and
     * restores it with popState on exit.
     */
    public static byte state;

    private static byte pendingAction;

    private static Vector stateStack = new Vector();
    /**
     * Holds SpawnEvent objects; findItem and findAnyRecord cast its elements to that type.
     */
    public static Vector entries = new Vector();
    /**
     * Sprites reached by role ids 1 to 5 in findUnit; findAnyRecord also searches their groups.
     */
    public static Vector roleSprites = new Vector();
    public static Vector dramaPhases = new Vector();
    private static Vector pickups = new Vector();

    /**
     * Roles with ids of 6 and up, looked up by findUnit.
     */
    public static Vector enemies = new Vector();
    public static Vector messages = new Vector();
    // Completed event ids, each stored as "@id&".
    public static String doneMarkers = "";
    public static boolean dirty;
    public static boolean dirty2;
    public static boolean ready;
    public static short currentMapId2;
    public static short armorId;

    /**
     * Filled by loadMonsters; stays null when the current map has no monster block or no count.
     */
    public static Monster[] monsters;

    public static Vector spawnedMonsters = new Vector();
    public static Vector props;
    public static Vector choices;

    public Event current;

    private Vector activeList;
    private Vector currentList;
    /**
     * Index in currentList of the next group nextEventGroup will return.
     */
    private short nextGroupIndex;

    /**
     * Scripts must hold more than this many entries before they are started.
     */
    private byte firstGroupIndex = 3;

    public static boolean mapHasBoss;

    private static GameConfig config;

    /**
     * Four hint slots; hintLabels and hintCounts are parallel, index for index.
     */
    private String[] hintLabels = {"", "", "", ""};
    private byte[] hintCounts = {0, 0, 0, 0};

    private String title;
    private String[] labels;
    private short boxWidth;
    private short boxHeight;
    private byte mode;

    private byte quantity;
    private int amount;
    private Vector[] itemLists;
    private Item selectedItem;
    private int waitSeconds;
    private long lastTimeMillis;
    private RoleBase speaker;
    private short offset;
    private byte firstLine;
    private byte lineCount;
    private String[] lines;
    private Image icon;
    private String[] dialogRows;
    private String[] dialogOptions;
    private int[] optionTargets;
    private byte optionIndex;
    private byte animStep;
    private Vector optionBranches;
    private String[] captions;
    private short fadeR = 0, fadeG = 0, fadeB = 0;
    private short fadingCaption;
    private static boolean busy;
    private boolean pendingReturn;
    private static byte menuIndex = 0;
    private static byte tabIndex;
    private static int itemIndex;
    private static int pageOffset;
    private static short pageRows;
    private static byte actionType;

    private short markerX = 222;
    private short markerY = 188;
    private byte markerNode = 0;
    // neighbours of each world map node: up, down, left, right
    private short[][] nodeNeighbours = {{2, 0, 4, 6}, {7, 5, 1, 3}, {6, 4, 5, 0}, {7, 5, 1, 6}, {2, 4, 4, 0}, {3, 2, 1, 6}, {3, 2, 5, 0}, {7, 3, 1, 7}};
    private static String[] menuLabels;
    private static short labelCount;
    private static short labelOffset;
    private static String[] soundMenuLabels;
    private String[] actionNames;
    private int actionIndex;
    private int actionScroll;

    public static short menuPanelWidth, menuPanelHeight;

    private byte selectedIndex;
    private String title2;
    private String[] descriptions;
    private String[] hints;
    private static int loadProgress;
    private static int loadTarget;

    public static String[] loadingTips;
    private static String[] loadingTipLines;
    private static byte barFrame;
    private short scrollY;
    private int offsetX;
    private int offsetY;
    private static String[] messageLines;
    private static short messageWidth;
    private static short messageHeight;

    public static boolean messageShown;
    private static byte kind;

    private static byte timer;

    private static boolean hasConfirm;

    private static boolean hasCancel;

    private static boolean inlayConfirmed;

    private short startX, startY, endX, endY, coinX, coinY;
    private byte flyPhase;
    private byte flyTicks;
    private Vector flyingCoins = new Vector();
    private String bannerText;
    private short bannerX, bannerY;
    private short bannerOffset;
    private boolean confirmPending;
    private byte confirmIndex;
    private Item chosenItem;
    private boolean detailOpen;
    private byte previewFrame;
    private byte previewIndex;
    /**
     * Action indices played one after another in the stat tab. previewIndex indexes this array and
     * never goes past its last entry.
     */
    private byte[] previewActions = {0, 2, 3, 4, 5, 6, 7, 12};
    private String[] statNames = {"气血值", "法力值", "攻击力", "防御力", "暴击率", "暴击加成"};

    private static boolean finished;
    private byte cursorRow;
    private byte cursorCol;
    private short selectedItemId;
    private short sharedAnimFrame;
    private byte menuAnimFrame;
    // screen position of each world map node
    private short[][] nodePositions = {{222, 188}, {36, 36}, {102, 148}, {103, 66}, {17, 188}, {36, 96}, {206, 128}, {206, 36}};
    private byte bobOffset;

    private byte scrollDelay;
    private short scrollPos;
    private short scrollLimit;
    private boolean scrolling;

    public static boolean active;
    /**
     * Captured from MapRenderer.mapId when the instance is constructed; enterMap and changeMap do
     * not update it.
     */
    private int lastMapId = MapRenderer.mapId;
    private int currentMapId;
    private Image background;
    private String[] backLabels;
    private String[] dialogLines;
    private byte dialogSlide;
    private byte dialogStyle;
    public static short panX;
    public static short panY;
    public static short panSpeed;
    public static short panBackSpeed;

    private boolean dimScreen;
    private boolean swipeEnabled;
    private boolean autoPlay;
    public boolean awaitingCloud;

    private String[] tipLines;
    private short tipScroll;

    public static boolean debug;

    public boolean walkTutorial;

    public short[] walkCounter;

    private MapData animation;
    private short animationAction;
    private short animationFrame;

    private short animationX, animationY;

    private short dimHeight;

    private short swipeEnd;
    /** 购买获得的道具编号 */
    public static Vector activeSprites = new Vector();
    /** 通过购买累计增加的金钱 */
    public static int counter;
    /** 通过购买累计增加的经验 */
    public static int frameCount;

    /**
     * Created on the first call; later calls return the same object. enterMap clears the queue
     * through this instance.
     */
    public static GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
        }
        return instance;
    }

    /**
     * Pausing stops the music; resume() restarts MusicPlayer.currentTrack.
     */
    public final void pause() {
        MusicPlayer.getInstance().stop();
    }

    public final void resume() {
        MusicPlayer.getInstance().playTrack(MusicPlayer.currentTrack, true);
    }

    // Picks the background track for the current map
    private static void playMapMusic() {
        // Maps 1000 and 1001 always play track 1. Any other map plays track 3 when mapHasBoss is
        // set, otherwise track 2.
        if (MapRenderer.mapId != 1000 && MapRenderer.mapId != 1001) {
            if (mapHasBoss) {
                MusicPlayer.getInstance().playTrack((byte) 3, true);
                return;
            }

            MusicPlayer.getInstance().playTrack((byte) 2, true);

        } else {
            MusicPlayer.getInstance().playTrack((byte) 1, true);
        }
    }

    public final void loadConfig() {
        showLoading(3, false);
        sequenceRunning = false;

        // GameConfig is created first because the Hero constructor takes it. The same object stays
        // in config and is later passed to the save and load calls. player and cameraTarget start
        // out as the same Hero.
        config = new GameConfig();
        cameraTarget = player = new Hero((byte) 0, config);

        board = MapRenderer.getInstance();

        MusicPlayer.getInstance().stop();
        showLoading(2, false);

        ImageAssets.minimapTile = DrawUtil.loadImage(ImageAssets.minimapTile, "/must/mapBack.png");
        ImageAssets.frameBorder = DrawUtil.loadImage(ImageAssets.frameBorder, "/must/toukuang.png");
        ImageAssets.heroNote = DrawUtil.loadImage(ImageAssets.heroNote, "/must/zhujubiji.png");
        ImageAssets.cornerImage = DrawUtil.loadImage(ImageAssets.cornerImage, "/must/wangjiao.png");
        ImageAssets.slotLabelIcon = DrawUtil.loadImage(ImageAssets.slotLabelIcon, "/must/szi.png");
        ImageAssets.frame = DrawUtil.loadImage(ImageAssets.frame, "/must/biakuang.png");
        ImageAssets.numbersC = DrawUtil.loadImage(ImageAssets.numbersC, "/must/shuzi1.png");
        ImageAssets.counterDigits = DrawUtil.loadImage(ImageAssets.counterDigits, "/must/shuzi2.png");
        ImageAssets.bigArrow = DrawUtil.loadImage(ImageAssets.bigArrow, "/must/dajiantou.png");
        ImageAssets.guideLine = DrawUtil.loadImage(ImageAssets.guideLine, "/must/guenluen.png");
        ImageAssets.originCircle = DrawUtil.loadImage(ImageAssets.originCircle, "/must/yuanqiou.png");
        ImageAssets.insideButton = DrawUtil.loadImage(ImageAssets.insideButton, "/must/insideButton.png");
        ImageAssets.levelBar = DrawUtil.loadImage(ImageAssets.levelBar, "/must/jinqingdngji.png");
        ImageAssets.softKeyLabels = DrawUtil.loadImage(ImageAssets.softKeyLabels, "/must/trueAndBack.png");
        ImageAssets.mainMenuAnim = new MapData("/must/mainMenu.ani");
        ImageAssets.arrowAnim = new MapData("/must/jiantou.ani");
        ImageAssets.hintIcon = DrawUtil.loadImage(ImageAssets.hintIcon, "/must/hinticon.png");
        ImageAssets.edgeLeft = DrawUtil.loadImage(ImageAssets.edgeLeft, "/must/uiCorner.png");
        ImageAssets.edgeTile = DrawUtil.loadImage(ImageAssets.edgeTile, "/must/uiBox.png");
        ImageAssets.tsdi = DrawUtil.loadImage(ImageAssets.tsdi, "/must/tsdi.png");
        ImageAssets.arrowImage = DrawUtil.loadImage(ImageAssets.arrowImage, "/must/jiantou.png");
        ImageAssets.smallDigits = DrawUtil.loadImage(ImageAssets.smallDigits, "/must/whitenumber.png");
        ImageAssets.digitSheet = DrawUtil.loadImage(ImageAssets.digitSheet, "/must/rednumber.png");
        ImageAssets.businessButton = DrawUtil.loadImage(ImageAssets.businessButton, "/must/businessbutton.png");
        ImageAssets.arrowUp = DrawUtil.loadImage(ImageAssets.arrowUp, "/must/businessarrow.png");
        ImageAssets.countBoxHalf = DrawUtil.loadImage(ImageAssets.countBoxHalf, "/must/businessnumberbase.png");
        ImageAssets.uiBar = DrawUtil.loadImage(ImageAssets.uiBar, "/must/uitiao.png");
        ImageAssets.critNumber = DrawUtil.loadImage(ImageAssets.critNumber, "/must/baojishuzi.png");
        ImageAssets.countDigits = DrawUtil.loadImage(ImageAssets.countDigits, "/must/shuzi.png");
        ImageAssets.amountDigits = DrawUtil.loadImage(ImageAssets.amountDigits, "/must/blacknumber.png");
        // A fresh two-slot array is made on each call and filled from ss_0.png and ss_1.png.
        ImageAssets.ssImages = new Image[2];
        for (byte i = 0; i < ImageAssets.ssImages.length; ++i) {
            ImageAssets.ssImages[i] = DrawUtil.loadImage(ImageAssets.ssImages[i], new StringBuffer().append("/must/ss_").append(i).append(".png").toString());
        }
        ImageAssets.hpNumber = DrawUtil.loadImage(ImageAssets.hpNumber, "/must/hpNumImg.png");
        ImageAssets.mpNumber = DrawUtil.loadImage(ImageAssets.mpNumber, "/must/mpNumImg.png");

        // These animations are built only while still null, so repeated loadConfig calls reuse
        // them. mainMenuAnim and arrowAnim above are rebuilt on every call.
        if (ImageAssets.selfHitAnim == null) {
            ImageAssets.selfHitAnim = new MapData("/zidaji.ani");
        }
        if (ImageAssets.originHitAnim == null) {
            ImageAssets.originHitAnim = new MapData("/yuandaji.ani");
        }
        if (ImageAssets.backHitAnim == null) {
            ImageAssets.backHitAnim = new MapData("/beidaji.ani");
        }
        if (ImageAssets.critAnim == null) {
            ImageAssets.critAnim = new MapData("/baoji.ani");
        }
        if (ImageAssets.critBackAnim == null) {
            ImageAssets.critBackAnim = new MapData("/baojibaidi.ani");
        }
        if (ImageAssets.appearAnim == null) {
            ImageAssets.appearAnim = new MapData("/must/chuxiangxiaoguo.ani");
        }
        if (ImageAssets.deathAnim == null) {
            ImageAssets.deathAnim = new MapData("/must/siwangxikaoguo.ani");
        }
        if (ImageAssets.ouAnim == null) {
            ImageAssets.ouAnim = new MapData("/must/aniou.ani");
        }
        if (ImageAssets.yunAnim == null) {
            ImageAssets.yunAnim = new MapData("/must/jingdouyun.ani");
        }
        showLoading(2, false);

        ImageAssets.shopButton = DrawUtil.loadImage(ImageAssets.shopButton, "/must/buttonShop.png");
        ImageAssets.menuButton = DrawUtil.loadImage(ImageAssets.menuButton, "/must/buttonMenu.png");
        ImageAssets.skillBox = DrawUtil.loadImage(ImageAssets.skillBox, "/must/skillBox.png");
        ImageAssets.iconStrip = DrawUtil.loadImage(ImageAssets.iconStrip, "/must/skillIcon.png");
        ImageAssets.skillKeyNum = DrawUtil.loadImage(ImageAssets.skillKeyNum, "/must/skillKeyNum.png");

        ImageAssets.panelCap = DrawUtil.loadImage(ImageAssets.panelCap, "/must/roleHead.png");
        ImageAssets.hpMpBox = DrawUtil.loadImage(ImageAssets.hpMpBox, "/must/hpMpBox.png");
        ImageAssets.barFill = DrawUtil.loadImage(ImageAssets.barFill, "/must/hpMp.png");
        showLoading(2, false);

        showLoading(3, false);

        // A new game skips the save entirely and builds its start state from /provide/init.txt.
        if (TitleMenu.newGame) {
            loadStartMap();
            return;
        }

        // Order is save data, then loadSms, then applyConfig with config, then enterMap. enterMap
        // receives MapRenderer.mapId as it stands after these calls, plus the player's direction,
        // offsetX and offsetY.
        SaveManager.loadGame(player, config);
        SaveManager.loadSms(player);
        player.applyConfig(config);
        enterMap(MapRenderer.mapId, player.direction, player.offsetX, player.offsetY);
    }

    // New game: starting items and the start position from /provide/init.txt
    private void loadStartMap() {
        // Five separate Item(6) objects are added, followed by one Item(100).
        for (int i = 0; i < 5; ++i) {
            final Item item = new Item(6);
            player.addItem(item);
        }
        final Item item = new Item(100);
        player.addItem(item);

        final String mapIdStr = DrawUtil.readValue("/provide/init.txt", "@startMapId");
        // The start scene from the file goes only to Level.sceneId; enterMap below always
        // receives direction 2. Byte.parseByte throws NumberFormatException unless the value is a
        // number in -128..127.
        Level.sceneId = Byte.parseByte(DrawUtil.readValue("/provide/init.txt", "@startSceneId"));
        final String xStr = DrawUtil.readValue("/provide/init.txt", "@startX");
        final String yStr = DrawUtil.readValue("/provide/init.txt", "@startY");

        // loadSms runs before enterMap on both the new-game and saved-game paths.
        SaveManager.loadSms(player);
        // Map id, x and y must all parse as shorts.
        enterMap(Short.parseShort(mapIdStr), (byte) 2, Short.parseShort(xStr), Short.parseShort(yStr));
    }

    /**
     * Saves the player together with the shared GameConfig held in config.
     */
    private static void saveGame() {
        SaveManager.saveGame(player, config);
    }

    /**
     * Teardown runs before MapRenderer.mapId changes: fight state, effects, queues, items,
     * pickups, skill animations, player images and role data are all cleared, so nothing from the
     * old map survives into the new one. The map id must be set before loadMonsters and
     * playMapMusic, because both read it.
     */
    public final void enterMap(short mapId, byte dir, short x, short y) {
        Enemy.fightActive = false;
        Effect.clear();
        stateStack.removeAllElements();
        instance.clearFlyingCoins();
        releaseEnemies();
        clearPickups();
        SkillEffect.releaseAnimations();
        player.clearCloud();
        RoleBase.unloadAll();

        showLoading(3, false);
        MapRenderer.mapId = mapId;
        showLoading(3, false);
        MapSprite.loadMapScript();
        showLoading(3, false);
        player.setAction((byte) 1);
        player.setOffset(x, y);
        player.setSpawn(x, y);
        player.setDirection(dir);
        showLoading(3, false);
        board.loadMap();
        showLoading(3, false);
        loadMonsters();
        showLoading(3, true);
        clearStack();
        playMapMusic();

        enterSubScreen(true, false);
        // busy is cleared on every full map entry before advanceSequence runs.
        if (busy) {
            busy = false;
        }
        advanceSequence();
    }

    /**
     * Follows the same teardown and load order as enterMap, but skips clearStack, enterSubScreen and
     * advanceSequence and leaves busy unchanged, so the current phase state carries over across
     * the switch.
     */
    private void changeMap(short mapId, byte dir, short x, short y) {
        Enemy.fightActive = false;
        Effect.clear();
        stateStack.removeAllElements();
        clearFlyingCoins();
        releaseEnemies();
        clearPickups();
        SkillEffect.releaseAnimations();
        player.clearCloud();
        RoleBase.unloadAll();
        MapRenderer.mapId = mapId;
        showLoading(3, false);
        MapSprite.loadMapScript();
        showLoading(3, false);
        player.setAction((byte) 1);
        player.setDirection(dir);
        showLoading(3, false);
        player.setOffset(x, y);
        player.setSpawn(x, y);
        player.setAction((byte) 1);
        showLoading(3, false);
        board.loadMap();
        loadMonsters();
        playMapMusic();
        showLoading(3, true);
    }

    // Builds the monsters of the current map from its block in /maps/monster.m
    private static void loadMonsters() {
        // Cleared first so a map without monsters never keeps the previous map's array.
        Monster.releaseAnimations();
        monsters = null;
        spawnedMonsters.removeAllElements();
        final String data = DrawUtil.readText("/maps/monster.m");
        final int startIndex = data.indexOf(("@map").concat(String.valueOf(MapRenderer.mapId)).concat("Start"), 0);
        final int endIndex = data.indexOf(("@map").concat(String.valueOf(MapRenderer.mapId)).concat("End"), 0);
        // If either marker is missing, the method returns with monsters null and spawnedMonsters
        // empty. The segment runs from the Start marker up to, but not including, the End marker; for
        // example, map 12 is read between "@map12Start" and "@map12End".
        if (startIndex != -1 && endIndex != -1) {
            final String segment = data.substring(startIndex, endIndex);
            String countStr;
            int count;
            if ((countStr = DrawUtil.extractValue(segment, "@count", "\r\n")) != null) {
                // A missing or empty @count also leaves monsters null. A present count sizes the
                // array, and the loop below fills every slot.
                if (!countStr.equals("")) {

                    new StringBuffer().append("countStr ********** ").append(countStr).toString();
                    monsters = new Monster[count = Integer.parseInt(countStr)];
                    new StringBuffer().append("count ********** ").append(count).toString();
                    int pos = 0;
                    for (int i = 0; i < count; ++i) {
                        // Each search starts where the previous record ended, so monster lines are
                        // read in file order. The block must hold at least count "@mon|" lines,
                        // each ending in "\r\n".
                        final int tokenStart = segment.indexOf(("@mon").concat(String.valueOf('|')), pos);
                        final int monEnd = pos = segment.indexOf("\r\n", tokenStart);
                        final String monLine = segment.substring(tokenStart, monEnd);
                        final String monKind = DrawUtil.extractValue(monLine, "@id", "|");
                        int monId;
                        // Fields that are absent get defaults: id and taskId become -1, while
                        // position, speed, steps and level become 0.
                        if (monKind == null || monKind.equals("")) {
                            monId = -1;
                        } else {
                            monId = Integer.parseInt(monKind);
                        }
                        final String mxStr = DrawUtil.extractValue(monLine, "@mx", "|");
                        short mx;
                        if (mxStr == null || mxStr.equals("")) {
                            mx = 0;
                        } else {
                            mx = Short.parseShort(mxStr);
                        }
                        final String myStr = DrawUtil.extractValue(monLine, "@my", "|");
                        short my;
                        if (myStr == null || myStr.equals("")) {
                            my = 0;
                        } else {
                            my = Short.parseShort(myStr);
                        }
                        final String dirStr = DrawUtil.extractValue(monLine, "@dir", "|");
                        boolean faceLeft = false;
                        // Only the exact text "left" sets faceLeft; any other value, or none,
                        // leaves it false.
                        if ("left".equals(dirStr)) {
                            faceLeft = true;
                        }
                        final String speedStr = DrawUtil.extractValue(monLine, "@speed", "|");
                        short speed;
                        if (speedStr == null || speedStr.equals("")) {
                            speed = 0;
                        } else {
                            speed = Short.parseShort(speedStr);
                        }
                        final String lStepsStr = DrawUtil.extractValue(monLine, "@lSteps", "|");
                        short lSteps;
                        if (lStepsStr == null || lStepsStr.equals("")) {
                            lSteps = 0;
                        } else {
                            lSteps = Short.parseShort(lStepsStr);
                        }
                        final String rStepsStr = DrawUtil.extractValue(monLine, "@rSteps", "|");
                        short rSteps;
                        if (rStepsStr == null || rStepsStr.equals("")) {
                            rSteps = 0;
                        } else {
                            rSteps = Short.parseShort(rStepsStr);
                        }
                        final String levelStr = DrawUtil.extractValue(monLine, "@level", "|");
                        short level;
                        if (levelStr == null || levelStr.equals("")) {
                            level = 0;
                        } else {
                            level = Short.parseShort(levelStr);
                        }
                        final String taskStr = DrawUtil.extractValue(monLine, "@taskId", "|");
                        int taskId;
                        if (taskStr == null || taskStr.equals("")) {
                            taskId = -1;
                        } else {
                            taskId = Integer.parseInt(taskStr);
                        }
                        final String itemStr = DrawUtil.extractValue(monLine, "@itemId", "|");
                        short[] itemIds = new short[0];
                        // Without @itemId the monster gets a zero-length array, never null.
                        if (itemStr != null && !itemStr.equals("")) {
                            // comma-separated item ids
                            int partStart = 0;
                            final Vector parts = new Vector();
                            // For example, "3,7,12" splits into "3", "7" and "12", giving itemIds
                            // {3, 7, 12}. With no comma, the whole string is the single id. Every
                            // piece must parse as a short, so an empty piece, such as one after a
                            // trailing comma, throws NumberFormatException.
                            for (int comma = itemStr.indexOf(",", 0); comma != -1; comma = itemStr.indexOf(",", partStart)) {
                                parts.addElement(itemStr.substring(partStart, comma));
                                partStart = comma + 1;
                            }
                            parts.addElement(itemStr.substring(partStart, itemStr.length()));

                            itemIds = new short[parts.size()];
                            for (int size = parts.size(), k = 0; k < size; k++) {
                                itemIds[k] = Short.parseShort((String) parts.elementAt(k));
                            }
                        }
                        monsters[i] = new Monster((byte) 1, monId, level, taskId, itemIds);
                        monsters[i].setFlipped(faceLeft);
                        monsters[i].setOffset(mx, my);
                        monsters[i].walkSpeed = speed;
                        monsters[i].setAnchor(rSteps, lSteps);
                    }
                    return;
                }
            }
        }
    }

	public static void loadGameData()
	{
		showLoading(2, false);
		app.model.MapSprite.loadInstances();

		//地图动画
		showLoading(2, false);
		String aniText;
		if ((aniText = DrawUtil.readText("/provide/mapspriteAni.txt")) != null && !aniText.equals(""))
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
		final String itemText = DrawUtil.readText("/provide/item.txt");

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
		final String stageText = DrawUtil.readText("/provide/stage.txt");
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
				Level.chapters[mapIndex].stages[doorIndex].sceneId = sceneId;
				Level.chapters[mapIndex].stages[doorIndex].name = stageName;
				Level.chapters[mapIndex].stages[doorIndex].unlocked = open;
				Level.chapters[mapIndex].stages[doorIndex].destMapId = destMapId;
				Level.chapters[mapIndex].stages[doorIndex].destDir = (byte) destDir;
				Level.chapters[mapIndex].stages[doorIndex].destX = destX;
				Level.chapters[mapIndex].stages[doorIndex].destY = destY;

				Level.levels[mapIndex].stageStates[doorIndex] = new LevelStage();
				Level.levels[mapIndex].stageStates[doorIndex].unlocked = open;
			}
		}

		//加载MonsterType数据
		showLoading(2, false);
		final String monsterText = DrawUtil.readText("/provide/monster.txt");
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
		final MapSprite pickup = new MapSprite(itemId, value, x, y);
		// Only item 16 keeps the amount, and updatePickups adds it as gold. Other items ignore it.
		if (pickup.itemId == 16) pickup.state = amount;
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
			final MapSprite pickup = (MapSprite) GameScreen.pickups.elementAt(index);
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
					if (pickup.y > MapRenderer.mapHeight) pickup.y = MapRenderer.mapHeight;
					pickup.bounds.setPosition(pickup.x, pickup.y);
					final FrameRect bounds = pickup.bounds;
					int lift = 0;
					final int length = MapRenderer.solidSprites.length;
					for (short solidIndex = 0; solidIndex < length; ++solidIndex)
					{
						final FrameRect solid = MapRenderer.solidSprites[solidIndex];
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
							String text = "获得" + ItemRegistry.findItem(pickup.itemId).title;
							if (pickup.itemId == 16)
							{
								if (hero.equippedId != -1)
								{
									// The number in the message must match the gold added below. It
									// is the amount, doubled when boosted is set, plus bonuses[7] of
									// the equipped weapon. For example, 10 doubled plus 3 gives
									// 23.
									if (hero.boosted) text = text + (pickup.state * 2 + ItemRegistry.findItem(hero.equippedId).bonuses[7]);
									else text = text + (pickup.state + ItemRegistry.findItem(hero.equippedId).bonuses[7]);
								}
								else if (hero.boosted) text = text + pickup.state * 2;
								else text = text + pickup.state;
							}
							// The message is added before the gold or item is given, and the pickup
							// is already hidden so it is removed on the next update.
							GameScreen.instance.addMessage(text);
							if (pickup.itemId == 16)
							{
								if (hero.equippedId != -1)
								{
									if (hero.boosted) hero.addGold(pickup.state * 2 + ItemRegistry.findItem(hero.equippedId).bonuses[7]);
									else hero.addGold(pickup.state + ItemRegistry.findItem(hero.equippedId).bonuses[7]);
								}
								else if (hero.boosted) hero.addGold(pickup.state * 2);
								else hero.addGold(pickup.state);
							}
							else hero.addItem(new Item(pickup.itemId));
						}
					}
				}
			}
		}
	}

	private void fadeMessages()
	{
		if (this.hintLabels == null || this.hintLabels.length <= 0) return;
		final byte length = (byte) this.hintLabels.length;
		byte line = 0;
		while (line < length)
		{
			if (!this.hintLabels[line].equals(""))
			{
				++this.hintCounts[line];
				// A line is cleared after 30 calls that find it non-empty. The byte counter never
				// passes 30, so it cannot overflow.
				if (this.hintCounts[line] >= 30)
				{
					this.hintLabels[line] = "";
					this.hintCounts[line] = 0;
				}
			}
			++line;
		}
	}

  /**
   * Shifts the four-slot hint history: slot 0 is dropped, each line moves down one, and the new
   * line goes into slot 3 with its count reset to 0.
   */
  public final void addMessage(String hint) {
    hintLabels[0] = hintLabels[1];
    hintLabels[1] = hintLabels[2];
    hintLabels[2] = hintLabels[3];
    hintLabels[3] = hint;
    hintCounts[0] = hintCounts[1];
    hintCounts[1] = hintCounts[2];
    hintCounts[2] = hintCounts[3];
    hintCounts[3] = 0;
  }

  /**
   * Stores the id as a decimal string and adds it only if it is not already present. Does nothing
   * when dramaPhases is null.
   */
  private static final void addDramaPhase(int id) {
    if (dramaPhases == null) return;
    int sz = dramaPhases.size();
    for (int i = 0; i < sz; i++) {
      String phase = (String) dramaPhases.elementAt(i);
      if (phase.equals(new StringBuffer().append("").append(id).toString())) {
        return;
      }
    }
    dramaPhases.addElement(new StringBuffer().append("").append(id).toString());
  }

  /**
   * Removes only the first entry matching the id's decimal string. Does nothing when dramaPhases is
   * null.
   */
  private static final void removeDramaPhase(int id) {
    if (dramaPhases == null) return;
    int sz = dramaPhases.size();
    for (int i = 0; i < sz; i++) {
      String phase = (String) dramaPhases.elementAt(i);
      if (phase.equals(new StringBuffer().append("").append(id).toString())) {
        dramaPhases.removeElementAt(i);
        return;
      }
    }
  }

  /**
   * Saves the state as a decimal string so popState can read it back with Byte.parseByte; for
   * example, -1 is stored as "-1".
   */
  public static final void pushState(byte savedState) {
    stateStack.addElement(new StringBuffer().append("").append(savedState).toString());
  }

  // 恢复上一个状态；栈为空时回到默认状态
  public static final void popState() {
    // With an empty stack, fall back to clearStack rather than reading past the end.
    if (stateStack.size() <= 0) {
      clearStack();
      return;
    } else {
      String savedState = (String) stateStack.elementAt(stateStack.size() - 1);
      stateStack.removeElementAt(stateStack.size() - 1);
      state = Byte.parseByte(savedState);
      return;
    }
  }

  /**
   * Drops every saved state and resets to state 47.
   */
  private static final void clearStack() {
    stateStack.removeAllElements();
    state = 47;
  }

  // 初始化交互模式
  private void setupMode(byte newMode, int price) {
    mode = newMode;
    if (newMode == DIALOG_MESSAGE) {
      title = "\u91D1\u5E01\u4E0D\u8DB3\uFF0C\u65E0\u6CD5\u8D2D\u4E70";
      boxWidth = (short) (xj.fm.screen.GameScreen.screenWidth - 40);
      boxHeight = (short) (xj.fm.screen.GameScreen.fontHeight << 1);
      return;
    }
    if (newMode == 0)
      labels = new String[] { "\u8D2D\u4E70", "\u82B1\u8D39" };
    else
      labels = new String[] { "\u51FA\u552E", "\u603B\u4EF7" };
    boxWidth = 145;
    // Four font lines, two coin heights and 20 pixels of padding; with fontHeight 16 and a
    // 12-pixel coin, that is 64 + 24 + 20 = 108.
    boxHeight = (short) ((xj.fm.screen.GameScreen.fontHeight << 2) + (app.save.ImageAssets.arrowUp.getHeight() << 1) + 20);
    quantity = 1;
    amount = quantity * price;
  }

  private void clearMode() {
    if (mode == DIALOG_MESSAGE) title = null;
    else labels = null;
    // -1 marks that no mode is active.
    mode = DIALOG_HIDDEN;
  }

  private void openShop(boolean enterBrief) {
    // Saves the caller's state so that popState on leaving the shop returns to it.
    pushState(state);
    state = (byte) 16;
    xj.fm.screen.GameScreen.repaintScreen();
    if (current != null)
      xj.fm.screen.GameScreen.setSuppressInput(false);
    itemLists = new Vector[2];
    itemLists[0] = new Vector();
    itemLists[1] = new Vector();
    int categoryCount = xj.fm.item.ItemRegistry.categories.length;
    for (int i = 0; i < categoryCount; i++) {
      int itemCount = xj.fm.item.ItemRegistry.categories[i].items.length;
      for (int k = 0; k < itemCount; k++)
        if (xj.fm.item.ItemRegistry.categories[i].items[k].equipped)
          itemLists[0].addElement(xj.fm.item.ItemRegistry.categories[i].items[k]);
    }
    itemLists[1] = player.getUsableItems();
    app.save.ImageAssets.optionNameImg =
      DrawUtil.loadImage(app.save.ImageAssets.optionNameImg, "/ui/shopoptionname.png");
    app.save.ImageAssets.moneyBaseImg =
      DrawUtil.loadImage(app.save.ImageAssets.moneyBaseImg, "/ui/shopmoneybase.png");
    app.save.ImageAssets.bagPanel =
      DrawUtil.loadImage(app.save.ImageAssets.bagPanel, "/must/infoBackImg.png");
    app.save.ImageAssets.tabButton =
      DrawUtil.loadImage(app.save.ImageAssets.tabButton, "/must/nameBoxImg.png");
    app.save.ImageAssets.infoChooseImg =
      DrawUtil.loadImage(app.save.ImageAssets.infoChooseImg, "/must/infoChooseImg.png");
    app.save.ImageAssets.buyAndSellImg =
      DrawUtil.loadImage(app.save.ImageAssets.buyAndSellImg, "/must/buyAndSellImg.png");
    app.save.ImageAssets.roleInfoButton =
      DrawUtil.loadImage(app.save.ImageAssets.roleInfoButton, "/must/roleInfoButton.png");
    app.save.ImageAssets.cornerOrnament =
      DrawUtil.loadImage(app.save.ImageAssets.cornerOrnament, "/must/choosePoint.png");
    app.save.ImageAssets.cardImage =
      DrawUtil.loadImage(app.save.ImageAssets.cardImage, "/must/arrowsImg.png");
    app.save.ImageAssets.slot =
      DrawUtil.loadImage(app.save.ImageAssets.slot, "/item/itemInsideImg.png");
    xj.fm.item.ItemRegistry.loadItemIntros();
    tabIndex = 0;
    itemIndex = 0;
    pageOffset = 0;
    pageRows = 0;
    mode = DIALOG_HIDDEN;
    selectedItem = null;
    startScroll(true);
    // State 5 is set only after the lists, images and indices are ready.
    state = (byte) 5;
  }

  private void closeNpcDialog() {
    speaker = null;
    lines = null;
    icon = null;
    // Detail references are cleared before the caller's state is restored.
    popState();
    xj.fm.screen.GameScreen.updateInput();
    xj.fm.screen.GameScreen.clearInput();
    clearCurrent(current);
    advanceSequence();
  }

    /**
     * Runs one frame of input and updates for the current state. Each case returns or leaves
     * through break dispatch, which ends the method.
     */
    public final void tick() {
        dispatch: switch (state) {
            case 3:
                {
                    // On back, the role screen images are freed and the state is restored only
                    // when busy was set. The state then ends as 15 either way, since it is
                    // assigned after popState.
                    if (xj.fm.screen.GameScreen.isKeyPressed(65536, false) && !confirmPending) {
                        if (busy) {
                            busy = false;
                            pendingReturn = false;
                            busy = false;
                            if (busy) {
                                busy = false;
                            }
                            previewFrame = 0;
                            previewIndex = 0;
                            ImageAssets.bagPanel = null;
                            ImageAssets.tabButton = null;
                            ImageAssets.infoChooseImg = null;
                            ImageAssets.infoNameImg = null;
                            ImageAssets.roleInfoButton = null;
                            ImageAssets.cornerOrnament = null;
                            ImageAssets.statDigits = null;
                            ImageAssets.numBF = null;
                            ImageAssets.footerIcon = null;
                            ImageAssets.weaponTraceImg = null;
                            ImageAssets.cardImage = null;
                            ImageAssets.bottomPanel = null;
                            ImageAssets.slot = null;
                            System.gc();
                            popState();
                            System.gc();
                        }
                        state = 15;
                    } else if (xj.fm.screen.GameScreen.isKeyPressed(4096, false) && !confirmPending) {
                        // This cycles the tab through 0 to 4, with 0 wrapping to 4. All cursors
                        // reset so that an index from the old tab cannot overrun the new one.
                        actionType = actionType > 0 ? --actionType : (byte) 4;
                        tabIndex = 0;
                        itemIndex = 0;
                        pageOffset = 0;
                        previewFrame = 0;
                        previewIndex = 0;
                    } else if (xj.fm.screen.GameScreen.isKeyPressed(8192, false) && !confirmPending) {
                        // 4 wraps to 0 here.
                        actionType = actionType < 4 ? ++actionType : (byte) 0;
                        tabIndex = 0;
                        itemIndex = 0;
                        pageOffset = 0;
                        previewFrame = 0;
                        previewIndex = 0;
                    }
                    switch (actionType) {
                        case 0:
                            {
                                // 49152 is 32768 | 16384; either key from tab 0 jumps to tab 4.
                                if (xj.fm.screen.GameScreen.isKeyPressed(49152, false)) {
                                    actionType = 4;
                                    previewFrame = 0;
                                    previewIndex = 0;
                                }
                                break dispatch;
                            }
                        case 1:
                            {
                                if (xj.fm.screen.GameScreen.isKeyPressed(49152, false) && !confirmPending) {
                                    // A level of 6 or more takes the tabIndex 2 path. Lower levels
                                    // clear the keys, set the engine busy and take tabIndex 1.
                                    // While the dialog is open its own paint takes this key.
                                    if (config.levels[itemIndex] >= 6) {
                                        tabIndex = 2;
                                        confirmPending = true;
                                        break;
                                    }
                                    xj.fm.screen.GameScreen.clearInput();
                                    xj.fm.screen.GameScreen.setSuppressInput(true);
                                    tabIndex = 1;
                                    confirmPending = true;
                                    break;
                                }
                                if (xj.fm.screen.GameScreen.isKeyPressed(1024, false) && !confirmPending) {
                                    // In this tab itemIndex only takes the values 0 and 1.
                                    itemIndex = itemIndex > 0 ? --itemIndex : 0;
                                    break;
                                }
                                if (xj.fm.screen.GameScreen.isKeyPressed(2048, false) && !confirmPending) {
                                    itemIndex = itemIndex <= 0 ? ++itemIndex : 1;
                                }
                                break dispatch;
                            }
                        case 2:
                            {
                                if (confirmIndex == 0) {
                                    if (xj.fm.screen.GameScreen.isKeyPressed(1024, false)) {
                                        resetScroll();
                                        if (player.bags[0] != null && player.bags[0].size() > 0) {
                                            if (itemIndex == 0 && pageOffset > 0) {
                                                pageOffset--;
                                            }
                                            // The index is decremented first and then clamped to
                                            // 0. At row 0 the page scrolls up one entry instead of
                                            // the row moving.
                                            itemIndex = --itemIndex < 0 ? 0 : itemIndex;
                                            break;
                                        }
                                        break dispatch;
                                    }
                                    if (xj.fm.screen.GameScreen.isKeyPressed(2048, false)) {
                                        resetScroll();
                                        int size;
                                        if (player.bags[0] != null && (size = player.bags[0].size()) > 0) {
                                            // itemIndex is the row on screen (0 to pageRows - 1) and
                                            // pageOffset is the first list entry shown, so the
                                            // chosen entry is pageOffset + itemIndex. Only moving
                                            // down from the last row scrolls the page. Example:
                                            // size 10 and pageRows 4 give a pageOffset of at most 6,
                                            // which shows entries 6 to 9.
                                            if (itemIndex == pageRows - 1 && ++pageOffset > size - pageRows) {
                                                pageOffset = size - pageRows;
                                            }
                                            itemIndex = ++itemIndex > pageRows - 1 ? pageRows - 1 : itemIndex;
                                            break;
                                        }
                                        break dispatch;
                                    }
                                    if (xj.fm.screen.GameScreen.isKeyPressed(49152, false)) {
                                        Vector bag;
                                        if (player.bags[0] != null && (bag = player.bags[0]).size() > 0) {
                                            chosenItem = (Item) bag.elementAt(pageOffset + itemIndex);
                                            buildActionMenu(chosenItem);
                                            break;
                                        }
                                        break dispatch;
                                    }
                                    if (xj.fm.screen.GameScreen.isKeyPressed(65536, false) && !confirmPending) {
                                        clearActionMenu();
                                        break;
                                    }
                                    break dispatch;
                                }
                                // From here on confirmIndex is non-zero. confirmPending is forced
                                // true every tick, so the back and tab keys checked at the top of
                                // this state stay ignored while the action list is open.
                                confirmPending = true;
                                if (xj.fm.screen.GameScreen.isKeyPressed(1024, false) && !detailOpen) {
                                    if (actionIndex == 0 && actionScroll > 0) {
                                        actionScroll--;
                                    }
                                    actionIndex--;
                                    actionIndex = actionIndex < 0 ? 0 : actionIndex;
                                    break;
                                }
                                if (xj.fm.screen.GameScreen.isKeyPressed(2048, false) && !detailOpen) {
                                    // The action list shows two rows: actionIndex is 0 or 1 and
                                    // actionScroll shifts the window. With length 2 or more,
                                    // actionScroll stops at length - 2. Example: 4 names allow a
                                    // scroll of 0 to 2, so actionIndex + actionScroll reaches at
                                    // most 3.
                                    int length = actionNames.length;
                                    if (actionIndex == 1) {
                                        int limit;
                                        if (2 <= length) {
                                            limit = length - 2;
                                        } else {
                                            limit = length;
                                        }
                                        if (actionScroll < limit) {
                                            actionScroll++;
                                        }
                                    }
                                    actionIndex++;
                                    actionIndex = actionIndex > 1 ? 1 : actionIndex;
                                    break;
                                }
                                if (xj.fm.screen.GameScreen.isKeyPressed(49152, false) && !detailOpen) {
                                    xj.fm.screen.GameScreen.clearInput();
                                    int selected = actionIndex + actionScroll;
                                    // Actions are matched by their text, so these literals must
                                    // equal the strings held in actionNames character for
                                    // character.
                                    if (actionNames[selected].equals("\u4f7f\u7528")) {
                                        // Item id 6 is refused here with a message and is neither
                                        // used nor consumed.
                                        if (chosenItem != null && chosenItem.itemId == 6) {
                                            showMessage("\u4eba\u7269\u672a\u6b7b\u4ea1\uff0c\u4e0d\u53ef\u4f7f\u7528", false,
                                                    false, (byte) 1);
                                            break;
                                        }
                                        // The item is used on the hero before it is consumed from
                                        // the bag. The cursor is then clamped to the bag size
                                        // after consumption, so it cannot point past an entry that
                                        // is gone.
                                        Item.applyEffect(chosenItem, player);
                                        Item.consume(player, chosenItem);
                                        clampScroll(player.bags[0].size());
                                        clearActionMenu();
                                        confirmPending = false;
                                        break;
                                    }
                                    if (actionNames[selected].equals("\u9576\u5d4c")) {
                                        // While detailOpen is set, the up, down and confirm checks
                                        // of this list are skipped.
                                        detailOpen = true;
                                        break;
                                    }
                                    if (actionNames[selected].equals("\u53d6\u6d88")) {
                                        clearActionMenu();
                                        confirmPending = false;
                                    }
                                }
                                break dispatch;
                            }
                        case 3:
                            {
                                if (xj.fm.screen.GameScreen.isKeyPressed(1024, false)) {
                                    resetScroll();
                                    itemIndex = itemIndex > 0 ? --itemIndex : 0;
                                    break;
                                }
                                if (xj.fm.screen.GameScreen.isKeyPressed(2048, false)) {
                                    resetScroll();
                                    // The skill cursor is clamped between 0 and skills.length - 1
                                    // and does not wrap.
                                    itemIndex = itemIndex < player.skillNames.length - 1 ? ++itemIndex : player.skillNames.length - 1;
                                }
                                break dispatch;
                            }
                        case 4:
                            {
                                if (confirmIndex == 0) {
                                    if (xj.fm.screen.GameScreen.isKeyPressed(1024, false)) {
                                        resetScroll();
                                        if (player.bags[1] != null && player.bags[1].size() > 0) {
                                            if (itemIndex == 0 && pageOffset > 0) {
                                                pageOffset--;
                                            }
                                            itemIndex = --itemIndex < 0 ? 0 : itemIndex;
                                            break dispatch;
                                        }
                                        break;
                                    }
                                    if (xj.fm.screen.GameScreen.isKeyPressed(2048, false)) {
                                        resetScroll();
                                        int size;
                                        if (player.bags[1] != null && (size = player.bags[1].size()) > 0) {
                                            if (itemIndex == pageRows - 1 && ++pageOffset > size - pageRows) {
                                                pageOffset = size - pageRows;
                                            }
                                            itemIndex = ++itemIndex > pageRows - 1 ? pageRows - 1 : itemIndex;
                                            break dispatch;
                                        }
                                        break;
                                    }
                                    if (xj.fm.screen.GameScreen.isKeyPressed(49152, false)) {
                                        Vector bag;
                                        if (player.bags[1] != null && (bag = player.bags[1]).size() > 0) {
                                            chosenItem = (Item) bag.elementAt(pageOffset + itemIndex);
                                            buildActionMenu(chosenItem);
                                            break dispatch;
                                        }
                                        break;
                                    }
                                    if (xj.fm.screen.GameScreen.isKeyPressed(65536, false) && !confirmPending) {
                                        clearActionMenu();
                                        break dispatch;
                                    }
                                    break;
                                }
                                confirmPending = true;
                                if (xj.fm.screen.GameScreen.isKeyPressed(1024, false)) {
                                    if (actionIndex == 0 && actionScroll > 0) {
                                        actionScroll--;
                                    }
                                    actionIndex--;
                                    actionIndex = actionIndex < 0 ? 0 : actionIndex;
                                    break dispatch;
                                }
                                if (xj.fm.screen.GameScreen.isKeyPressed(2048, false)) {
                                    int length = actionNames.length;
                                    if (actionIndex == 1) {
                                        int limit;
                                        if (2 <= length) {
                                            limit = length - 2;
                                        } else {
                                            limit = length;
                                        }
                                        if (actionScroll < limit) {
                                            actionScroll++;
                                        }
                                    }
                                    actionIndex++;
                                    actionIndex = actionIndex > 1 ? 1 : actionIndex;
                                    break dispatch;
                                }
                                if (xj.fm.screen.GameScreen.isKeyPressed(49152, false)) {
                                    int selected = actionIndex + actionScroll;
                                    if (actionNames[selected].equals("\u88c5\u5907")) {
                                        // The item is refused when its id already equals
                                        // equippedId; -1 in equippedId never counts as a match.
                                        if (chosenItem != null && chosenItem.itemId == player.equippedId && player.equippedId != -1) {
                                            showMessage("\u5df2\u88c5\u5907\uff0c\u4e0d\u53ef\u91cd\u590d", false, false,
                                                    (byte) 1);
                                            break dispatch;
                                        }
                                        // equippedId must be set before refreshEquipment so the
                                        // refresh sees the new item.
                                        player.equippedId = (short) chosenItem.itemId;
                                        player.applyConfig(config);
                                        clearActionMenu();
                                        confirmPending = false;
                                        break dispatch;
                                    }
                                    if (actionNames[selected].equals("\u53d6\u6d88")) {
                                        clearActionMenu();
                                        confirmPending = false;
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 4:
                {
                    // world map: move the marker to the neighbouring node
                    if (xj.fm.screen.GameScreen.isKeyPressed(4096, false) && busy) {
                        // nodeNeighbours column 2 is taken on 4096, 3 on 8192, 0 on 1024 and 1 on
                        // 2048. The marker position is copied from nodePositions before
                        // markerNode changes. Every value in nodeNeighbours must stay within 0 to 7,
                        // the eight rows of nodePositions.
                        markerX = nodePositions[nodeNeighbours[markerNode][2]][0];
                        markerY = nodePositions[nodeNeighbours[markerNode][2]][1];
                        markerNode = (byte) nodeNeighbours[markerNode][2];
                        break;
                    }
                    if (xj.fm.screen.GameScreen.isKeyPressed(8192, false) && busy) {
                        markerX = nodePositions[nodeNeighbours[markerNode][3]][0];
                        markerY = nodePositions[nodeNeighbours[markerNode][3]][1];
                        markerNode = (byte) nodeNeighbours[markerNode][3];
                        break;
                    }
                    if (xj.fm.screen.GameScreen.isKeyPressed(1024, false) && busy) {
                        markerX = nodePositions[nodeNeighbours[markerNode][0]][0];
                        markerY = nodePositions[nodeNeighbours[markerNode][0]][1];
                        markerNode = (byte) nodeNeighbours[markerNode][0];
                        break;
                    }
                    if (xj.fm.screen.GameScreen.isKeyPressed(2048, false) && busy) {
                        markerX = nodePositions[nodeNeighbours[markerNode][1]][0];
                        markerY = nodePositions[nodeNeighbours[markerNode][1]][1];
                        markerNode = (byte) nodeNeighbours[markerNode][1];
                        break;
                    }
                    if (xj.fm.screen.GameScreen.isKeyPressed(65536, false)) {
                        if (busy) {
                            busy = false;
                            if (busy) {
                                busy = false;
                            }
                            // 222, 188 is nodePositions[0], so leaving the map puts the marker
                            // back on node 0.
                            markerX = 222;
                            markerY = 188;
                            markerNode = 0;
                            ImageAssets.bigMap = null;
                            ImageAssets.yuandiImg = null;
                            ImageAssets.stageName = null;
                            ImageAssets.cornerOrnament = null;
                            ImageAssets.roleInfoButton = null;
                            // The animation is released before its reference is dropped. The
                            // images are only freed when busy was set on entry.
                            MapData.release(ImageAssets.starAnim);
                            ImageAssets.starAnim = null;
                            System.gc();
                            popState();
                            System.gc();
                        }
                        state = 15;
                        break;
                    }
                    if (xj.fm.screen.GameScreen.isKeyPressed(49152, false)) {
                        // markerNode is the node index passed to travel.
                        Level.enterStage(player, markerNode);
                    }
                    return;
                }
            case 5:
                {
                    // shop: the last list holds the hero's own items for selling
                    checkSaveDone();
                    // mode -1 is browsing. Any other mode is the trade dialog, and mode 2 only
                    // waits to be dismissed.
                    if (mode == DIALOG_HIDDEN) {
                        if (xj.fm.screen.GameScreen.isKeyPressed(49152, false)) {
                            if (itemLists[tabIndex] != null && itemLists[tabIndex].size() > 0) {
                                // The last list is the sell list: its entries are the hero's own
                                // items, priced from the template. Other lists are bought at
                                // Hero.priceOf, through a fresh Item made from the template.
                                if (tabIndex >= itemLists.length - 1) {
                                    selectedItem = (Item) itemLists[tabIndex].elementAt(itemIndex + pageOffset);
                                    setupMode((byte) 1, ItemRegistry.findItem(selectedItem.itemId).level);
                                    break;
                                }
                                Item listed = (Item) itemLists[tabIndex].elementAt(itemIndex + pageOffset);
                                Item template = ItemRegistry.findItem(listed.itemId);
                                selectedItem = new Item(template.itemId);
                                if (player.getGold() < Hero.priceOf(selectedItem.itemId)) {
                                    showMessage("\u91d1\u5e01\u4e0d\u8db3", false, false, (byte) 1);
                                    break;
                                }
                                setupMode((byte) 0, Hero.priceOf(selectedItem.itemId));
                            }
                        } else {
                            if (xj.fm.screen.GameScreen.isKeyPressed(65536, false)) {
                                // Leaving the shop drops the lists and shop images before
                                // restoring the state. An interrupted event is then resumed.
                                itemLists = null;
                                ImageAssets.releaseShopImages();
                                ItemRegistry.unloadItemIntros();
                                popState();
                                if (current != null) {
                                    xj.fm.screen.GameScreen.setSuppressInput(true);
                                    clearCurrent(current);
                                    resumeEvent();
                                }
                                if (busy) {
                                    busy = false;
                                }
                                System.gc();
                                break;
                            }
                            if (xj.fm.screen.GameScreen.isKeyPressed(4096, false)) {
                                resetScroll();
                                // The cursor and paging reset only when the tab actually changes,
                                // not when already at the first tab. pageRows becomes 0, which keeps
                                // the down key inert until it is set again.
                                if (tabIndex != 0) {
                                    itemIndex = 0;
                                    pageOffset = 0;
                                    pageRows = 0;
                                }
                                tabIndex = --tabIndex < 0 ? (byte) 0 : tabIndex;
                                break;
                            }
                            if (xj.fm.screen.GameScreen.isKeyPressed(8192, false)) {
                                resetScroll();
                                // The same reset applies at the other end; the tab stays clamped
                                // to the last list.
                                if (tabIndex != itemLists.length - 1) {
                                    itemIndex = 0;
                                    pageOffset = 0;
                                    pageRows = 0;
                                }
                                tabIndex = (byte) (++tabIndex > itemLists.length - 1 ? itemLists.length - 1 : (int) tabIndex);
                                break;
                            }
                            if (xj.fm.screen.GameScreen.isKeyPressed(1024, false)) {
                                resetScroll();
                                if (itemLists[tabIndex] != null && itemLists[tabIndex].size() > 0) {
                                    if (itemIndex == 0) {
                                        pageOffset = --pageOffset < 0 ? 0 : pageOffset;
                                    }
                                    itemIndex = --itemIndex < 0 ? 0 : itemIndex;
                                    break;
                                }
                            } else if (xj.fm.screen.GameScreen.isKeyPressed(2048, false)) {
                                resetScroll();
                                int size;
                                if (itemLists[tabIndex] != null && (size = itemLists[tabIndex].size()) > 0) {
                                    // A down key press does nothing while pageRows is 0.
                                    if (pageRows > 0 && size > 0) {
                                        if (itemIndex == pageRows - 1 && ++pageOffset > size - pageRows) {
                                            pageOffset = size - pageRows;
                                        }
                                        itemIndex = ++itemIndex > pageRows - 1 ? pageRows - 1 : itemIndex;
                                    }
                                    break;
                                }
                            }
                        }
                    } else {
                        if (mode != DIALOG_HIDDEN) {
                            if (mode == DIALOG_MESSAGE) {
                                // 114688 is 65536 | 49152, so any of those keys closes the dialog.
                                if (xj.fm.screen.GameScreen.isKeyPressed(114688, false)) {
                                    clearMode();
                                }
                                break;
                            }
                            if (xj.fm.screen.GameScreen.isKeyPressed(1024, false)) {
                                // Quantity goes up on 1024 and down on 2048, within 1 to max. When
                                // buying, max is what the gold covers, capped at 99; when selling,
                                // it is the stack count, capped at 99. Example: 350 gold at price
                                // 40 gives max 8, and quantity 5 gives an amount of 200.
                                int max;
                                if (tabIndex < itemLists.length - 1) {
                                    if ((max = player.getGold() / Hero.priceOf(selectedItem.itemId)) > 99) {
                                        max = 99;
                                    }
                                } else if ((max = selectedItem.count) > 99) {
                                    max = 99;
                                }
                                quantity++;
                                quantity = (byte) (quantity > max ? max : (int) quantity);
                                amount = quantity * (tabIndex < itemLists.length - 1 ? Hero.priceOf(selectedItem.itemId) : ItemRegistry.findItem(selectedItem.itemId).level);
                                break;
                            }
                            if (xj.fm.screen.GameScreen.isKeyPressed(2048, false)) {
                                quantity--;
                                quantity = quantity <= 0 ? (byte) 1 : quantity;
                                amount = quantity * (tabIndex < itemLists.length - 1 ? Hero.priceOf(selectedItem.itemId) : ItemRegistry.findItem(selectedItem.itemId).level);
                                break;
                            }
                            if (xj.fm.screen.GameScreen.isKeyPressed(49152, false)) {
                                if (tabIndex < itemLists.length - 1) {
                                    // Categories marked separate get one Item per unit. Other
                                    // categories get a single Item carrying the whole count.
                                    if (ItemRegistry.categories[ItemRegistry.findItem(selectedItem.itemId).slotIndex].visible) {
                                        byte total = quantity;
                                        for (byte n = 0; n < total; n++) {
                                            Item bought = new Item(selectedItem.itemId);
                                            player.addItem(bought);
                                        }
                                    } else {
                                        selectedItem.setCount(quantity);
                                        player.addItem(selectedItem);
                                    }
                                    // The sell list is rebuilt from the hero after each trade so
                                    // that the last tab matches the bag.
                                    itemLists[itemLists.length - 1] = player.getUsableItems();
                                    player.gold -= amount;
                                    // Gold is floored at 0 after paying.
                                    if (player.gold <= 0) {
                                        player.gold = 0;
                                    }
                                } else {
                                    // The position is looked up before the count drops, so a stack
                                    // sold down to 0 can be removed from the list.
                                    int position = itemLists[tabIndex].indexOf(selectedItem);
                                    selectedItem.count -= quantity;
                                    if (selectedItem.count <= 0) {
                                        itemLists[tabIndex].removeElementAt(position);
                                    }
                                    itemLists[itemLists.length - 1] = player.getUsableItems();
                                    player.addGold(amount);
                                    // The cursor is clamped against the rebuilt sell list, which
                                    // may be shorter.
                                    clampScroll(itemLists[itemLists.length - 1].size());
                                }
                                clearMode();
                                break;
                            }
                            if (xj.fm.screen.GameScreen.isKeyPressed(65536, false)) {
                                clearMode();
                            }
                        }
                    }
                    return;
                }
            case 6:
            case 41:
                handleVolumeKeys();
                return;
            case 7:
            case 42:
                handleScrollKeys();
                return;
            case 15:
                {
                    // main menu; a choice is taken only once its icon animation has finished
                    if (xj.fm.screen.GameScreen.isKeyPressed(1024, false) && !busy && menuAnimFrame >= MapData.cellCount(ImageAssets.mainMenuAnim, menuIndex) - 1) {
                        menuIndex = menuIndex > 0 ? --menuIndex : (byte) 5;
                        menuAnimFrame = 0;
                        break;
                    }
                    if (xj.fm.screen.GameScreen.isKeyPressed(2048, false) && !busy && menuAnimFrame >= MapData.cellCount(ImageAssets.mainMenuAnim, menuIndex) - 1) {
                        menuIndex = menuIndex < 5 ? ++menuIndex : (byte) 0;
                        menuAnimFrame = 0;
                        break;
                    }
                    // With busy set, back only clears busy. Otherwise the menu cursor resets and
                    // the previous state returns.
                    if (xj.fm.screen.GameScreen.isKeyPressed(65536, false)) {
                        if (busy) {
                            busy = false;
                            break;
                        }
                        menuIndex = 0;
                        menuAnimFrame = 0;
                        popState();
                        break;
                    }
                    if (xj.fm.screen.GameScreen.isKeyPressed(49152, false) && !busy && menuAnimFrame >= MapData.cellCount(ImageAssets.mainMenuAnim, menuIndex) - 1) {
                        // busy is set before a sub-screen opens. The role and map screens free
                        // their images on back only while it is set.
                        busy = true;
                        // Adding 3 maps the six entries 0 to 5 onto cases 3 to 8.
                        switch (menuIndex + 3) {
                            case 3:
                                {
                                    pushState(state);
                                    ImageAssets.bagPanel = DrawUtil.loadImage(ImageAssets.bagPanel, "/must/infoBackImg.png");
                                    ImageAssets.tabButton = DrawUtil.loadImage(ImageAssets.tabButton, "/must/nameBoxImg.png");
                                    ImageAssets.infoChooseImg = DrawUtil.loadImage(ImageAssets.infoChooseImg, "/must/infoChooseImg.png");
                                    ImageAssets.infoNameImg = DrawUtil.loadImage(ImageAssets.infoNameImg, "/must/infoNameImg.png");
                                    ImageAssets.roleInfoButton = DrawUtil.loadImage(ImageAssets.roleInfoButton, "/must/roleInfoButton.png");
                                    ImageAssets.cornerOrnament = DrawUtil.loadImage(ImageAssets.cornerOrnament, "/must/choosePoint.png");
                                    ImageAssets.statDigits = DrawUtil.loadImage(ImageAssets.statDigits, "/must/roleInfoNum.png");
                                    ImageAssets.numBF = DrawUtil.loadImage(ImageAssets.numBF, "/must/numBF.png");
                                    ImageAssets.footerIcon = DrawUtil.loadImage(ImageAssets.footerIcon, "/must/weaponImg.png");
                                    ImageAssets.weaponTraceImg = DrawUtil.loadImage(ImageAssets.weaponTraceImg, "/must/weaponTraceImg.png");
                                    ImageAssets.cardImage = DrawUtil.loadImage(ImageAssets.cardImage, "/must/arrowsImg.png");
                                    ImageAssets.bottomPanel = DrawUtil.loadImage(ImageAssets.bottomPanel, "/must/clothesImg.png");
                                    ImageAssets.collectImg = DrawUtil.loadImage(ImageAssets.collectImg, "/item/collectImg.png");
                                    ImageAssets.slot = DrawUtil.loadImage(ImageAssets.slot, "/item/itemInsideImg.png");
                                    tabIndex = 0;
                                    itemIndex = 0;
                                    pageOffset = 0;
                                    actionType = 0;
                                    String[] tabNames = {"\u72b6\u6001", "\u88c5\u5907", "\u9053\u5177", "\u6280\u80fd",
                                            "\u6536\u85cf"};
                                    startScroll(true);
                                    state = 3;
                                    break dispatch;
                                }
                            case 4:
                                pushState(state);
                                ImageAssets.bigMap = DrawUtil.loadImage(ImageAssets.bigMap, "/must/bigMap.png");
                                ImageAssets.yuandiImg = DrawUtil.loadImage(ImageAssets.yuandiImg, "/must/yuandi.png");
                                ImageAssets.stageName = DrawUtil.loadImage(ImageAssets.stageName, "/must/stageName.png");
                                ImageAssets.cornerOrnament = DrawUtil.loadImage(ImageAssets.cornerOrnament, "/must/choosePoint.png");
                                ImageAssets.roleInfoButton = DrawUtil.loadImage(ImageAssets.roleInfoButton, "/must/roleInfoButton.png");
                                // The star animation is loaded only when none is held, so it is
                                // reused until the map screen releases it.
                                if (ImageAssets.starAnim == null) {
                                    ImageAssets.starAnim = new MapData("/must/star.ani");
                                }
                                state = 4;
                                break dispatch;
                            case 5:
                                openShop(true);
                                break dispatch;
                            case 6:
                                showSoundMenu();
                                break dispatch;
                            case 7:
                                showHelp();
                                break dispatch;
                            case 8:
                                xj.fm.screen.GameScreen.clearInput();
                                showMessage("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", true, true, (byte) 0);
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
            case 17:
                return;
            case 21:
                {
                    // choice dialog: wait for the slide-in before taking keys
                    animStep += 4;
                    animStep = animStep >= 0 ? (byte) 0 : animStep;
                    if (animStep >= 0) {
                        if (xj.fm.screen.GameScreen.isKeyPressed(1024, true)) {
                            optionIndex--;
                            // The option cursor wraps at both ends.
                            optionIndex = (byte) (optionIndex < 0 ? dialogOptions.length - 1 : (int) optionIndex);
                            break;
                        }
                        if (xj.fm.screen.GameScreen.isKeyPressed(2048, true)) {
                            optionIndex++;
                            optionIndex = optionIndex > dialogOptions.length - 1 ? (byte) 0 : optionIndex;
                            break;
                        }
                        if (xj.fm.screen.GameScreen.isKeyPressed(114688, true)) {
                            popState();
                            clearCurrent(current);
                            resumeEvent();
                            // The branch is picked from optionBranches before optionBranches is
                            // dropped. State and event are restored first, so the new dialog
                            // starts from the resumed event.
                            Vector branch = findRecord(optionBranches, optionTargets[optionIndex]);
                            dialogRows = null;
                            optionBranches = null;
                            startSequence(branch, firstGroupIndex, false, false);
                        }
                    }
                    return;
                }
            case 22:
                {
                    // tutorial: each step waits for its own keys
                    dialogSlide += 4;
                    dialogSlide = dialogSlide >= 0 ? (byte) 0 : dialogSlide;
                    if (dialogSlide >= 0) {
                        switch (dialogStyle) {
                            case 0:
                                if (xj.fm.screen.GameScreen.isKeyPressed(114688, true)) {
                                    reset();
                                    break dispatch;
                                }
                                break;
                            case 1:
                                if (xj.fm.screen.GameScreen.isKeyPressed(2, true)) {
                                    reset();
                                    break dispatch;
                                }
                                break;
                            case 2:
                                if (xj.fm.screen.GameScreen.isKeyPressed(1028, true)) {
                                    reset();
                                    break dispatch;
                                }
                                break;
                            case 3:
                                if (xj.fm.screen.GameScreen.isKeyPressed(8, true)) {
                                    reset();
                                    break dispatch;
                                }
                                break;
                            case 4:
                                if (xj.fm.screen.GameScreen.isKeyPressed(4112, true)) {
                                    reset();
                                    break dispatch;
                                }
                                break;
                            case 5:
                                if (xj.fm.screen.GameScreen.isKeyPressed(16416, true)) {
                                    reset();
                                    break dispatch;
                                }
                                break;
                            case 6:
                                if (xj.fm.screen.GameScreen.isKeyPressed(8256, true)) {
                                    reset();
                                    break dispatch;
                                }
                                break;
                            case 8:
                                if (xj.fm.screen.GameScreen.isKeyPressed(2304, true)) {
                                    reset();
                                    break dispatch;
                                }
                                break;
                            case 9:
                                if (xj.fm.screen.GameScreen.isKeyPressed(512, true)) {
                                    reset();
                                    break dispatch;
                                }
                                break;
                            case 10:
                                if (xj.fm.screen.GameScreen.isKeyPressed(262144, true)) {
                                    reset();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
            case 23:
                return;
            case 24:
                {
                    // 98304 is 65536 | 32768.
                    if (xj.fm.screen.GameScreen.isKeyPressed(98304, true)) {
                        popState();
                        clearCurrent(current);
                        resumeEvent();
                    }
                    return;
                }
            case 30:
                {
                    // play the animation once, then resume the event
                    if (animationFrame < MapData.cellCount(animation, animationAction) - 1) {
                        animationFrame++;
                        break;
                    }
                    animationFrame = 0;
                    MapData.release(animation);
                    animation = null;
                    if (current != null) {
                        popState();
                        clearCurrent(current);
                        resumeEvent();
                    }
                    return;
                }
            case 31:
                {
                    // scrolling text; ends on key press or once the last line has scrolled past
                    if (tipLines != null) {
                        int length = tipLines.length;
                        // The text scrolls up 2 units per tick. It ends on key 65536 or once the
                        // scroll passes 1.5 font heights minus the text height. Example:
                        // fontHeight 16 with 10 lines ends at 24 - 160 = -136.
                        tipScroll -= 2;
                        if (xj.fm.screen.GameScreen.isKeyPressed(65536, true) || tipScroll <= xj.fm.screen.GameScreen.fontHeight + (xj.fm.screen.GameScreen.fontHeight >> 1) - length * xj.fm.screen.GameScreen.fontHeight) {
                            xj.fm.screen.GameScreen.setSuppressInput(false);
                            xj.fm.screen.GameScreen.pendingScene = 1;
                        }
                    }
                    return;
                }
            case 36:
                {
                    if (xj.fm.screen.GameScreen.isKeyPressed(1024, false)) {
                        resetScroll();
                        selectedIndex--;
                        selectedIndex = (byte) (selectedIndex < 0 ? descriptions.length - 1 : (int) selectedIndex);
                        break;
                    }
                    if (xj.fm.screen.GameScreen.isKeyPressed(2048, false)) {
                        resetScroll();
                        selectedIndex++;
                        selectedIndex = selectedIndex > descriptions.length - 1 ? (byte) 0 : selectedIndex;
                        break;
                    }
                    if (xj.fm.screen.GameScreen.isKeyPressed(32768, false)) {
                        switch (selectedIndex) {
                            case 0:
                                // Entries 0 and 1 can be bought once each, guarded by their flags.
                                // Entries 2 and 3 can be bought again.
                                if (!player.doubleSouls) {
                                    applyPurchase(selectedIndex, 2);
                                    break;
                                }
                                showMessage("\u65e0\u9700\u91cd\u590d\u8d2d\u4e70\u3002", false, false, (byte) 1);
                                break;
                            case 1:
                                if (!player.boosted) {
                                    applyPurchase(selectedIndex, 2);
                                    break;
                                }
                                showMessage("\u65e0\u9700\u91cd\u590d\u8d2d\u4e70\u3002", false, false, (byte) 1);
                                break;
                            case 2:
                                {
                                    applyPurchase(selectedIndex, 2);
                                    break;
                                }
                            case 3:
                                {
                                    applyPurchase(selectedIndex, 2);
                                    break dispatch;
                                }
                            default:
                                break dispatch;
                        }
                    } else if (xj.fm.screen.GameScreen.isKeyPressed(65536, false)) {
                        title2 = null;
                        descriptions = null;
                        hints = null;
                        if (!busy && state != 36) {
                            busy = true;
                        }
                        ImageAssets.bagPanel = null;
                        ImageAssets.infoNameImg = null;
                        ImageAssets.cornerOrnament = null;
                        ImageAssets.roleInfoButton = null;
                        ImageAssets.cardImage = null;
                        System.gc();
                        popState();
                    }
                    return;
                }
            case 37:
                checkScrollEnd();
                return;
            case 48:
                {
                    // free look over the map while the keys are held
                    if (xj.fm.screen.GameScreen.isKeyPressed(1, true)) {
                        offsetX = 0;
                        offsetY = 0;
                        popState();
                        break;
                    }
                    if (xj.fm.screen.GameScreen.isKeyHeld(1024, true)) {
                        if (offsetY < 0) {
                            offsetY += 8;
                            break;
                        }
                    } else if (xj.fm.screen.GameScreen.isKeyHeld(2048, true)) {
                        // The offsets run from 0 down to where the quarter-scale map edge reaches
                        // 160 (or 120 for width). Example: mapHeight 1024 gives 256, so offsetY
                        // stops at -96.
                        if (offsetY + (MapRenderer.mapHeight >> 2) > 160) {
                            offsetY -= 8;
                            break;
                        }
                    } else if (xj.fm.screen.GameScreen.isKeyHeld(4096, true)) {
                        if (offsetX < 0) {
                            offsetX += 8;
                            break;
                        }
                    } else if (xj.fm.screen.GameScreen.isKeyHeld(8192, true) && offsetX + (MapRenderer.mapWidth >> 2) > 120) {
                        offsetX -= 8;
                    }
                    return;
                }
            default:
                {
                    Hero hero = player;
                    if (SavePoint.mapData != null) {
                        checkSaveDone();
                        // The save point animates at half the tick rate. Example: tick 13 with 4
                        // frames gives 13 / 2 % 4 = 2.
                        SavePoint.frame = (short) (xj.fm.screen.GameScreen.frameCounter / 2 % MapData.cellCount(SavePoint.mapData, 0));
                        (SavePoint.frameBounds = MapData.getFrameBox(SavePoint.mapData, 0, SavePoint.frame, false, false))
                                .setPosition(SavePoint.posX + SavePoint.frameBounds.x, SavePoint.posY + SavePoint.frameBounds.y);
                        if (!messageShown) {
                            // The save point only reacts in state 47, while the hero is not frozen
                            // and not in action state 15, 16, 18 or 19. Otherwise touched is
                            // cleared.
                            if (state == 47 && hero.action != 19 && hero.action != 15 && hero.action != 18 && hero.action != 16
                                    && DrawUtil.intersects(SavePoint.frameBounds, hero.getHitBox()) && !hero.frozen) {
                                SavePoint.showMarker = true;
                                if (xj.fm.screen.GameScreen.isKeyPressed(32, false)) {
                                    // The hero's position becomes the respawn point before the
                                    // confirmation is shown.
                                    hero.setSpawn(hero.offsetX, hero.offsetY);
                                    showMessage("\u662f\u5426\u5b58\u50a8\u6e38\u620f\uff1f", true, true, (byte) 0);
                                }
                            } else {
                                SavePoint.showMarker = false;
                            }
                        }
                    }
                    if (!messageShown) {
                        if (!player.isDefeated()) {
                            // Pending choices take priority over the hero's own script. Neither
                            // starts while state is 20 or a dialog is open.
                            if (state != 20 && !sequenceRunning) {
                                if (choices != null && choices.size() > 0) {
                                    startSequence(choices, (byte) 0, true, false);
                                } else if (player.groups != null && player.groups.size() > 0) {
                                    // The hero's script is parsed only when none is held. It is
                                    // then handed to currentList and cleared on the hero, so it
                                    // starts once instead of every tick.
                                    if (player.items == null) {
                                        player.setItems(findFirstUnmarked(player.groups));
                                    }
                                    if (player.items != null && player.items.size() > firstGroupIndex) {
                                        currentList = player.items;
                                        player.items = null;
                                        startSequence(currentList, firstGroupIndex, false, true);
                                    }
                                }
                            }
                            // the first trigger or scene object the hero touches starts its script
                            scan: {
                                int count = entries.size();
                                for (int index = 0; index < count; index++) {
                                    SpawnEvent trigger;
                                    if ((trigger = (SpawnEvent) entries.elementAt(index)).consumed && !sequenceRunning && !Enemy.fightActive) {
                                        Vector script;
                                        if (trigger.nodes == null) {
                                            script = findFirstUnmarked(trigger.links);
                                        } else {
                                            script = trigger.nodes;
                                        }
                                        // A trigger of dir 3 matches whichever way the hero faces;
                                        // any other dir must equal player.direction. A script
                                        // needs more than firstGroupIndex entries to be started.
                                        if ((trigger.dir == 3 || trigger.dir == player.direction) && DrawUtil.intersects(player.hitBox, trigger.bounds) && script != null
                                                && script.size() > firstGroupIndex) {
                                            trigger.nodes = script;
                                            currentList = trigger.nodes;
                                            trigger.nodes = null;
                                            if (readFlag(currentList)) {
                                                // The trigger is disabled before its dialog starts,
                                                // so it fires once. When readFlag refuses, the
                                                // trigger stays enabled and is tried again next
                                                // tick. Either way break scan ends the whole search,
                                                // so at most one trigger or object is handled per
                                                // tick. On that tick the scene object animation and
                                                // movement below are skipped too.
                                                trigger.consumed = false;
                                                startSequence(currentList, firstGroupIndex, false, false);
                                            }
                                            break scan;
                                        }
                                    }
                                }
                                if (roleSprites != null && roleSprites.size() > 0) {
                                    int objectCount = roleSprites.size();
                                    for (int i = 0; i < objectCount; i++) {
                                        RoleSprite object;
                                        if ((object = (RoleSprite) roleSprites.elementAt(i)).visible) {
                                            if (object.visible) {
                                                // An object advances one animation frame every
                                                // fourth tick. After the last frame of the row given
                                                // by its action, it wraps to frame 0.
                                                if (xj.fm.screen.GameScreen.frameCounter % 4 == 0) {
                                                    if (object.frameIndex < MapData.cellCount(object.animation, object.action) - 1) {
                                                        object.frameIndex++;
                                                    } else {
                                                        object.frameIndex = 0;
                                                    }
                                                }
                                                switch (object.action) {
                                                    case 0:
                                                        {
                                                            // An action 0 object moves UNIT_W px per tick along x
                                                            // toward timer, toward lower x when flipped. When it
                                                            // passes timer it is clamped onto timer and reset
                                                            // is called.
                                                            byte speed = RoleBase.UNIT_W;
                                                            if (object.active) {
                                                                if (object.isFlipped()) {
                                                                    object.offsetX -= speed;
                                                                    if (object.offsetX < object.timer) {
                                                                        object.offsetX = object.timer;
                                                                        if (object.offsetX == object.timer) {
                                                                            object.reset();
                                                                        }
                                                                    }
                                                                    break;
                                                                }
                                                                object.offsetX += speed;
                                                                if (object.offsetX > object.timer) {
                                                                    object.offsetX = object.timer;
                                                                    if (object.offsetX == object.timer) {
                                                                        object.reset();
                                                                    }
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                            }
                                            if (!sequenceRunning && !Enemy.fightActive) {
                                                if (DrawUtil.intersects(player.hitBox, object.buildFrame())) {
                                                    Vector script;
                                                    if (object.items == null) {
                                                        script = findFirstUnmarked(object.groups);
                                                    } else {
                                                        script = object.items;
                                                    }
                                                    if (script != null && script.size() > firstGroupIndex) {
                                                        object.setItems(script);
                                                        currentList = object.items;
                                                        object.items = null;
                                                        // Even when the script is not started here,
                                                        // currentList keeps it and the break out of scan
                                                        // skips the reset below. Pressing key 32 in the
                                                        // state 47 block further down can then start it on a
                                                        // later tick. The touch itself only starts the
                                                        // dialog when the hero's action is neither 0
                                                        // nor 1.
                                                        if (readFlag(currentList) && player.action != 0 && player.action != 1) {
                                                            startSequence(currentList, firstGroupIndex, false, false);
                                                        }
                                                        break scan;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // This is reached only when no scene object was touched.
                                    // Clearing currentList here stops key 32 from starting a
                                    // script the hero has walked away from. During a dialog or a
                                    // battle, currentList is left as it is.
                                    if (!sequenceRunning && !Enemy.fightActive) {
                                        currentList = null;
                                    }
                                }
                            }
                            // This whole block is skipped on a tick where 32768 is pressed while
                            // active is set and the hero is in none of action states 15, 16, 18
                            // or 19. Each key below is also ignored in those four action states.
                            if (state == 47 && (!xj.fm.screen.GameScreen.isKeyPressed(32768, false) || !active || player.action == 18 || player.action == 15
                                    || player.action == 16 || player.action == 19)) {
                                if (xj.fm.screen.GameScreen.isKeyPressed(65536, false) && active && player.action != 18 && player.action != 15 && player.action != 16
                                        && player.action != 19) {
                                    openPauseMenu();
                                } else if (xj.fm.screen.GameScreen.isKeyPressed(32, false) && player.action != 18 && player.action != 15 && player.action != 16
                                        && player.action != 19) {
                                    if (currentList != null) {
                                        startSequence(currentList, firstGroupIndex, false, false);
                                    }
                                } else if (xj.fm.screen.GameScreen.isKeyPressed(1, false) && player.action != 18 && player.action != 15 && player.action != 16
                                        && player.action != 19) {
                                    pushState(state);
                                    // Free look starts from the current view: the offsets are the
                                    // view position at a quarter scale and negated, and the state
                                    // is remembered so that key 1 in state 48 can go back to it.
                                    offsetX = -(MapRenderer.scrollX >> 2);
                                    offsetY = -(MapRenderer.scrollY >> 2);
                                    state = 48;
                                }
                            } else if (state == 47) {
                                // The left soft key beside the menu key is the shop button
                                // (/must/buttonShop.png next to buttonMenu): it opens the paid store.
                                // It loads the images that the store's back key frees, and the
                                // item slot its layout measures.
                                pushState(state);
                                ImageAssets.bagPanel = DrawUtil.loadImage(ImageAssets.bagPanel, "/must/infoBackImg.png");
                                ImageAssets.infoNameImg = DrawUtil.loadImage(ImageAssets.infoNameImg, "/must/infoNameImg.png");
                                ImageAssets.cornerOrnament = DrawUtil.loadImage(ImageAssets.cornerOrnament, "/must/choosePoint.png");
                                ImageAssets.roleInfoButton = DrawUtil.loadImage(ImageAssets.roleInfoButton, "/must/roleInfoButton.png");
                                ImageAssets.cardImage = DrawUtil.loadImage(ImageAssets.cardImage, "/must/arrowsImg.png");
                                ImageAssets.slot = DrawUtil.loadImage(ImageAssets.slot, "/item/itemInsideImg.png");
                                selectedIndex = 0;
                                refreshShop();
                                startScroll(true);
                                state = 36;
                            }
                            board.update(player);
                            player.update(config);
                            updateMonsters();
                            updateEnemies();
                            updatePickups();
                            updateMissiles(player);
                            fadeMessages();
                            Effect.update(player);
                            updateProps();
                            updateSlide();
                            // The map goes first and the camera follows the hero's move in the
                            // same tick. player.dirty is cleared last, so every updater above sees
                            // it.
                            player.dirty = false;
                        } else {
                            xj.fm.screen.GameScreen.pendingScene = 1;
                        }
                    }
                    // This second switch runs even while active is set or the hero is dead. States
                    // 13, 20 and 26 have their own updaters here.
                    switch (state) {
                        case 13:
                            scrollPage();
                            return;
                        case 20:
                            FadeTransition.update();
                            return;
                        case 26:
                            updateTimer();
                            return;
                        case 37:
                            checkScrollEnd();
                            break;
                        default:
                            break;
                    }
                    break;
                }
        }
    }

    /** 关闭对话并继续执行当前事件 */
    private void reset() {
        dialogLines = null;
        popState();
        pendingAction = -1;
        if (this.current != null) {
            // Ending the dialog resumes the current event: clearCurrent runs first, then
            // advanceSequence.
            this.clearCurrent(this.current);
            this.advanceSequence();
            return;
        }
    }

    /** 剧情等待 */
    private void updateTimer() {
        // Counts whole elapsed seconds, and integer division truncates. With waitSeconds 2, a
        // 1999 ms wait still counts as 1, so the event resumes only from 2000 ms.
        if (((System.currentTimeMillis() - this.lastTimeMillis) / 1000L) >= this.waitSeconds) {
            popState();
            this.waitSeconds = 0;
            this.lastTimeMillis = 0L;
            this.clearCurrent(this.current);
            this.advanceSequence();
        }
    }

    /** 显示游戏帮助 */
    public static void showHelp() {
        pushState(state);
        String helpTxt = DrawUtil.readText(("/help"));
        String help = DrawUtil.extractValue(helpTxt, ("@help"), ("|"));
        menuLabels = DrawUtil.wrapText(help, xj.fm.screen.GameScreen.font, menuPanelWidth - 24, false);
        // The visible line count comes from the panel height. With menuPanelHeight 185 and
        // fontHeight 16, that is (185 - 39) / 16 = 9 lines.
        labelCount = (short) ((menuPanelHeight - 24 - 15) / xj.fm.screen.GameScreen.fontHeight);
        // Caps the count for short texts, so the scroll range below never goes negative.
        if (menuLabels.length < labelCount) {
            labelCount = (short) menuLabels.length;
        }
        labelOffset = 0;
        state = 42;
    }

    /** 显示关于信息 */
    public static void showAbout() {
        pushState(state);
        String aboutTxt = DrawUtil.readText(("/tt"));
        String about = DrawUtil.extractValue(aboutTxt, ("@about"), ("\r\n"));
        menuLabels = DrawUtil.wrapText(about, xj.fm.screen.GameScreen.font, menuPanelWidth - 24, false);
        labelCount = (short) ((menuPanelHeight - 24 - 15) / xj.fm.screen.GameScreen.fontHeight);
        if (menuLabels.length < labelCount) {
            labelCount = (short) menuLabels.length;
        }
        labelOffset = 0;
        state = 43;
    }

    /** 显示音乐菜单 */
    public static void showSoundMenu() {
        pushState(state);
        soundMenuLabels = new String[3];
        soundMenuLabels[0] = "音乐设置";
        soundMenuLabels[1] = "背景音乐";
        soundMenuLabels[2] = "按左右调节音量";
        state = 41;
    }

    /** 更新音量按键逻辑 */
    public static void handleVolumeKeys() {
        if (xj.fm.screen.GameScreen.isKeyPressed(4096, true)) {
            // Decrements first, then clamps, keeping volume in 0..5. Reaching 0 also disables and
            // stops the music.
            MusicPlayer.volume = (byte) (--MusicPlayer.volume < 0 ? 0 : MusicPlayer.volume);
            MusicPlayer.getInstance().applyVolume();
            if (MusicPlayer.volume <= 0) {
                MusicPlayer.enabled = false;
                MusicPlayer.getInstance().stop();
                return;
            }

        } else if (xj.fm.screen.GameScreen.isKeyPressed(8192, true)) {
            // Increments and caps at 5. Raising the volume from 0 turns music back on before the
            // new level is applied.
            MusicPlayer.volume = (byte) (++MusicPlayer.volume > 5 ? 5 : MusicPlayer.volume);
            if (!MusicPlayer.enabled && MusicPlayer.volume > 0) {
                MusicPlayer.enabled = true;
                if (TitleMenu.menuActive) {
                    MusicPlayer.getInstance().playTrack((byte) 0, true);
                } else {
                    playMapMusic();
                }
            }
            MusicPlayer.getInstance().applyVolume();
        } else if (xj.fm.screen.GameScreen.isKeyPressed(65536, true)) {
            // Leaving clears the hint text and busy, then restores the state saved by
            // showSoundMenu.
            soundMenuLabels = null;
            if (busy) {
                busy = false;
            }
            popState();
        }
    }

    /** 菜单滚动的按键处理 */
    public static void handleScrollKeys() {
        if (xj.fm.screen.GameScreen.isKeyPressed(1024, false)) {
            labelOffset = (short) (--labelOffset < 0 ? 0 : labelOffset);
        } else if (xj.fm.screen.GameScreen.isKeyPressed(2048, false)) {
            if (menuLabels.length > labelCount) {
                // The highest offset is length minus visible lines. With 20 lines and 9 visible,
                // the offset stays in 0..11.
                labelOffset = (short) (++labelOffset > menuLabels.length - labelCount ? menuLabels.length - labelCount
                        : labelOffset);
            }
        } else if (xj.fm.screen.GameScreen.isKeyPressed(65536, false)) {
            if (state == 42 || state == 7) {
                menuLabels = null;
                if (busy) {
                    busy = false;
                }
                popState();
            } else if (state == 43) {
                menuLabels = null;
                if (busy) {
                    busy = false;
                }
                popState();
            }
        }
    }

    /** 滚动显示范围的计算 */
    private static void clampScroll(int total) {
        // If every item fits in pageRows rows, paging resets and itemIndex is pulled back to the
        // last item. An empty list (total 0) leaves itemIndex at -1.
        if (total <= pageRows) {
            pageOffset = 0;
            itemIndex = (itemIndex >= total) ? (total - 1) : itemIndex;
        } else {
            // Otherwise the page start is capped at total - pageRows. With 10 items and 4 rows, it
            // is at most 6.
            pageOffset = (pageOffset >= total - pageRows) ? (total - pageRows) : pageOffset;
        }
    }

    /** 操作低栏按钮显示 */
    private void buildActionMenu(Item item) {
        // A non-zero confirmIndex marks the action bar as open. clearActionMenu sets it back to 0.
        confirmIndex = 1;
        actionIndex = 0;
        actionScroll = 0;
        int cat = ItemRegistry.findItem(item.itemId).slotIndex;
        actionNames = new String[2];
        // Checks run in this order: a visible category gives the first label, then a non-sellable
        // item, then everything else.
        if (ItemRegistry.categories[cat].visible) {
            actionNames[0] = "装备";
        } else if (!(ItemRegistry.findItem(item.itemId)).sellable) {
            actionNames[0] = "使用";
        } else {
            actionNames[0] = "镶嵌";
        }

        actionNames[1] = "取消";
    }

    /** 清理低栏 */
    private void clearActionMenu() {
        confirmIndex = 0;
        actionNames = null;
    }

    /** 剧情故事播放背景处理 */
    private void scrollPage() {
        if (state != 13) {
            return;
        }
        if (player.action == 11) {
            MapRenderer.followTarget(player);
        }
        // The page slides in 4 px per frame up to 0. Keys are ignored until it arrives.
        offset = (short) (offset + 4);
        offset = (short) (offset >= 0 ? 0 : offset);
        if (offset < 0) {
            return;
        }
        if (this.lines == null || this.lines.length < 0) {
            if (xj.fm.screen.GameScreen.isKeyPressed(114688, true) && this.current != null) {
                closeNpcDialog();
            }
            return;
        }
        // Each press shows one more line until the last page. With 10 lines and 4 shown, firstLine
        // runs 0..6, and the next press leaves.
        if (xj.fm.screen.GameScreen.isKeyPressed(114688, true) && this.current != null) {
            if (this.firstLine < this.lines.length - this.lineCount) {
                this.firstLine++;
            } else {
                closeNpcDialog();
            }
        }
    }

    /** 遮罩展开与收起动画，结束后继续当前事件 */
    private void updateSlide() {
        if (!this.dimScreen) {
            return;
        }
        // Moving dimHeight past swipeEnd makes this equality true only once, so the event resumes
        // a single time while the mask stays shown.
        if (this.swipeEnabled && this.dimHeight == this.swipeEnd) {
            this.dimHeight = (short) (this.dimHeight + 1);

            this.clearCurrent(this.current);
            this.advanceSequence();
            return;
        }
        if (!this.swipeEnabled && this.dimHeight == 0) {
            // Setting -1 stops the closing branch from firing again, and the mask is hidden before
            // the event resumes.
            this.dimHeight = (short) (this.dimHeight - 1);

            this.dimScreen = false;

            this.clearCurrent(this.current);
            this.advanceSequence();
            return;
        }
        if (this.swipeEnabled && this.dimHeight < this.swipeEnd) {
            // Moves 5 px per frame, clamped to the end. With swipeEnd 52 the steps are 0, 5 … 50,
            // 52, and the next frame continues the event.
            this.dimHeight = (short) (this.dimHeight + 5);
            this.dimHeight = this.dimHeight >= this.swipeEnd ? this.swipeEnd : this.dimHeight;
        } else if (!this.swipeEnabled && this.dimHeight > 0) {
            this.dimHeight = (short) (this.dimHeight - 5);
            this.dimHeight = (short) (this.dimHeight <= 0 ? 0 : this.dimHeight);
        }
    }

    /**
     * 对所有已激活、类型为 0、1、2 的怪物，逐个更新其 missiles 数组中的对象。
     */
    private static void updateMissiles(Hero hero) {
        if (monsters == null || monsters.length <= 0) {
            return;
        }
        // Every element must be non-null. Kinds 0–2 also need a non-null missiles array, whose
        // length is read as a byte.
        final int count = monsters.length;
        for (int i = 0; i < count; i++) {
            final Monster monster = monsters[i];

            if (!monster.visible) {
                continue;
            }

            switch (monster.roleId) {
                case 0:
                case 1:
                case 2: {
                    final byte n = (byte) monster.missiles.length;
                    for (byte j = 0; j < n; j++) {
                        // calcDamage is called again for every missile.
                        monster.missiles[j].update(hero, monster.calcDamage(hero.defense), (byte) 0, monster, config);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /** 暂停菜单：保存当前状态并设置菜单尺寸 */
    private static void openPauseMenu() {
        pushState(state);
        // This fixed panel size is what the help and about screens later use for wrap width and
        // line count.
        menuPanelWidth = 151;
        menuPanelHeight = 185;
        state = 15;
    }

    /** 刷新怪物 */
    private static void updateMonsters() {
        if (monsters != null && monsters.length > 0) {
            int n = monsters.length;
            for (int i = 0; i < n; i++) {
                monsters[i].updateAi(player, config);
            }
        }
        // The size is read once, so monsters added to spawnedMonsters during this loop wait until
        // the next frame.
        if (spawnedMonsters != null && spawnedMonsters.size() > 0) {
            int count = spawnedMonsters.size();
            for (int i = 0; i < count; i++) {
                Monster monster = (Monster) spawnedMonsters.elementAt(i);
                monster.updateAi(player, config);
            }
        }
    }

    /** 拾取动画更新检测 */
    private static void updateProps() {
        if (props == null) {
            return;
        }
        int animCount = props.size();
        for (int i = 0; i < animCount; i++) {
            SpriteFrame entry = (SpriteFrame) props.elementAt(i);
            // cell cycles through 0 to the last cell of the current action and then wraps to 0.
            if (entry.cell < MapData.cellCount(entry.mapData, entry.action) - 1) {
                entry.cell++;
            } else {
                entry.cell = 0;
            }
            // Overlap with the player while the entry is still at action 0 plays effect 3 at the
            // intersection point and switches the entry to action 1, so each prop acts once.
            if (entry.action == 0 && DrawUtil.intersects(player.getBaseFrame(), entry.build(null))) {
                int[] intersect = DrawUtil.hitPoint(player.getBaseFrame(), entry.build(null));
                Effect.add(new Effect((byte) 3, (short) intersect[0], (short) intersect[1], false));
                entry.action = 1;
                switch (entry.kind) {
                    case 0:
                        int libNum = entry.itemIds.length;
                        // Centres a row of pickups 30 px apart. With offsetX 100, width 40 and 3
                        // items, xpos = 100 + 20 - 45 = 75, giving 75, 105, 135.
                        int xpos = entry.offsetX + (entry.current.width >> 1) - (libNum * 30 / 2);
                        for (int j = 0; j < libNum; j++) {
                            addPickup(
                                    ItemRegistry.findItem(entry.itemIds[j]).slotIndex,
                                    entry.itemIds[j],
                                    ((short) (xpos + j * 30)),
                                    entry.offsetY,
                                    0);
                        }
                        break;
                    case 1:
                        MapRenderer.shake(1, 3);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /** 刷新所有敌人 */
    private static void updateEnemies() {
        int count;
        // The count is read once before updating.
        if ((count = enemies.size()) <= 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            Enemy enemy = (Enemy) enemies.elementAt(i);
            enemy.update(player, config);
        }
    }

    private static boolean readFlag(Vector list) {
        // Index 1 must hold a Boolean. A null or a different type fails at the cast or the
        // unboxing.
        return (Boolean) list.elementAt(1);
    }

    /**
     * 显示加载
     */
    public static void showLoading(int add, boolean complete) {
        // Only the first call resets progress and enters state 12. Later calls while loading just
        // add to the progress.
        if (state != 12) {
            if (ImageAssets.mainAnim == null) {
                ImageAssets.mainAnim = new MapData(("/main/zhujue.ani"));
            }
            loadTarget = 100;
            loadProgress = 0;
            if (barFrame != 0) {
                barFrame = (byte) 0;
            }
            state = 12;
            if (loadingTips != null) {
                String text = loadingTips[DrawUtil.randomInt(loadingTips.length)];
                loadingTipLines = DrawUtil.wrapText(text, xj.fm.screen.GameScreen.font, xj.fm.screen.GameScreen.screenWidth - 10, false);
            }
            xj.fm.screen.GameScreen.repaintScreen();
        }
        loadProgress += add;
        if (complete) {
            // Blocks here, filling to 100 in steps of 5 and repainting after each step.
            while (loadProgress < loadTarget) {
                loadProgress += 5;
                loadProgress = loadProgress > loadTarget ? loadTarget : loadProgress;
                xj.fm.screen.GameScreen.repaintScreen();
            }
        } else {
            // Caps partial progress at the target of 100.
            loadProgress = loadProgress > loadTarget ? loadTarget : loadProgress;
            xj.fm.screen.GameScreen.repaintScreen();
        }
    }

    /** 展示加载状态 */
    public static void drawLoading(Graphics g) {
        DrawUtil.resetClip(g);
        DrawUtil.setTextStyle(g, 0);

        g.setColor(16777215);
        if (loadingTipLines != null) {
            // Centres the text block vertically. With screenHeight 320, 3 lines and fontHeight 16,
            // drawing starts at 160 - 24 = 136.
            int by = xj.fm.screen.GameScreen.screenHeight / 2 - (loadingTipLines.length * xj.fm.screen.GameScreen.fontHeight) / 2;
            int count = loadingTipLines.length;
            for (int i = 0; i < count; i++) {
                g.drawString(loadingTipLines[i], (xj.fm.screen.GameScreen.screenWidth - xj.fm.screen.GameScreen.font.stringWidth(loadingTipLines[i])) / 2, by,
                        0);
                by += xj.fm.screen.GameScreen.fontHeight;
            }
        }
        // 进度条
        DrawUtil.drawSprite(g, ImageAssets.mainAnim, loadProgress + ((xj.fm.screen.GameScreen.screenWidth - 100) >> 1),
                xj.fm.screen.GameScreen.screenHeight - 20,
                2,
                barFrame, false);
        // Advances the progress-bar animation one cell per draw and wraps at the last cell.
        if (barFrame < MapData.cellCount(ImageAssets.mainAnim, 0) - 1) {
            barFrame = (byte) (barFrame + 1);
        } else {
            barFrame = (byte) 0;
        }
    }

    /**
     * Two switches on state run before the scene. The first clears to white except in states 22
     * and 23, which draw over what is already on screen. The second either draws a full-screen
     * state and returns, or falls into the game scene. The switch after the debug overlay adds
     * menu layers on top of that scene.
     */
    public final void paint(Graphics g) {
        switch (state) {
        
        case 22: 
        case 23:  
            break;
        default:          	  
            //clear screen
            DrawUtil.fillBackground(g, 0xFFFFFF);
            break;
        }
        switch (state) {
            case 17:
                return;
            case 12: 
                drawLoading(g);
                return;
            case 31: 
                int textY;
                if (this.tipLines != null) {
                    DrawUtil.resetClip(g);
                    DrawUtil.fillBackground(g, 0);
                    g.setColor(0xFFFFFF);
                    // The credits clip starts 1.5 lines down and is 3 lines shorter than the
                    // screen. With fontHeight 16 it begins at y = 24 and is screenHeight - 48 tall.
                    int textClipTop = xj.fm.screen.GameScreen.fontHeight + (xj.fm.screen.GameScreen.fontHeight >> 1);
                    int textClipHeight = xj.fm.screen.GameScreen.screenHeight - (xj.fm.screen.GameScreen.fontHeight * 3);
                    g.setClip(0, textClipTop, xj.fm.screen.GameScreen.screenWidth, textClipHeight);
                    for (textY = 0; textY < this.tipLines.length; ++textY) {
                        g.drawString(this.tipLines[textY], 10, this.tipScroll + (textY * xj.fm.screen.GameScreen.fontHeight), 0);
                    }
                    DrawUtil.resetClip(g);
                    // Anchor 40 is BOTTOM | RIGHT, which places the label in the bottom-right
                    // corner.
                    g.drawString("返回主菜单", xj.fm.screen.GameScreen.screenWidth, xj.fm.screen.GameScreen.screenHeight, 40);
                }
                return;
            case 24: 
                DrawUtil.fillBackground(g, 0);
                // Each frame raises the current caption's grey by 15, so black to white takes 17
                // frames (15 * 17 = 255). Then the next caption starts.
                if (this.fadeR < 255) {
                    this.fadeR += 15;
                    this.fadeB += 15;
                    this.fadeG += 15;
                    if (this.fadeR >= 255) {
                        this.fadeR = this.fadeG = this.fadeB = 0;
                        this.fadingCaption++;
                        // Clamping to the caption count leaves every line white once all have
                        // faded in. The fade keeps cycling but no line matches fadingCaption.
                        if (this.fadingCaption > this.captions.length) {
                            this.fadingCaption = (short)this.captions.length;
                        }                       
                    }
                }
                // Captions before the index are white, the current one carries the fade colour,
                // and later ones are black on black.
                for (textY = 0; textY < this.captions.length; ++textY) {
                	if (textY < this.fadingCaption) {
                		g.setColor(0xFFFFFF);
                	} else if (textY == this.fadingCaption) {
                		g.setColor(this.fadeR, this.fadeG, this.fadeB);
                	} else {
                		g.setColor(0);
                	}
                	g.drawString(this.captions[textY], 13, 10+textY*xj.fm.screen.GameScreen.fontHeight, 0);
                }
                return;
            default: 
                // A dead player gets a black screen. The break skips the whole scene and HUD but
                // still reaches the debug overlay and the state overlays below.
                if (player.defeated) {
                	DrawUtil.fillBackground(g, 0);
                	break;
                }
                // Draw order sets layering: map, markers, sprites, monsters, enemies, the player,
                // then footer, dialog, missiles and HUD on top.
                board.drawMap(g, player); //画地图
                SavePoint.drawMarker(g); //绘制存档点指示标记
                // The full black fill hides the map and markers only; everything drawn after it
                // stays visible.
                if (player.darkened) {
                	g.setColor(0x000000);
                	g.fillRect(0, 0, xj.fm.screen.GameScreen.screenWidth, xj.fm.screen.GameScreen.screenHeight);
                }
                if (player.action == 18 || player.action == 19) {
                	g.setColor(0);
                	g.fillRect(0, 0, xj.fm.screen.GameScreen.screenWidth, xj.fm.screen.GameScreen.screenHeight);
                }
                int i;
                Vector script;
                if (entries != null && entries.size() > 0) {
                    g.setColor(0xFF0000);
                    int entryCount = entries.size();
                    for (i = 0; i < entryCount; ++i) {
                        SpawnEvent trigger = (SpawnEvent)entries.elementAt(i);
                        // Only consumed events are highlighted. With no nodes list, the first
                        // unmarked list from links is used instead.
                        if (!trigger.consumed) continue;
                        if (trigger.nodes == null) {
                            script = findFirstUnmarked(trigger.links);
                        } else {
                            script = trigger.nodes;
                        }
                        if (script == null || script.size() <= this.firstGroupIndex) continue;

                        Integer.parseInt((String)script.elementAt(2));
                        DrawUtil.drawFrameRect(g, 0xFF0000, trigger.bounds, MapRenderer.scrollX, MapRenderer.scrollY);
                    }
                }
                if (props != null && props.size() > 0) {
                    int frameCount = props.size();
                    for (i = 0; i < frameCount; ++i) {
                        SpriteFrame frame = (SpriteFrame)props.elementAt(i);
                        // Only these frames get shakeOffset added to y.
                        DrawUtil.drawSprite(g, frame.mapData, frame.offsetX - MapRenderer.scrollX, frame.offsetY - MapRenderer.scrollY + MapRenderer.shakeOffset, frame.action, frame.cell, false);
                    }
                }
                if (roleSprites != null && roleSprites.size() > 0) {
                    int spriteCount = roleSprites.size();
                    for (int spriteIndex = 0; spriteIndex < spriteCount; ++spriteIndex) {
                        RoleSprite sprite;
                        sprite = (RoleSprite)roleSprites.elementAt(spriteIndex);
                        if (!sprite.visible) continue;

                        if (sprite.visible) {
                            String roleName = "";
                            DrawUtil.drawSprite(g, sprite.animation, sprite.offsetX - MapRenderer.scrollX, sprite.offsetY - MapRenderer.scrollY, sprite.action, sprite.frameIndex, sprite.flipped);
                            RoleRecord record = RoleBase.findRole(sprite.roleId);
                            if (record != null) {
                                roleName = record.name;
                            }
                            // Names are centred assuming 12 pixels per character and raised above
                            // the sprite by buildFrame().image, the font height and 3 pixels. A
                            // role not found in RoleBase gets an empty name.
                            DrawUtil.drawText(g, roleName, sprite.offsetX - MapRenderer.scrollX - (roleName.length() * 12 >> 1), sprite.offsetY - MapRenderer.scrollY - sprite.buildFrame().height - BitmapFont.getFontHeight() - 3, 0xFFFFFF, 997083);
                        }
                        if (sprite.items == null) {
                            script = findFirstUnmarked(sprite.groups);
                        } else {
                            script = sprite.items;
                        }
                        if (script == null || script.size() <= this.firstGroupIndex) continue;
                        Integer.parseInt((String)script.elementAt(2));
                    }
                }
                if (monsters != null && monsters.length > 0) {
                    int monsterCount = monsters.length;
                    for (i = 0; i < monsterCount; ++i) {
                        monsters[i].render(g);
                    }
                }
                if (spawnedMonsters != null && spawnedMonsters.size() > 0) {
                    int spawnedCount = spawnedMonsters.size();
                    for (i = 0; i < spawnedCount; ++i) {
                        ((Monster)spawnedMonsters.elementAt(i)).render(g);
                    }
                }
                int count;
                if (pickups != null && pickups.size() > 0) {
                    count = pickups.size();
                    if (count > 0) {
                        for (i = 0; i < count; ++i) {
                             ((MapSprite)pickups.elementAt(i)).draw(g);
                        }
                    }
                }
                if (enemies != null && enemies.size() > 0) {
                    count = enemies.size();
                    if (count > 0) {
                        for (i = 0; i < count; ++i) {
                            ((Enemy)enemies.elementAt(i)).paint(g);
                        }
                    }
                }
                player.draw(g);
               
                if (ImageAssets.overlayImage != null) {
                    // Footer target values 0, 1, 3, 5, 6 and 7 draw the same band at height minus
                    // the footer height. Other values draw none.
                    switch (Level.sceneId) {
                        case 0: {
                            MapRenderer.drawBackground(g, (short)(xj.fm.screen.GameScreen.screenHeight - ImageAssets.overlayImage.getHeight()));
                            break;
                        }
                        case 1:
                        case 3:
                        case 5:
                        case 6:
                        case 7: {
                            MapRenderer.drawBackground(g, (short)(xj.fm.screen.GameScreen.screenHeight - ImageAssets.overlayImage.getHeight()));
                            break;
						} default: {
                        	break;
                        }
                    }
                }
                if (dialogLines != null && dialogLines.length > 0) {
                    if (dialogStyle == 0) {
                        // Shift binds looser than multiply, so this is (lines * fontHeight) << 1.
                        // With 3 lines and fontHeight 16, type 0 gives 96 + 26 = 122; any other
                        // type gives 48 + 26 = 74.
                        textY = (dialogLines.length * xj.fm.screen.GameScreen.fontHeight << 1) + 26;
                    } else {
                        textY = 26 + dialogLines.length * xj.fm.screen.GameScreen.fontHeight;
                    }
                    // The top is centred using the unscaled height. A scaled frame keeps this top
                    // edge rather than being re-centred.
                    int dialogStartY = (xj.fm.screen.GameScreen.screenHeight - textY) >> 1;
                    // A nonzero dialogSlide resizes the frame to width / 20 * (20 + dialogSlide).
                    // With width 240 and scale -5 that is 12 * 15 = 180 wide, and x = (240 - 180)
                    // >> 1 = 30. The division comes first, so the result is a whole number of
                    // twentieths.
                    int spareWidth = (xj.fm.screen.GameScreen.screenWidth - (dialogSlide == 0 ? xj.fm.screen.GameScreen.screenWidth : xj.fm.screen.GameScreen.screenWidth / 20 * (20 + dialogSlide)));
                    drawFrame(g, ImageAssets.edgeLeft, ImageAssets.uiBar, ImageAssets.tsdi, spareWidth>>1, dialogStartY, 
                    		(dialogSlide == 0 ? xj.fm.screen.GameScreen.screenWidth : xj.fm.screen.GameScreen.screenWidth / 20 * (20 + dialogSlide)), 
                    		(dialogSlide == 0 ? textY : textY / 20 * (20 + dialogSlide)));
                    // Text is drawn only when dialogSlide is not negative, and only in state 22.
                    // Otherwise just the frame is drawn.
                    if (dialogSlide >= 0) {
                    	g.setColor(16504020);
                        if (state == 22) {
                            for (count = 0; count < dialogLines.length; ++count) {
                                g.drawString(dialogLines[count], xj.fm.screen.GameScreen.screenWidth >> 1, 13+dialogStartY + count * xj.fm.screen.GameScreen.fontHeight, 17);
                            }
                            switch (dialogStyle) {
                                case 5: {
                                    // The cursor sits 10 pixels from the right edge, at the bottom
                                    // of the unscaled dialog height.
                                    DrawUtil.drawSprite(g, ImageAssets.arrowAnim, xj.fm.screen.GameScreen.screenWidth - 10, dialogStartY + textY, 0, this.sharedAnimFrame, false);
                                    advanceAnimation(2, ImageAssets.arrowAnim, (short)0);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
                Monster monster;
                int enemyIndex;
                if (monsters != null && monsters.length > 0) {
                    int monsterCount = monsters.length;
                    for (int j = 0; j < monsterCount; ++j) {
                        monster = monsters[j];
                        if (!monster.visible) continue;
                        switch (monster.roleId) {
                            case 0:
                            case 1:
                            case 2: {
                                // Only monsters with roleId 0 to 2 draw missiles, and they must
                                // have a non-null missiles array. Missiles are drawn after the
                                // dialog, so they appear above it.
                                byte missileCount = (byte)monster.missiles.length;
                                for (byte missile = 0; missile < missileCount; ++missile) {
                                    monster.missiles[missile].render(g);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                if (enemies != null && enemies.size() > 0) {
                    count = enemies.size();
                    if (count > 0) {
                        for (enemyIndex = 0; enemyIndex < count; ++enemyIndex) {
                           ((Enemy)enemies.elementAt(enemyIndex)).paintChildren(g);
                        }
                    }
                }
                if (state == 30) {
                    DrawUtil.drawSprite(g, this.animation, this.animationX - MapRenderer.scrollX, this.animationY - MapRenderer.scrollY, this.animationAction, this.animationFrame, false);
                }
                Hero hero = player;
                if (hero.cloudActive) {
                    // While dizzy, the same tile is drawn in all four corners with transforms 0,
                    // 2, 1, 3. yunOffset % 2 needs at least two entries in ssImages.
                    DrawUtil.drawRegion(g, ImageAssets.ssImages[hero.cloudTicks % 2], 0, 0, ImageAssets.ssImages[hero.cloudTicks % 2].getWidth(), ImageAssets.ssImages[hero.cloudTicks % 2].getHeight(), 0, 0, 0, 0);
                    DrawUtil.drawRegion(g, ImageAssets.ssImages[hero.cloudTicks % 2], 0, 0, ImageAssets.ssImages[hero.cloudTicks % 2].getWidth(), ImageAssets.ssImages[hero.cloudTicks % 2].getHeight(), 2, (xj.fm.screen.GameScreen.screenWidth - ImageAssets.ssImages[hero.cloudTicks % 2].getWidth()), 0, 0);                 
                    DrawUtil.drawRegion(g, ImageAssets.ssImages[hero.cloudTicks % 2], 0, 0, ImageAssets.ssImages[hero.cloudTicks % 2].getWidth(), ImageAssets.ssImages[hero.cloudTicks % 2].getHeight(), 1, 0, (xj.fm.screen.GameScreen.screenHeight - ImageAssets.ssImages[hero.cloudTicks % 2].getHeight()), 0);
                    DrawUtil.drawRegion(g, ImageAssets.ssImages[hero.cloudTicks % 2], 0, 0, ImageAssets.ssImages[hero.cloudTicks % 2].getWidth(), ImageAssets.ssImages[hero.cloudTicks % 2].getHeight(), 3, (xj.fm.screen.GameScreen.screenWidth - ImageAssets.ssImages[hero.cloudTicks % 2].getWidth()), (xj.fm.screen.GameScreen.screenHeight - ImageAssets.ssImages[hero.cloudTicks % 2].getHeight()), 0);
                    // Dizziness ends once yunOffset reaches twice the tile count, for example 4
                    // with two tiles.
                    if (hero.cloudTicks >= ImageAssets.ssImages.length * 2) {
                        hero.cloudTicks = 0;
                        hero.cloudActive = false;
                    }
                }
                // State 44 hides effects, letterbox and HUD, but chat, ticker and message are
                // still drawn.
                if (state != 44) {
                    Effect.render(g);
                    // The letterbox puts dimHeight-tall black bars at the top and bottom and
                    // replaces the coins and HUD for that frame.
                    if (this.dimScreen) {
                        DrawUtil.resetClip(g);
                        g.setColor(0);
                        g.fillRect(0, 0, xj.fm.screen.GameScreen.screenWidth, this.dimHeight);
                        g.fillRect(0, xj.fm.screen.GameScreen.screenHeight - this.dimHeight, xj.fm.screen.GameScreen.screenWidth, this.dimHeight);
                        DrawUtil.resetClip(g);
                    } else {
                        if (this.flyingCoins != null && this.flyingCoins.size() > 0) {
                            int coinCount = this.flyingCoins.size();
                            for (int coinIndex = 0; coinIndex < coinCount; coinIndex++) {
                                // Every queued coin is drawn at the same point (coinX, coinY). The
                                // value divided by 100 picks the icon sheet, which is cut into 14
                                // equal cells; the full value looks up the quality passed as the
                                // last argument.
                                int itemId = ((Integer)this.flyingCoins.elementAt(coinIndex)).intValue();
                                Image icon = ItemCategory.loadIcon(itemId / 100);
                                int cellWidth = ItemCategory.loadIcon(itemId / 100).getWidth() / 14;
                                DrawUtil.drawGlyph(g, icon, this.coinX, this.coinY, cellWidth, ItemCategory.loadIcon(itemId / 100).getHeight(), ItemRegistry.findItem(itemId).quality);
                            }
                            if (coinCount > 0) {
                                // Phase 1 moves the coin toward (startX, startY) by 7 pixels per
                                // axis each frame, clamped so it lands exactly. A gap of 30 goes
                                // 7, 14, 21, 28, then clamps to 30 on the fifth frame.
                                if (this.flyPhase == 1) {   
                                    if (this.coinX != this.startX) {
                                       if (this.coinX - this.startX < 0) {
                                           this.coinX += 7;
                                           this.coinX = (this.coinX >= this.startX) ? this.startX : this.coinX;
                                       }
                                       else {
                                           this.coinX -= 7;
                                           this.coinX = (this.coinX <= this.startX) ? this.startX : this.coinX;
                                       }
                                    } 
                                    if (this.coinY != this.startY) {
                                       if (this.coinY - this.startY < 0) {
                                           this.coinY += 7;
                                           this.coinY = (this.coinY >= this.startY) ? this.startY : this.coinY;
                                       }
                                       else {
                                           this.coinY -= 7;
                                           this.coinY = (this.coinY <= this.startY) ? this.startY : this.coinY;
                                       }
                                    }
                                    // Once the coin rests on the start point, it waits 10 more
                                    // frames before phase 2 begins.
                                    if (this.coinX == this.startX && this.coinY == this.startY) {
                                        this.flyTicks++;
                                        if (this.flyTicks >= 10) {
                                            this.flyPhase = 2;
                                        }
                                    }
                                }     
                                else if (this.flyPhase == 2) {
                                    if (this.coinX != this.endX) {
                                        if (this.coinX - this.endX < 0) {
                                            this.coinX += 10;
                                            this.coinX = (this.coinX >= this.endX) ? this.endX : this.coinX;
                                        }
                                        else {
                                            this.coinX -= 10;
                                            this.coinX = (this.coinX <= this.endX) ? this.endX : this.coinX;
                                        }
                                    }                            
                                    if (this.coinY != this.endY) {
                                       if (this.coinY - this.endY < 0) {
                                            this.coinY += 10;
                                            this.coinY = (this.coinY >= this.endY) ? this.endY : this.coinY;
                                       }
                                       else {
                                            this.coinY -= 10;
                                            this.coinY = (this.coinY <= this.endY) ? this.endY : this.coinY;
                                       }
                                    }
                                    if (this.coinX == this.endX && this.coinY == this.endY) {
                                       // Arrival removes only the first coin. The position stays
                                       // at the target and the phase stays 2, so each remaining
                                       // coin is removed on a later frame without flying.
                                       this.flyingCoins.removeElementAt(0);
                                    }
                                }
                            }
                        }
                        
                        int skillIconY;
                        g.drawImage(ImageAssets.panelCap, 0, 0, 0);                
                        for (byte bf = 0; bf < 2; bf++) {
                            g.drawImage(ImageAssets.hpMpBox, ImageAssets.panelCap.getWidth(), 2 + bf * ImageAssets.hpMpBox.getHeight(), 0);
                        }                
                        short barFullW = (short)ImageAssets.barFill.getWidth();
                        // Bar fill = hp * barWidth / maxHp. With hp 45, maxHp 120 and an 80-pixel
                        // bar this is 30. Multiplying first keeps the precision; maxHp and maxMp
                        // of 0 throw ArithmeticException.
                        short barFillW = (short)(player.hp * barFullW / player.maxHp);
                        DrawUtil.drawBar(g, ImageAssets.barFill, ImageAssets.panelCap.getWidth() + 2, 4, barFillW, ImageAssets.barFill.getHeight() >> 1, 0);
                        short mpBarFillW = (short)(player.mp * barFullW / player.maxMp);
                        DrawUtil.drawBar(g, ImageAssets.barFill, ImageAssets.panelCap.getWidth() + 2, 4 + ImageAssets.hpMpBox.getHeight(), mpBarFillW, ImageAssets.barFill.getHeight() >> 1, 1);
                        short digitW = (short)(ImageAssets.hpNumber.getWidth() / 11);
                        short digitH = (short)ImageAssets.hpNumber.getHeight();
                        short hpBarLabelX = (short)(ImageAssets.panelCap.getWidth() + 2 + ImageAssets.barFill.getWidth());
                        short hpMaxStrW = (short)DrawUtil.numberWidth(player.maxHp);
                        // Numbers are right-aligned to the end of the bar. The max value ends at
                        // hpBarLabelX, glyph 10 of the 11-glyph sheet goes one digit plus 4 pixels
                        // left of it, and the current value goes left of that. The returned width
                        // places the two left parts.
                        short hpMaxLabelW = DrawUtil.drawNumber(g, ImageAssets.hpNumber, player.maxHp, hpBarLabelX - hpMaxStrW * digitW, 3, digitW, digitH);
                        DrawUtil.drawGlyph(g, ImageAssets.hpNumber, hpBarLabelX - hpMaxLabelW - digitW - 4, 3, digitW, digitH, 10);
                        short hpCurStrW = (short)DrawUtil.numberWidth(player.hp);
                        DrawUtil.drawNumber(g, ImageAssets.hpNumber, player.hp, hpBarLabelX - hpMaxLabelW - 8 - (hpCurStrW + 1) * digitW, 3, digitW, digitH);               
                        // The MP number row is one fill strip below the HP row.
                        short mpRowY = (short)(3 + ImageAssets.hpMpBox.getHeight());
                        short mpMaxStrW = (short)DrawUtil.numberWidth(player.maxMp);
                        short mpMaxLabelW = DrawUtil.drawNumber(g, ImageAssets.mpNumber, player.maxMp, hpBarLabelX - mpMaxStrW * digitW, mpRowY, digitW, digitH);
                        DrawUtil.drawGlyph(g, ImageAssets.mpNumber, hpBarLabelX - mpMaxLabelW - digitW - 4, mpRowY, digitW, digitH, 10);
                        short mpCurStrW = (short)DrawUtil.numberWidth(player.mp);
                        DrawUtil.drawNumber(g, ImageAssets.mpNumber, player.mp, hpBarLabelX - mpMaxLabelW - 8 - (mpCurStrW + 1) * digitW, mpRowY, digitW, digitH);
                        DrawUtil.drawGlyph(g, ItemCategory.loadIcon(0), 1, 6 + ImageAssets.panelCap.getHeight(), ItemCategory.loadIcon(0).getWidth() / 14, ItemCategory.loadIcon(0).getHeight(), 0);
                        DrawUtil.drawNumber(g, ImageAssets.numbersC, player.gold, 3 + ItemCategory.loadIcon(0).getWidth() / 14, 1 + ImageAssets.panelCap.getHeight() + (ItemCategory.loadIcon(0).getHeight() - ImageAssets.numbersC.getHeight() >> 1) + 5, ImageAssets.numbersC.getWidth() / 11, ImageAssets.numbersC.getHeight());
                        DrawUtil.drawGlyph(g, ItemCategory.loadIcon(0), 1, 6 + ImageAssets.panelCap.getHeight() + ItemCategory.loadIcon(0).getHeight() + 2, ItemCategory.loadIcon(0).getWidth() / 14, ItemCategory.loadIcon(0).getHeight(), 1);
                        DrawUtil.drawNumber(g, ImageAssets.numbersC, player.souls, 3 + ItemCategory.loadIcon(0).getWidth() / 14, 1 + ImageAssets.panelCap.getHeight() + (ItemCategory.loadIcon(0).getHeight() - ImageAssets.numbersC.getHeight() >> 1) + 8 + ItemCategory.loadIcon(0).getHeight(), ImageAssets.numbersC.getWidth() / 11, ImageAssets.numbersC.getHeight());
                        // The first skill icon shows the first of skills 0, 1, 2 whose count is above
                        // 0; with none, frame 2 is used and the count is 0.
                        short skillIconX = (short)(ImageAssets.panelCap.getWidth() + 5);
                        skillIconY = 4 + (ImageAssets.hpMpBox.getHeight() << 1);
                        int skillCount = 0;
                        int skillQuality = 2;
                        Item playerSkill;
                        if ((playerSkill = player.findItem(0)) != null && playerSkill.count > 0) {
                            skillQuality = ItemRegistry.findItem(0).quality;
                            skillCount = playerSkill.count;
                        } else if ((playerSkill = player.findItem(1)) != null && playerSkill.count > 0) {
                            skillQuality = ItemRegistry.findItem(1).quality;
                            skillCount = playerSkill.count;
                        } else if ((playerSkill = player.findItem(2)) != null && playerSkill.count > 0) {
                            skillQuality = ItemRegistry.findItem(2).quality;
                            skillCount = playerSkill.count;
                        }
                        DrawUtil.drawGlyph(g, ItemCategory.loadIcon(0), skillIconX, skillIconY, ItemCategory.loadIcon(0).getWidth() / 14, ItemCategory.loadIcon(0).getHeight(), skillQuality);
                        // The 7x9 counter sheet draws glyph 10 before the count.
                        DrawUtil.drawGlyph(g, ImageAssets.counterDigits, skillIconX + 16 + 2, skillIconY + 3, 7, 9, 10);
                        DrawUtil.drawNumber(g, ImageAssets.counterDigits, skillCount, skillIconX + 16 + 2 + 7 + 2, skillIconY + 3, 7, 9);
                        // The second icon starts halfway across the fill strip and does the same
                        // for skills 3 to 5, defaulting to frame 5.
                        skillIconX = (short)(ImageAssets.panelCap.getWidth() + (ImageAssets.hpMpBox.getWidth() >> 1));
                        skillCount = 0;
                        skillQuality = 5;
                        if ((playerSkill = player.findItem(3)) != null && playerSkill.count > 0) {
                            skillQuality = ItemRegistry.findItem(3).quality;
                            skillCount = playerSkill.count;
                        } else if ((playerSkill = player.findItem(4)) != null && playerSkill.count > 0) {
                            skillQuality = ItemRegistry.findItem(4).quality;
                            skillCount = playerSkill.count;
                        } else if ((playerSkill = player.findItem(5)) != null && playerSkill.count > 0) {
                            skillQuality = ItemRegistry.findItem(5).quality;
                            skillCount = playerSkill.count;
                        }
                        DrawUtil.drawGlyph(g, ItemCategory.loadIcon(0), skillIconX, skillIconY, ItemCategory.loadIcon(0).getWidth() / 14, ItemCategory.loadIcon(0).getHeight(), skillQuality);
                        DrawUtil.drawGlyph(g, ImageAssets.counterDigits, skillIconX + 16 + 2, skillIconY + 3, 7, 9, 10);
                        DrawUtil.drawNumber(g, ImageAssets.counterDigits, skillCount, skillIconX + 16 + 2 + 7 + 2, skillIconY + 3, 7, 9);
                        Enemy enemy;
                        if (enemies != null && enemies.size() > 0) {
                        	// A single enemy gets one bar at height - 45. Several enemies get one
                        	// row each, 15 pixels apart, starting at height - 60. findRole must
                        	// return a role here, because name is read without a null check.
                        	if (enemies.size() == 1) {
                        		enemy = (Enemy)enemies.elementAt(0);
                        		if (enemy.engaged && enemy.visible) {                			
                        			String cname = RoleBase.findRole(enemy.roleId).name;
                        			BitmapFont.drawText(g, cname, 20, xj.fm.screen.GameScreen.screenHeight - 50, 0);
                        			g.setColor(0);
                        			// Outer bar width is screenWidth - 44 - 3 * cjkCharWidth: with 240 and
                        			// 12 that is 160. The fill is inset 2 pixels on each side, so
                        			// it spans 156 * hp / maxHp.
                        			g.fillRect(22 + 3 * xj.fm.screen.GameScreen.cjkCharWidth, xj.fm.screen.GameScreen.screenHeight - 45, xj.fm.screen.GameScreen.screenWidth - 44 - 3 * xj.fm.screen.GameScreen.cjkCharWidth, 10);
                        			g.setColor(0xFFFFFF);
                        			g.fillRect(22 + 3 * xj.fm.screen.GameScreen.cjkCharWidth + 1, xj.fm.screen.GameScreen.screenHeight - 45 + 1, xj.fm.screen.GameScreen.screenWidth - 44 - 3 * xj.fm.screen.GameScreen.cjkCharWidth - 2, 10 - 2);
                        			g.setColor(4852246);
                        			g.fillRect(22 + 3 * xj.fm.screen.GameScreen.cjkCharWidth + 2, xj.fm.screen.GameScreen.screenHeight - 45 + 2, (xj.fm.screen.GameScreen.screenWidth - 44 - 3 * xj.fm.screen.GameScreen.cjkCharWidth - 4) * enemy.hp / enemy.maxHp, 10 - 4);
                                }
                        	} else {
                        		byte enemyCount = (byte)enemies.size();
                                for (byte row = 0; row < enemyCount; row++) {
                                	enemy = (Enemy)enemies.elementAt(row);
                                    if (enemy.engaged && enemy.visible) {
                                    	String cname = RoleBase.findRole(enemy.roleId).name;                        	
                                        BitmapFont.drawText(g, cname, 20, xj.fm.screen.GameScreen.screenHeight - 65 + row * 15, 0);
                                        g.setColor(0);
                                        g.fillRect(22 + 3 * xj.fm.screen.GameScreen.cjkCharWidth, xj.fm.screen.GameScreen.screenHeight - 60 + row * 15, xj.fm.screen.GameScreen.screenWidth - 44 - 3 * xj.fm.screen.GameScreen.cjkCharWidth, 10);
                                        g.setColor(0xFFFFFF);
                                        g.fillRect(22 + 3 * xj.fm.screen.GameScreen.cjkCharWidth + 1, xj.fm.screen.GameScreen.screenHeight - 60 + row * 15 + 1, xj.fm.screen.GameScreen.screenWidth - 44 - 3 * xj.fm.screen.GameScreen.cjkCharWidth - 2, 10 - 2);
                                        g.setColor(4852246);
                                        g.fillRect(22 + 3 * xj.fm.screen.GameScreen.cjkCharWidth + 2, xj.fm.screen.GameScreen.screenHeight - 60 + row * 15 + 2, (xj.fm.screen.GameScreen.screenWidth - 44 - 3 * xj.fm.screen.GameScreen.cjkCharWidth - 4) * enemy.hp / enemy.maxHp, 10 - 4);
                                    }
                                }
                        	}
                        }
                        // States 28, 18 and 19 hide the corner image and the four skill slots.
                        if (state != 28 && state != 18 && state != 19) {
                            g.drawImage(ImageAssets.cornerImage, xj.fm.screen.GameScreen.screenWidth - ImageAssets.cornerImage.getWidth(), xj.fm.screen.GameScreen.screenHeight - ImageAssets.cornerImage.getHeight(), 0);
                            short slotX = (short)(ImageAssets.slotLabelIcon.getWidth() + 6);
                            short slotY = (short)(xj.fm.screen.GameScreen.screenHeight - ImageAssets.skillBox.getHeight() - 2);
                            // Shift binds looser than minus, so this is (slot width - one frame
                            // width) >> 1, which centres a frame inside the slot.
                            short slotHighlightOffX = (short)(ImageAssets.skillBox.getWidth() - ImageAssets.iconStrip.getWidth() / 8 >> 1);
                            int slotFrameCount = 4;
                            short slotHighlightOffY = (short)(ImageAssets.skillBox.getHeight() - ImageAssets.iconStrip.getHeight() >> 1);
                            for (byte slot = 0; slot < slotFrameCount; slot++) {
                                g.drawImage(ImageAssets.skillBox, slotX + (ImageAssets.skillBox.getWidth() + 5) * slot, slotY, 0);
                                g.setClip(slotX + (ImageAssets.skillBox.getWidth() + 5) * slot + slotHighlightOffX, slotY + slotHighlightOffY, ImageAssets.iconStrip.getWidth() / 8, ImageAssets.iconStrip.getHeight());
                                // The slot sheet holds 8 frames, two per slot. Shifting the image
                                // left by frameWidth * 2i shows frame 2i through the clip.
                                g.drawImage(ImageAssets.iconStrip, slotX + (ImageAssets.skillBox.getWidth() + 5) * slot - ImageAssets.iconStrip.getWidth() / 8 * (slot<<1) + slotHighlightOffX, slotY + slotHighlightOffY, 0);
                                g.setClip(0, 0, xj.fm.screen.GameScreen.screenWidth, xj.fm.screen.GameScreen.screenHeight);
                            }
                            for (byte slot = 0; slot < slotFrameCount; slot++) {
                                if (!player.skillReady[slot]) {
                                    // When a slot is not charged, the clip top moves down by
                                    // skillCharge[i]. Only the part below it gets the odd frame 2i
                                    // + 1 drawn over the even frame from the first loop.
                                    g.setClip(slotX + (ImageAssets.skillBox.getWidth() + 5) * slot + slotHighlightOffX, slotY + slotHighlightOffY + player.skillCooldown[slot], ImageAssets.iconStrip.getWidth() / 8, ImageAssets.iconStrip.getHeight());
                                    g.drawImage(ImageAssets.iconStrip, slotX + (ImageAssets.skillBox.getWidth() + 5) * slot - ImageAssets.iconStrip.getWidth() / 8 * ((slot<<1) + 1) + slotHighlightOffX, slotY + slotHighlightOffY, 0);
                                }
                                g.setClip(0, 0, xj.fm.screen.GameScreen.screenWidth, xj.fm.screen.GameScreen.screenHeight);
                            }
                            for (byte slot = 0; slot < slotFrameCount; slot++) {
                                // The label sheet has 4 cells, one per slot.
                                DrawUtil.drawGlyph(g, ImageAssets.skillKeyNum, slotX + (ImageAssets.skillBox.getWidth() + 5) * slot + ImageAssets.skillBox.getWidth() - 12, xj.fm.screen.GameScreen.screenHeight - ImageAssets.skillKeyNum.getHeight(), ImageAssets.skillKeyNum.getWidth() >> 2, ImageAssets.skillKeyNum.getHeight(), slot);
                            }
                        }
                    }
                }
                if (this.hintLabels != null && this.hintLabels.length > 0) {
                    byte textLineTotal = (byte)this.hintLabels.length;
                    for (byte textLineCount = 0; textLineCount < textLineTotal; textLineCount++) {
                        // Line i is drawn at screenHeight - 40 - fontHeight * (3 - i), so the formula
                        // expects exactly four lines, with the last one at screenHeight - 40.
                        DrawUtil.drawOutlinedString(g, this.hintLabels[textLineCount], 2, (xj.fm.screen.GameScreen.screenHeight - 40) - xj.fm.screen.GameScreen.fontHeight * (3 - textLineCount), 0xFFFFFF, 997083, 0, xj.fm.screen.GameScreen.font);
                    }
                }
                if (this.bannerText != null) {
                    // The clip leaves a bannerX margin on both sides. Text starts at the clip's
                    // right edge and moves 10 pixels left per frame.
                    short textClipWidth = (short)(xj.fm.screen.GameScreen.screenWidth - (this.bannerX << 1));
                    short textClipHeight = (short)xj.fm.screen.GameScreen.fontHeight;
                    g.setClip(this.bannerX, this.bannerY, textClipWidth, textClipHeight);
                    g.setColor(0xFF0000);
                    this.currentMapId = MapRenderer.mapId;
                    // the ticker is skipped on the frame in which the map changes
                    boolean sameMap;
                    if (this.lastMapId == this.currentMapId) {
                        sameMap = true;
                    } else {
                        // Storing the new id makes the next frame draw again. bannerOffset still
                        // advances on the skipped frame.
                        this.lastMapId = this.currentMapId;
                        sameMap = false;
                    }
                    if (sameMap) {
                        g.drawString(this.bannerText, this.bannerX + textClipWidth + this.bannerOffset, this.bannerY, 0);
                    }
                    this.bannerOffset -= 10;
                    // The ticker is dropped once it has moved past by the clip width plus its own
                    // width. With a 200-pixel clip and 100-pixel text, that happens when
                    // bannerOffset drops below -300.
                    if (this.bannerOffset < 0 - (textClipWidth + xj.fm.screen.GameScreen.font.stringWidth(this.bannerText))) {
                        this.bannerText = null;
                    }
                    DrawUtil.resetClip(g);
                }
                drawMessage(g);
            }
        if (xj.fm.screen.GameScreen.isDebug) {
            g.setColor(0xFF0000);
            if (player != null) {
                g.drawString("px = "+player.offsetX, 0, 70, 0);
                g.drawString("py = "+player.offsetY, 0, 70 +xj.fm.screen.GameScreen.fontHeight, 0);
                g.drawString("mapId = " + MapRenderer.mapId, 0, 70 + (xj.fm.screen.GameScreen.fontHeight << 1), 0);
            }
            g.setColor(0xFFFF00);
            // The crosshair is in map coordinates, so scroll is subtracted to place it on screen.
            g.drawLine(0, xj.fm.screen.GameScreen.pointerY - MapRenderer.scrollY, xj.fm.screen.GameScreen.screenWidth, xj.fm.screen.GameScreen.pointerY - MapRenderer.scrollY);
            g.drawLine(xj.fm.screen.GameScreen.pointerX - MapRenderer.scrollX, 0, xj.fm.screen.GameScreen.pointerX - MapRenderer.scrollX, xj.fm.screen.GameScreen.screenHeight);
            g.setColor(0xFF0000);
            String xLabel = "x = " + xj.fm.screen.GameScreen.pointerX;
            String yLabel = "y = " + xj.fm.screen.GameScreen.pointerY;
            // Labels are placed away from the nearest edges: above the point when it is in the
            // lower half, to its left when it is in the right half.
            if (xj.fm.screen.GameScreen.pointerY - MapRenderer.scrollY > xj.fm.screen.GameScreen.screenHeight / 2) {
                if (xj.fm.screen.GameScreen.pointerX - MapRenderer.scrollX > xj.fm.screen.GameScreen.screenWidth / 2) {
                    g.drawString(xLabel, xj.fm.screen.GameScreen.pointerX - MapRenderer.scrollX - 2 - xj.fm.screen.GameScreen.font.stringWidth(xLabel), xj.fm.screen.GameScreen.pointerY - MapRenderer.scrollY - 2 - (xj.fm.screen.GameScreen.fontHeight << 1), 0);
                    g.drawString(yLabel, xj.fm.screen.GameScreen.pointerX - MapRenderer.scrollX - 2 - xj.fm.screen.GameScreen.font.stringWidth(yLabel), xj.fm.screen.GameScreen.pointerY - MapRenderer.scrollY - 2 - (xj.fm.screen.GameScreen.fontHeight << 1) + xj.fm.screen.GameScreen.fontHeight, 0);
                } else {
                    g.drawString(xLabel, xj.fm.screen.GameScreen.pointerX - MapRenderer.scrollX + 2, xj.fm.screen.GameScreen.pointerY - MapRenderer.scrollY + 2 - (xj.fm.screen.GameScreen.fontHeight << 1), 0);
                    g.drawString(yLabel, xj.fm.screen.GameScreen.pointerX - MapRenderer.scrollX + 2, xj.fm.screen.GameScreen.pointerY - MapRenderer.scrollY + 2 - (xj.fm.screen.GameScreen.fontHeight << 1) + xj.fm.screen.GameScreen.fontHeight, 0);
                }
            } else if (xj.fm.screen.GameScreen.pointerX - MapRenderer.scrollX > xj.fm.screen.GameScreen.screenWidth / 2) {
                g.drawString(xLabel, xj.fm.screen.GameScreen.pointerX - MapRenderer.scrollX - 2 - xj.fm.screen.GameScreen.font.stringWidth(xLabel), xj.fm.screen.GameScreen.pointerY - MapRenderer.scrollY + 2, 0);
                g.drawString(yLabel, xj.fm.screen.GameScreen.pointerX - MapRenderer.scrollX - 2 - xj.fm.screen.GameScreen.font.stringWidth(yLabel), xj.fm.screen.GameScreen.pointerY - MapRenderer.scrollY + 2 + xj.fm.screen.GameScreen.fontHeight, 0);
            } else {
                g.drawString(xLabel, xj.fm.screen.GameScreen.pointerX - MapRenderer.scrollX + 2, xj.fm.screen.GameScreen.pointerY - MapRenderer.scrollY + 2, 0);
                g.drawString(yLabel, xj.fm.screen.GameScreen.pointerX - MapRenderer.scrollX + 2, xj.fm.screen.GameScreen.pointerY - MapRenderer.scrollY + 2 + xj.fm.screen.GameScreen.fontHeight, 0);
            }
        }
        switch (state) {
        
        case 3: {
        	drawTabs(g);
        	return;
        }
        case 4: {
        	drawWorldMap(g);
        	return;
        }
        case 5: { 
            // Anchor 17 elsewhere is TOP | HCENTER. Here, shift binds looser than minus, so this
            // centres a row four list-frames wide.
            short listX = (short)(xj.fm.screen.GameScreen.screenWidth - (ImageAssets.frame.getWidth() << 2) >> 1);
            short listY = (short)(xj.fm.screen.GameScreen.screenHeight - (ImageAssets.roleInfoButton.getHeight() >> 1) - ImageAssets.bagPanel.getHeight() - 2 + ImageAssets.cardImage.getHeight() + 13 + 58);
            short listWidth = (short)(ImageAssets.frame.getWidth() << 2);
            short listHeight = (short)((ImageAssets.skillBox.getHeight() << 2) + 10);
            drawButtonRow(g);
            drawItemPanel(g, (short)(itemIndex + pageOffset), (short)itemLists[tabIndex].size());
            if (itemLists != null && itemLists[tabIndex].size() >= 0) {
                drawItemList(g, itemLists[tabIndex], itemIndex, 5, pageOffset, listX, listY + 3, listWidth, listHeight, ItemCategory.loadIcon(0).getHeight());
                drawDialog(g);
            }
            short detailX = (short)(xj.fm.screen.GameScreen.screenWidth - ImageAssets.bagPanel.getWidth() >> 1);
            short detailY = (short)(listY + listHeight + (ImageAssets.cardImage.getHeight() << 1) + 23);
            short detailWidth = (short)(ImageAssets.bagPanel.getWidth() - 30);
            ImageAssets.cardImage.getHeight();
            if (itemLists[tabIndex].size() > 0) {
            	// itemIndex + pageOffset must be a valid index into the current tab's list. The
            	// size check above guards only against an empty list.
            	Item itemRef = (Item)itemLists[tabIndex].elementAt(itemIndex + pageOffset);
                String detail = ItemRegistry.findItem(itemRef.itemId).detail;
                String[] detailLines = DrawUtil.wrapText(detail, xj.fm.screen.GameScreen.font, detailWidth - 10 - (ImageAssets.edgeLeft.getWidth() << 1), true);
                // This is (3 * fontHeight - 4) / fontHeight, which is 2 for any font taller than 4
                // pixels: with height 12, 32 / 12 = 2. The description box is therefore two lines
                // plus 12 pixels tall.
                short visibleLines = (short)((BitmapFont.getFontHeight() * 3 - 4) / BitmapFont.getFontHeight());
                drawScrollingText(g, detailLines, detailX + ImageAssets.edgeLeft.getWidth() + 20, detailY - 20, detailWidth - 8 - (ImageAssets.edgeLeft.getWidth() << 1), visibleLines * BitmapFont.getFontHeight() + 12);
            }
            drawBottomButtons(g);
            drawMessage(g);
        	return;
        }
        case 6:
        case 41: { 
        	drawSoundMenu(g);
            return;
        }
        case 7:
        case 42: {  
        	drawTextPage(g);
        	return;
        }
        case 8: {
        	break;
        }
        case 13: {
        	drawNpcDialog(g);
            return;
        }
        case 16: {
        	g.setColor(0xFFFF00);
            g.drawString("请稍等...", xj.fm.screen.GameScreen.screenWidth >> 1, xj.fm.screen.GameScreen.screenHeight >> 1, 17);
        	return;
        }
        case 15: {
            // The effect advances on every second tick and stops on the animation's last cell.
            if (xj.fm.screen.GameScreen.frameCounter % 2 == 0 && this.menuAnimFrame < MapData.cellCount(ImageAssets.mainMenuAnim, menuIndex) - 1) {
                ++this.menuAnimFrame;
            }
            DrawUtil.drawSprite(g, ImageAssets.mainMenuAnim, xj.fm.screen.GameScreen.screenWidth - 35, xj.fm.screen.GameScreen.screenHeight - ImageAssets.cornerImage.getHeight() - 3, menuIndex, this.menuAnimFrame, false);
            drawMessage(g);
        	return;
        }
        case 37: {
        	DrawUtil.fillBackground(g, 0);
            if (this.background != null) {
                // The page image is centred horizontally, 20 pixels from the top.
                g.drawImage(this.background, xj.fm.screen.GameScreen.screenWidth - this.background.getWidth() >> 1, 20, 0);
            }
            g.setColor(0xFFFFFF);
            drawTextList(g);
        	break;
        }
        case 20: {
        	 FadeTransition.paint(g);
        	 return;
        }
        case 21: {
        	drawOptionMenu(g);
            return;
        }
        case 36: {
        	drawOptionsScreen(g);
            return;
        }
        case 48: {
        	drawMinimap(g);
        	return;
        }
        }
    }

	// Ends the scrolling text once it has scrolled out, or on key 1 once half of it is shown.
	private void checkScrollEnd() {
		if (background == null) {
			// Without a header, scrolling ends once the last line is above the top clip edge at
			// fontHeight. Key 1 ends it only after the hint condition in drawTextList is met.
			if ((scrollY + (backLabels.length * fontHeight)) < fontHeight
					|| (isKeyPressed(1, true) && (screenHeight - fontHeight - scrollY) / fontHeight >= (backLabels.length >> 1)) ) {
				closeBackground();
				return;
			}
		} else if ((scrollY + (backLabels.length * fontHeight)) < fontHeight + 20 + background.getHeight()
				|| (isKeyPressed(1, true) && (screenHeight - fontHeight - scrollY) / fontHeight >= (backLabels.length >> 1)) ) {
			closeBackground();
		}
	}

	private void drawTextList(Graphics graphics) {
		graphics.setColor(0xFFFFFF);
		if (background == null) {
			// Text is clipped to the band between one line height at the top and one at the
			// bottom.
			graphics.setClip(0, fontHeight, screenWidth, screenHeight - 2 * fontHeight);
		}
		else {
			graphics.setClip(0, fontHeight + 20 + background.getHeight(), screenWidth, screenHeight - (fontHeight + 20 + background.getHeight()) - fontHeight);
		}
		for (int i = 0; i < backLabels.length; i++)
		{
			graphics.drawString(backLabels[i],cjkCharWidth,scrollY+(i*fontHeight),0);
		}
		DrawUtil.resetClip(graphics);
		// The skip hint appears once at least half the lines have scrolled into view, the same
		// test checkScrollEnd uses for key 1.
		if ((screenHeight - fontHeight - scrollY) / fontHeight >= (backLabels.length >> 1)) {
			graphics.drawString("按0跳过", (screenWidth - (cjkCharWidth << 2) >> 1) + 4, screenHeight
					- fontHeight, 0);
		}
		// Scrolls up 2 px per draw call; checkScrollEnd reads the result.
		scrollY-=2;
	}

	private void drawMinimap(Graphics graphics) {
		// Tile counts across the 120 x 160 area. Integer division can leave an uncovered strip.
		int tilesAcross = 120 / ImageAssets.minimapTile.getWidth();
		int tilesDown = 160 / ImageAssets.minimapTile.getHeight();
		graphics.setColor(0);
		int sx = screenWidth - 120 >> 1;
		int sy = screenHeight - 160 >> 1;
		for (int i = 0; i < tilesAcross; i++) {
			for (int j = 0; j < tilesDown; j++) {
				graphics.drawImage(ImageAssets.minimapTile, sx + i * ImageAssets.minimapTile.getWidth(), sy + j
						* ImageAssets.minimapTile.getHeight(), 0);
			}
		}
		graphics.setClip(sx, sy, 120, 160);
		graphics.setColor(0xFF0000);
		// Drawn only one frame in four, so the dot blinks. Coordinates are world values shifted
		// right by 2, so x 390 becomes (400 >> 2) = 100 px.
		if (xj.fm.screen.GameScreen.frameCounter % 4 == 0) {
			graphics.fillRect((player.offsetX+10 >> 2) + sx + offsetX, 
					(player.offsetY-20 >> 2) + sy + offsetY, 5, 5);
		}
		graphics.setColor(0xFF0F);
		if (xj.fm.screen.GameScreen.frameCounter % 4 == 0) {
			for (int i = 0; i < MapRenderer.markerSprites.length; i++) {
				// Markers with raw x below 120 get their base to the right of the tip; all others
				// get it to the left.
				if (MapRenderer.markerSprites[i].x < 120) {
					graphics.fillTriangle((MapRenderer.markerSprites[i].x >> 2) + sx + offsetX,
							(MapRenderer.markerSprites[i].y >> 2) + sy + offsetY,
							(MapRenderer.markerSprites[i].x >> 2) + sx + offsetX + 10,
							(MapRenderer.markerSprites[i].y >> 2) + sy + offsetY - 5,
							(MapRenderer.markerSprites[i].x >> 2) + sx + offsetX + 10,
							(MapRenderer.markerSprites[i].y >> 2) + sy + offsetY + 5);
				} else {
					graphics.fillTriangle((MapRenderer.markerSprites[i].x >> 2) + sx + offsetX,
							(MapRenderer.markerSprites[i].y >> 2) + sy + offsetY,
							(MapRenderer.markerSprites[i].x >> 2) + sx + offsetX - 10,
							(MapRenderer.markerSprites[i].y >> 2) + sy + offsetY - 5,
							(MapRenderer.markerSprites[i].x >> 2) + sx + offsetX - 10,
							(MapRenderer.markerSprites[i].y >> 2) + sy + offsetY + 5);
				}
			}
		}
		graphics.setColor(0xFFFFFF);
		for (int i = 0; i < MapRenderer.solidSprites.length; i++) {
			// Null entries are skipped.
			if(MapRenderer.solidSprites[i]!=null){
			graphics.fillRect((MapRenderer.solidSprites[i].x >> 2) + sx + offsetX, (MapRenderer.solidSprites[i].y >> 2)
					+ sy + offsetY, MapRenderer.solidSprites[i].width >> 2, MapRenderer.solidSprites[i].height >> 2);
		}
		}
		for (int i = 0; i < MapRenderer.platformSprites.length; i++) {
			if(MapRenderer.platformSprites[i]!=null){
			graphics.fillRect((MapRenderer.platformSprites[i].x >> 2) + sx + offsetX,
					(MapRenderer.platformSprites[i].y >> 2) + sy + offsetY, MapRenderer.platformSprites[i].width >> 2,
					MapRenderer.platformSprites[i].height >> 2);
		  }
		}
		graphics.setClip(0,0,240,320);
	}

	private static void drawButtonRow(Graphics graphics) {
		short barX = (short) (screenWidth - ImageAssets.bagPanel.getWidth() >> 1);
		short barY = (short) (screenHeight - (ImageAssets.roleInfoButton.getHeight()>>1)-ImageAssets.bagPanel.getHeight()-2+58);
		graphics.drawImage(ImageAssets.bagPanel, barX, barY, 0);
		switch (state) {
		case 5:
			// The two tabs sit in slots 1 and 3 of a row five tabs wide, centred. i=0 is offset by
			// one tab width and i=1 by three.
			for (byte i = (byte) 0; i < 2; i++) {
				if (i == tabIndex) {
					graphics.drawImage(ImageAssets.infoChooseImg, (screenWidth
							- 5 * ImageAssets.tabButton.getWidth() >> 1)
							+ (((i << 1) + 1) * ImageAssets.tabButton.getWidth()), barY
							- ImageAssets.tabButton.getHeight(), 0);
				} else {
					graphics.drawImage(ImageAssets.tabButton, (screenWidth
							- 5 * ImageAssets.tabButton.getWidth() >> 1)
							+ (((i << 1) + 1) * ImageAssets.tabButton.getWidth()),barY- ImageAssets.tabButton.getHeight(),0);}
				// buyAndSellImg holds two frames stacked vertically, and frame i is drawn.
				DrawUtil.drawGlyph(graphics, ImageAssets.buyAndSellImg,
				(screenWidth-5 * ImageAssets.tabButton.getWidth()>>1)+(((i<<1)+1)
				*ImageAssets.tabButton.getWidth())+(ImageAssets.tabButton.getWidth()-ImageAssets.buyAndSellImg.getWidth()>>1),
						barY-ImageAssets.buyAndSellImg.getHeight()/2,
				ImageAssets.buyAndSellImg.getWidth(),
				ImageAssets.buyAndSellImg.getHeight()/2, i);
			}
			break;
		case 36:
			return;
		default:
      break;
		}
	}

	private static void drawBottomButtons(Graphics graphics) {
		ImageAssets.bagPanel.getWidth();
		ImageAssets.roleInfoButton.getHeight();
		ImageAssets.bagPanel.getHeight();
		short sy = (short) (screenHeight - ImageAssets.roleInfoButton.getHeight() - 10);
		graphics.drawImage(ImageAssets.roleInfoButton, 5, sy+5, 0);
		graphics.drawImage(ImageAssets.roleInfoButton, screenWidth - ImageAssets.roleInfoButton.getWidth() - 5, sy+5, 0);
		switch (state) {
		case 5:
			switch (tabIndex) {
			case 0:
				DrawUtil.drawGlyph(graphics, ImageAssets.buyAndSellImg, 5
						+ (ImageAssets.roleInfoButton.getWidth() - ImageAssets.buyAndSellImg.getWidth() >> 1), sy+5
						+ (ImageAssets.roleInfoButton.getHeight()
								- (ImageAssets.buyAndSellImg.getHeight() / 2) >> 1)+4,
						ImageAssets.buyAndSellImg.getWidth(), ImageAssets.buyAndSellImg.getHeight() / 2,
						0);
				break;
			case 1:
				DrawUtil.drawGlyph(graphics, ImageAssets.buyAndSellImg, 5
						+ (ImageAssets.roleInfoButton.getWidth() - ImageAssets.buyAndSellImg.getWidth() >> 1), sy+5
						+ (ImageAssets.roleInfoButton.getHeight()
								- (ImageAssets.buyAndSellImg.getHeight() / 2) >> 1)+4,
						ImageAssets.buyAndSellImg.getWidth(), ImageAssets.buyAndSellImg.getHeight() / 2,
						1);
				break;
			default:
				break;
			}
			break;
		case 36:
			// softKeyLabels holds four frames stacked vertically. Frame 2 goes on the left key for
			// menu 36.
			DrawUtil.drawGlyph(graphics, ImageAssets.softKeyLabels, 5 + (ImageAssets.roleInfoButton.getWidth() - ImageAssets.softKeyLabels.getWidth() >> 1), sy+5
					+ (ImageAssets.roleInfoButton.getHeight() - (ImageAssets.softKeyLabels.getHeight() >> 2) >> 1)+3, ImageAssets.softKeyLabels.getWidth(), ImageAssets.softKeyLabels.getHeight() >> 2, 2);
			break;
		default:
      break;
		}

		// The right soft key always shows frame 1.
		DrawUtil.drawGlyph(graphics, ImageAssets.softKeyLabels,
		screenWidth-ImageAssets.roleInfoButton.getWidth()-5+(ImageAssets.roleInfoButton.getWidth()-ImageAssets.softKeyLabels.getWidth() >> 1),
				sy+5+(ImageAssets.roleInfoButton.getHeight()-(ImageAssets.softKeyLabels.getHeight()>> 2) >> 1)+3,
				ImageAssets.softKeyLabels.getWidth(), ImageAssets.softKeyLabels.getHeight()>> 2,1);
	}

  public static void showMessage(
			String text, boolean hasConfirm, boolean hasCancel, byte kind) {
		messageShown = true;
		setSuppressInput(true);
		GameScreen.hasConfirm = hasConfirm;
		GameScreen.hasCancel = hasCancel;
		// The box is 80 px narrower than the screen, and text wraps 20 px narrower still, leaving
		// 10 px on each side.
		messageWidth = (short) (screenWidth - 80);
    messageLines=DrawUtil.wrapText(text,xj.fm.screen.GameScreen.font, messageWidth - 20,false);
		GameScreen.kind = kind;	
		// Kind 1 is a timed banner that lasts 20 draw calls and has no prompt icon. Other kinds
		// reserve room for the icon plus 25 px.
		if (kind == 1) {
			timer = (byte) 20;
			messageHeight=(short) (messageLines.length*fontHeight+20);
		} else {
      messageHeight=(short) (messageLines.length*fontHeight+25+ImageAssets.hintIcon.getHeight());
		}
	}

	private static void dismiss() {
		messageShown = false;
		messageLines = null;
		setSuppressInput(false);
		// The world map and the character screen keep busy: their back key frees the screen and
		// pops the menu's state only while it is set.
		if (state != (byte) 4 && state != (byte) 3) {
			if (busy) {
				busy = false;
			}
		}
    SavePoint.showMarker=false;
    // Input is unlocked above, then locked again while sequenceRunning is set, so a running sequence keeps
    // the keys.
    if(sequenceRunning){
      setSuppressInput(true);
    }
    
    if(instance!=null){
    // Resumes the current sequence only while sequenceRunning is set and awaitingCloud is not. The static instance
    // may be null.
    if(instance.current!=null&&sequenceRunning&&!instance.awaitingCloud){
        instance.clearCurrent(instance.current);
            instance.advanceSequence();
    }
  }
}

  /**
   * Same as dismiss, except that busy is never cleared; it is used while state is 4.
   */
  private static void dismissKeepState() {
		messageShown = false;
		messageLines = null;
		setSuppressInput(false);
    SavePoint.showMarker=false;
    if(sequenceRunning){
      setSuppressInput(true);
    }
		if(instance!=null){
    if(instance.current!=null&&sequenceRunning&&!instance.awaitingCloud){
        instance.clearCurrent(instance.current);
            instance.advanceSequence();
    }
  }
}
	
	public static void checkSaveDone() {
		// Acts only while a message box is up.
		if (!messageShown) {
			return;
		}
		if (isKeyPressed(32768, true) && SavePoint.showMarker) {
			updateInput();
			SavePoint.showMarker = false;
			saveGame();
			dismiss();
			// dismiss clears messageLines and messageShown, so it must run before this call sets up
			// the banner, or the new message would be wiped at once.
			showMessage("游戏存储成功", false, false, (byte) 1);
		}
	}

	public static void drawMessage(Graphics graphics) {
		if (!messageShown) {
			return;
		}
			// One extra column and row cover the remainder when the screen size is not a multiple
			// of the tile.
			short cols=(short)(screenWidth/ImageAssets.tsdi.getWidth()+1), rows=(short)(screenHeight/ImageAssets.tsdi.getHeight()+1);
			for (short col=0; col<cols ;++col)
				for (short row=0; row<rows; ++row)
					graphics.drawImage(ImageAssets.tsdi, col*ImageAssets.tsdi.getWidth(), row*ImageAssets.tsdi.getHeight(), 0);
		short sx = (short) (screenWidth - messageWidth >> 1);
		short sy = (short) (screenHeight - messageHeight >> 1);
		drawFramedPanel(graphics, sx, sy, messageWidth, messageHeight, hasConfirm, hasCancel);
		graphics.setColor(0);
		short lineCount = (short) messageLines.length;
		for(short i=0;i<lineCount;i++){
        graphics.drawString(messageLines[i], screenWidth>>1, sy+10+i*fontHeight,
						Graphics.TOP | Graphics.HCENTER);
			}

		if (kind != (byte)1) {
			if (isKeyPressed(65536, true)) {
				updateInput();
        if(state==4){dismissKeepState();return;}
				// For actionType 2, cancel clears the box directly. This skips dismiss's busy
				// reset, its sequenceRunning input relock and its sequence advance. actionType keeps the
				// last tab after the character screen closes, so the state is checked too.
				if (state == 3 && actionType == 2) {
          messageShown = false;
					messageLines = null;
					setSuppressInput(false);
					xj.fm.screen.GameScreen.clearInput();
					return;
				} else {
                        TitleMenu.blocked=false;
						dismiss();
				}
			}
			else if (hasConfirm&&TitleMenu.getInstance().getMenuItems()!=null&&isKeyPressed(32768, true)&&TitleMenu.blocked) {
          TitleMenu.blocked=false;
          xj.fm.screen.GameScreen.instance.stop();
					dismiss();
			} else if (isKeyPressed(32768, true) && (menuIndex+3)==(byte)8) {
          pendingScene=1;
          menuIndex=0;
					dismiss();
			} else if (isKeyPressed(32768, true)&&state==4) {
          // The pending target must become active before enterMap runs. menuIndex is reset after
          // it.
          Level.sceneId = Level.pendingSceneId;
          instance.enterMap(Level.pendingMapId, Level.pendingDir, Level.pendingX, Level.pendingY);
          menuIndex=0;
					dismiss();
			} else if (isKeyPressed(32768, true)
					&& state == 3 && actionType == 2) {
					dismiss();
			// The flag is set after dismiss, so any sequence advanced inside dismiss runs before
			// the confirmation is recorded.
			inlayConfirmed = true;
					updateInput();
					// The gem grid reads keys that are down, so the answer is dropped here or it
					// would ask again on the next frame.
					xj.fm.screen.GameScreen.clearInput();
					return;
				} 
			} 
		 else if (kind == 1) {
			// Counts down once per drawMessage call while the banner is shown.
			timer--;
			if (timer <= 0) {
				if (state == 4) {
					dismissKeepState();
					return;
				}
				dismiss();
				finished = false;
			}
		}
  }

  private void clearFlyingCoins() {
    if (flyingCoins != null) {
      flyingCoins.removeAllElements();
    }
  }

	public final void showSlide(int itemId, byte kind) {
		short ey = 0;
		startX = (short) (screenWidth >> 1);
		startY = 100;
		endX = (short) (-30);
		endY = (short) (-30);
		short ex = (short) (screenWidth - 60);
		// Kind 2 slides in from the right edge towards the lower right third.
		if (kind != 0 && kind == 2) {
			ex = (short) screenWidth;
			ey = (short) screenHeight;
			startX = (short) (screenWidth / 3 << 1);
			startY = (short) (screenHeight / 3 << 1);
			endX = (short) (screenWidth + 30);
			endY = (short) (screenHeight / 3);
		}
		// The value is boxed so it can be queued. flyPhase 1 starts the slide from frame 0.
		flyingCoins.addElement(new Integer(itemId));
		coinX = ex;
		coinY = ey;
		flyTicks = (byte) 0;
		flyPhase = (byte) 1;
	}

  public final void setTitle(String title) {
		this.bannerText = title;
		bannerX = 30;
		bannerY = 50;
		bannerOffset = 0;
	}

  private void drawOptionMenu(Graphics g) {
    if (dialogRows == null || dialogOptions == null) {
      return;
    }
    // Rows and options share one box with 13 px of padding above and below.
    short boxHeight = (short) (fontHeight * this.dialogRows.length + fontHeight * dialogOptions.length + 26);
    short boxY = (short) (screenHeight - boxHeight >> 1);
    // The frame grows from the full width by animStep twentieths.
    int frameW = animStep == 0 ? screenWidth : screenWidth / 20 * (20 + animStep);
    int frameH = animStep == 0 ? boxHeight : boxHeight / 20 * (20 + animStep);
    drawFrame(g, ImageAssets.edgeLeft, ImageAssets.uiBar, ImageAssets.tsdi, screenWidth - frameW >> 1, boxY, frameW, frameH);
    // A negative animStep draws only the frame, with no text.
    if (animStep < 0) {
      return;
    }
    g.setColor(16504020);
    byte rowCount = (byte) this.dialogRows.length;
    for (byte row = 0; row < rowCount; row++) {
      g.drawString(this.dialogRows[row], (screenWidth) >> 1, boxY + 13 + row * fontHeight, 17);
    }
    byte optionCount = (byte) dialogOptions.length;
    for (byte option = 0; option < optionCount; option++) {
      int optionY = boxY + 13 + dialogRows.length * fontHeight + option * fontHeight;
      // optionIndex is the index of the highlighted option.
      if (optionIndex == option) {
        g.setColor(0xFF0000);
      } else {
        g.setColor(0);
      }
      g.drawString(dialogOptions[option], (screenWidth) >> 1, optionY, 17);
    }
  }

    /**
     * Draws nothing while mode is DIALOG_HIDDEN. DIALOG_MESSAGE shows the wrapped title. Any other
     * mode shows the item quantity box with labels[0] above it and labels[1] with amount below it.
     */
    private void drawDialog(Graphics g) {// 绘制对话框
        if (this.mode == DIALOG_HIDDEN) {
            return;
        }
        // Centres the box. Example: a 240 px screen and a 200 px box give x = 20.
        short boxX = (short) ((xj.fm.screen.GameScreen.screenWidth - this.boxWidth) >> 1);
        short boxY = (short) ((xj.fm.screen.GameScreen.screenHeight - this.boxHeight) >> 1);
        drawFramedPanel(g, boxX, boxY, this.boxWidth, this.boxHeight, true, true);
        if (this.mode == DIALOG_MESSAGE) {
            // Text wraps inside the box minus a panel corner on each side.
            String[] lines = DrawUtil.wrapText(this.title, xj.fm.screen.GameScreen.font,
                    (this.boxWidth - (ImageAssets.edgeLeft.getWidth() << 1)), false);
            // Centres the text block vertically. Example: a 100 px box with 3 lines of 16 px
            // starts (100 - 48) >> 1 = 26 px down.
            short textY = (short) (boxY + ((this.boxHeight - (lines.length * xj.fm.screen.GameScreen.fontHeight)) >> 1));
            g.setColor(0);
            short lineCount = (short) lines.length;
            for (short line = 0; line < lineCount; line++) {
                // Anchor 17 is HCENTER | TOP, so each line is centred on the box's middle.
                g.drawString(lines[line], boxX + (this.boxWidth >> 1),
                        textY + (line * xj.fm.screen.GameScreen.fontHeight), 17);
            }
            return;
        }
        short contentY = (short) (boxY + ImageAssets.edgeLeft.getHeight());
        g.setColor(2651883);
        g.drawString(this.labels[0], boxX + (this.boxWidth >> 1), contentY - 5, 17);
        short fieldY = (short) (contentY + (xj.fm.screen.GameScreen.fontHeight + 1));
        g.setColor(14283478);
        g.fillRect(boxX + 10, fieldY - 3, this.boxWidth - 20, xj.fm.screen.GameScreen.fontHeight + 2);
        g.setColor(8402486);
        g.drawRect(boxX + 10, fieldY - 3, this.boxWidth - 20, xj.fm.screen.GameScreen.fontHeight + 2);
        g.setColor(16777215);
        g.drawRect(boxX + 11, fieldY - 2, this.boxWidth - 22, xj.fm.screen.GameScreen.fontHeight);
        String itemTitle = ItemRegistry.findItem(this.selectedItem.itemId).title;
        g.setColor(0);
        // Centres the item title inside the field that starts 10 px in and is 20 px narrower than
        // the box.
        g.drawString(itemTitle, boxX + 10+ ((this.boxWidth - 20) - xj.fm.screen.GameScreen.font.stringWidth(itemTitle) >> 1), fieldY - 2, 20);
        short arrowY = (short) (fieldY + (xj.fm.screen.GameScreen.fontHeight + 4));
        // 上下箭头的跳动偏移
        byte bounce = (byte) (xj.fm.screen.GameScreen.frameCounter / 3 % 2);
        // Arrows are left out for item ids SPECIAL_ITEM, 10 and 13, but the count box and number
        // are still drawn. This test and the one before the down arrow must list the same ids.
        if (this.selectedItem != null && this.selectedItem.itemId != SPECIAL_ITEM && this.selectedItem.itemId != 10 && this.selectedItem.itemId != 13) {
            // The up arrow is raised by bounce and the down arrow lowered by it, so the pair moves
            // 1 px apart and back every 3 frames.
            g.drawImage(ImageAssets.arrowUp, boxX + (this.boxWidth >> 1)
                    - (ImageAssets.arrowUp.getWidth() >> 1), arrowY - 2 - bounce, 20);
        }
        // The count box is one half image drawn twice, the second copy with transform 2 just to
        // its right. The full box is twice the half width, which is what this centering uses.
        short countBoxX = (short) (boxX + ((this.boxWidth - (ImageAssets.countBoxHalf
                .getWidth() << 1)) >> 1));
        short countBoxY = (short) (arrowY + ImageAssets.arrowUp.getHeight() - 1);
        g.drawImage(ImageAssets.countBoxHalf, countBoxX, countBoxY, 0);
        DrawUtil.drawRegion(g, ImageAssets.countBoxHalf, 0, 0, ImageAssets.countBoxHalf.getWidth(), ImageAssets.countBoxHalf
                .getHeight(), 2, countBoxX + ImageAssets.countBoxHalf.getWidth(), countBoxY, 0);
        // 按数量的位数计算数字总宽度，用于居中
        int digitsWidth = quantity < 10 ? 7 : quantity < 100 ? 14 : 21;
        // Each count digit is 7 px wide, the same width passed to drawNumber, so 1, 2 or 3 digits
        // take 7, 14 or 21 px. Quantity is a byte, so three digits cover its largest value, 127.
        // Example: a 30 px half box makes a 60 px box, and a quantity of 25 starts at (60 - 14) >>
        // 1 = 23.
        int digitsOffsetX = ((ImageAssets.countBoxHalf.getWidth() << 1) - digitsWidth) >> 1;
        // 8 is the digit height passed to drawNumber, so the number is centred vertically in the
        // box.
        int digitsOffsetY = (ImageAssets.countBoxHalf.getHeight() - 8) >> 1;
        DrawUtil.drawNumber(g, ImageAssets.countDigits, quantity, countBoxX
                + digitsOffsetX, countBoxY + digitsOffsetY, 7, 8);
        short countBoxBottom = (short) (countBoxY + ImageAssets.countBoxHalf.getHeight());
        if (this.selectedItem != null && this.selectedItem.itemId != SPECIAL_ITEM && this.selectedItem.itemId != 10
                && this.selectedItem.itemId != 13) {
            DrawUtil.drawRegion(g, ImageAssets.arrowUp, 0, 0, ImageAssets.arrowUp.getWidth(), ImageAssets.arrowUp
                    .getHeight(), 3,
                    boxX + (this.boxWidth >> 1)
                            - (ImageAssets.arrowUp.getWidth() >> 1),
                    countBoxBottom + 1 + bounce, 0);
        }
        short amountY = (short) (countBoxBottom + (ImageAssets.arrowUp.getHeight() + 4));
        g.setColor(2651883);
        g.drawString(this.labels[1], boxX + ImageAssets.edgeLeft.getWidth(), amountY, 0);
        short amountX = (short) (boxX + ImageAssets.edgeLeft.getWidth()
                + xj.fm.screen.GameScreen.font.stringWidth(this.labels[1]) + 2);
        // Digits start 2 px after labels[1] and are centred on the font's line height.
        DrawUtil.drawNumber(g, ImageAssets.amountDigits, this.amount, amountX,
                amountY + ((xj.fm.screen.GameScreen.fontHeight - 8) >> 1), 7, 8);
    }

    // 背包选项：五个分页按钮、当前分页内容和底部软键
    private void drawTabs(Graphics g) {
        // panelX is the bag panel's left edge and panelY its top. The tab row sits directly
        // above it, and the selected tab is actionType.
        short panelX = (short) ((xj.fm.screen.GameScreen.screenWidth - ImageAssets.bagPanel.getWidth()) >> 1);
        short panelY = (short) (xj.fm.screen.GameScreen.screenHeight - (ImageAssets.roleInfoButton.getHeight() >> 1)
                - ImageAssets.bagPanel.getHeight() - 2 + 58);
        // Five tabs centred as one row. The x formula here and in the icon call must stay the
        // same.
        for (byte i = 0; i < 5; i++) {
        	if (i == actionType) {
                g.drawImage(ImageAssets.infoChooseImg,
                        ((xj.fm.screen.GameScreen.screenWidth - 5
                                * ImageAssets.tabButton.getWidth()) >> 1)
                                + i
                                * ImageAssets.tabButton.getWidth(), panelY
                                - ImageAssets.tabButton.getHeight(), 0);
            } else {
                g.drawImage(ImageAssets.tabButton,
                        ((xj.fm.screen.GameScreen.screenWidth - 5
                                * ImageAssets.tabButton.getWidth()) >> 1)
                                + i
                                * ImageAssets.tabButton.getWidth(), panelY
                                - ImageAssets.tabButton.getHeight(), 0);
            }
            int tabRowX = (xj.fm.screen.GameScreen.screenWidth - 5 * ImageAssets.tabButton
                    .getWidth()) >> 1;
            // infoNameImg is a vertical strip of 9 equal frames. Tab i shows frame i, and frames 5
            // and 8 serve as soft-key icons below. Each icon's bottom sits on panelY.
            DrawUtil.drawGlyph(g, ImageAssets.infoNameImg, tabRowX
                    + i
                    * ImageAssets.tabButton.getWidth()
                    + ((ImageAssets.tabButton.getWidth() - ImageAssets.infoNameImg
                            .getWidth()) >> 1), panelY - (ImageAssets.infoNameImg
                    .getHeight() / 9), ImageAssets.infoNameImg.getWidth(),
                    ImageAssets.infoNameImg.getHeight() / 9,
                    i);
        }
        g.drawImage(ImageAssets.bagPanel, panelX, panelY, 0);
        switch (actionType) {
            case 0:
                {
                    // The array is sized from statNames, and the six assignments below need
                    // exactly six names. Values are narrowed to short, so only values up to 32767
                    // show as they are.
                    short[] statValues = new short[this.statNames.length];
                    statValues[0] = (short) player.maxHp;
                    statValues[1] = (short) player.mp;
                    statValues[2] = (short) player.attack;
                    statValues[3] = (short) player.defense;
                    statValues[4] = (short) player.critChance;
                    statValues[5] = (short) player.critBonus;
                    g.setColor(13388619);
                    // All background bars are filled before any text, so no bar covers a label
                    // drawn earlier.
                    for (byte stat = 0; stat < this.statNames.length; stat++) {
                        g.fillRect(panelX + 90, panelY + 21 + stat * 18, 113, 7);
                    }
                    for (byte stat = 0; stat < this.statNames.length; stat++) {
                        DrawUtil.drawText(g, this.statNames[stat], panelX + 90, panelY + 16 + stat * 18, 15794061, 0);
                        // The first four stats are plain numbers. The last two also get a percent
                        // sign.
                        if (stat < 4) {
                            DrawUtil.drawNumber(g, ImageAssets.statDigits, statValues[stat], panelX + 90 + 65,
                                    panelY + 18 + stat * 18, ImageAssets.statDigits.getWidth() / 10,
                                    ImageAssets.statDigits.getHeight());
                        } else {
                            // 暴击类数值后面跟百分号
                            short numberWidth = DrawUtil.drawNumber(g, ImageAssets.statDigits, statValues[stat],
                                    panelX + 90 + 65, panelY + 18 + stat * 18,
                                    ImageAssets.statDigits.getWidth() / 10, ImageAssets.statDigits.getHeight());
                            // drawNumber's returned value is used as the width of the drawn
                            // number, so the sign lands right after the last digit.
                            g.drawImage(ImageAssets.numBF, panelX + 90 + 65 + numberWidth,
                                    panelY + 18 + stat * 18, 0);
                        }
                    }
                    DrawUtil.drawSprite(g, player.currentAnim, panelX + 50, panelY + 90, this.previewActions[this.previewIndex],
                            this.previewFrame, false);
                    // 角色动作逐帧播放，一个动作播完换下一个
                    if (xj.fm.screen.GameScreen.frameCounter % 2 == 0) {
                        // previewFrame is the cell within the current action. After the last
                        // cell it returns to 0 and previewIndex moves to the next entry of
                        // previewActions, wrapping to 0 after the eighth. An action with zero or
                        // one cell moves on at every step.
                        if (this.previewFrame < MapData.cellCount(player.currentAnim, this.previewActions[this.previewIndex]) - 1) {
                            this.previewFrame = (byte) (this.previewFrame + 1);
                        } else {
                            this.previewFrame = (byte) 0;
                            this.previewIndex = this.previewIndex < this.previewActions.length - 1 ? (byte) (this.previewIndex + 1) : (byte) 0;
                        }
                    }
                    if (xj.fm.screen.GameScreen.frameCounter % 3 == 0) {
                        // bobOffset only takes 0 and 1. The top-left corners add it and the
                        // bottom-right corners subtract it, so the four corners move together and
                        // apart by 1 px.
                        this.bobOffset = this.bobOffset > 0 ? (byte) 0 : (byte) (this.bobOffset + 1);
                    }
                    g.drawImage(ImageAssets.cornerOrnament, panelX + 10 + this.bobOffset,
                            panelY + 20 + this.bobOffset, 0);
                    // The other three corners reuse the one corner image with transforms 3, 2 and
                    // 1 instead of separate images.
                    DrawUtil.drawRegion(g, ImageAssets.cornerOrnament, 0, 0, ImageAssets.cornerOrnament.getWidth(),
                            ImageAssets.cornerOrnament.getHeight(), 3, panelX + 70 - this.bobOffset,
                            panelY + 90 - this.bobOffset, 0);
                    DrawUtil.drawRegion(g, ImageAssets.cornerOrnament, 0, 0, ImageAssets.cornerOrnament.getWidth(),
                            ImageAssets.cornerOrnament.getHeight(), 2, panelX + 70 - this.bobOffset,
                            panelY + 20 + this.bobOffset, 0);
                    DrawUtil.drawRegion(g, ImageAssets.cornerOrnament, 0, 0, ImageAssets.cornerOrnament.getWidth(),
                            ImageAssets.cornerOrnament.getHeight(), 1, panelX + 10 + this.bobOffset,
                            panelY + 90 - this.bobOffset, 0);
                    // Same value as panelX + 10, the left edge of the lower info box.
                    short infoBoxX = (short) (((xj.fm.screen.GameScreen.screenWidth - ImageAssets.bagPanel.getWidth()) >> 1) + 10);
                    g.setColor(2911016);
                    g.drawRect(infoBoxX, panelY + 140 - 5, ImageAssets.bagPanel.getWidth() - 20, 86);
                    g.setColor(6398045);
                    g.drawRect(infoBoxX + 1, panelY + 141 - 5, ImageAssets.bagPanel.getWidth() - 22, 84);
                    g.setColor(10148246);
                    g.fillRect(infoBoxX + 2, panelY + 142 - 5, ImageAssets.bagPanel.getWidth() - 23, 83);
                    g.setColor(6398045);
                    g.fillRect(infoBoxX + ImageAssets.cornerOrnament.getWidth() + 50 + 2 - 5, panelY + 144 - 5,
                            ImageAssets.bagPanel.getWidth() - 90, 79);
                    // A weaponId of -1 means nothing is equipped. The slot, its animation and the
                    // description are skipped, but the corner ornaments below are still drawn.
                    if (player.equippedId != -1) {
                        g.drawImage(ImageAssets.slot, infoBoxX + 6 + ((50 - ImageAssets.slot.getWidth()) >> 1),
                                panelY + 142 + 11 + 44 - 5, 0);
                        DrawUtil.drawSprite(g, ItemCategory.loadAnimation(1), infoBoxX + 33,
                                panelY + 142 + 21 + 44 - 5, ItemRegistry.findItem(player.equippedId).quality,
                                this.sharedAnimFrame, false);
                        advanceAnimation(2, ItemCategory.loadAnimation(1),
                                (short) (ItemRegistry.findItem(player.equippedId).itemId - 100));
                        // 已装备物品的说明文字
                        Item equipped = ItemRegistry.findItem(ItemRegistry.findItem(player.equippedId).itemId);
                        // Each entry ends with '&', and '#' surrounds the title and closes the
                        // whole text. The text goes to wrapText with its last flag true, unlike
                        // the plain dialog text.
                        StringBuffer heading = new StringBuffer("#")
                        .append(equipped.title).append("#&");
                        String text = new StringBuffer().append(
                                heading.toString()).append("来历：").append(equipped.detail)
                                .append("&").toString();
                    	// bonuses needs at least nine entries. Zero entries are left out of the
                    	// text, and entry 8 adds a fixed line without its value.
                    	if(equipped.bonuses[0]!=0){
                    		text = new StringBuffer().append(
                    				text).append("气血：").append(equipped.bonuses[0])
                            			.append("&").toString();
                    	}
                    	if(equipped.bonuses[1]!=0){
                    		text = new StringBuffer().append(
                    				text).append("法力：").append(equipped.bonuses[1])
                    					.append("&").toString();
                    	}
                    	if(equipped.bonuses[2]!=0){
                    		text = new StringBuffer().append(
                    				text).append("攻击力：").append(equipped.bonuses[2])
                    					.append("&").toString();
                    	}
                    	if(equipped.bonuses[3]!=0){
                    		text = new StringBuffer().append(
                    				text).append("防御力：").append(equipped.bonuses[3])
                    					.append("&").toString();
                    	}
                    	if(equipped.bonuses[4]!=0){
                    		text = new StringBuffer().append(
                    				text).append("暴击率：").append(equipped.bonuses[4])
                    					.append("&").toString();
                    	}
                    	if(equipped.bonuses[5]!=0){
                    		text = new StringBuffer().append(
                    				text).append("暴击伤害：").append(equipped.bonuses[5])
                    					.append("&").toString();
                    	}
                    	if(equipped.bonuses[6]!=0){
                    		text = new StringBuffer().append(
                    				text).append("吸魂：").append(equipped.bonuses[6])
                    					.append("&").toString();
                    	}
                    	if(equipped.bonuses[7]!=0){
                    		text = new StringBuffer().append(
                    				text).append("仙币掉落：").append(equipped.bonuses[7])
                    					.append("&").toString();
                    	}
                    	if(equipped.bonuses[8]!=0){
                    		text = new StringBuffer().append(
                    				text).append("效果：冰封").append("&").toString();
                    	}
                        text = new StringBuffer().append(text).append("#").toString();
                        // Wrap width and scroll width must match: panel width minus 70 minus both
                        // panel corners.
                        String[] lines = DrawUtil
                                .wrapText(
                                        text,
                                        xj.fm.screen.GameScreen.font,
                                        (ImageAssets.bagPanel
                                                .getWidth() - 70)
                                                - (ImageAssets.edgeLeft
                                                        .getWidth() << 1),
                                        true);
                        drawScrollingText(g, lines, infoBoxX + ImageAssets.cornerOrnament.getWidth() + 60,
                                panelY + 152 - 5, (ImageAssets.bagPanel
                                .getWidth() - 70)
                                - (ImageAssets.edgeLeft.getWidth() << 1), 65);
                    }
                    g.drawImage(ImageAssets.cornerOrnament, infoBoxX + 4, panelY + 144 - 5, 0);
                    DrawUtil.drawRegion(g, ImageAssets.cornerOrnament, 0, 0,
                            ImageAssets.cornerOrnament.getWidth(), ImageAssets.cornerOrnament
                                    .getHeight(), 3,
                            infoBoxX + 50, panelY + 208 - 5, 0);
                    DrawUtil.drawRegion(g, ImageAssets.cornerOrnament, 0, 0,
                            ImageAssets.cornerOrnament.getWidth(), ImageAssets.cornerOrnament
                                    .getHeight(), 2,
                            infoBoxX + 50, panelY + 144 - 5, 0);
                    DrawUtil.drawRegion(g, ImageAssets.cornerOrnament, 0, 0,
                            ImageAssets.cornerOrnament.getWidth(), ImageAssets.cornerOrnament
                                    .getHeight(), 1,
                            infoBoxX + 4, panelY + 208 - 5, 0);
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
        short softKeyY = (short) (xj.fm.screen.GameScreen.screenHeight - ImageAssets.roleInfoButton.getHeight() - 10);
        // The proficiency tab has no left soft key. The second switch below also draws no left
        // label for it.
        if (actionType != PROF_TAB_IDX) {
            g.drawImage(ImageAssets.roleInfoButton, 5, softKeyY + 5, 0);
        }
        g.drawImage(ImageAssets.roleInfoButton, xj.fm.screen.GameScreen.screenWidth - ImageAssets.roleInfoButton.getWidth() - 5,
                softKeyY + 5, 0);

        // Tabs 0 and 1 label the left key with an infoNameImg frame, and tabs 2 and 4 with frame 0 of
        // softKeyLabels, a strip of 4 frames. The right key always shows softKeyLabels frame 1.
        switch (actionType) {
            case 0:
                DrawUtil.drawGlyph(g, ImageAssets.infoNameImg, 5 + ((ImageAssets.roleInfoButton
                        .getWidth() - ImageAssets.infoNameImg.getWidth())
                        >> 1), (softKeyY + 5)
                        + ((ImageAssets.roleInfoButton.getHeight() - (ImageAssets.infoNameImg
                                .getHeight() / 9)
                                )
                                >> 1) + 3,
                		ImageAssets.infoNameImg.getWidth(),
                        ImageAssets.infoNameImg.getHeight() / 9,
                        8);
                break;
            case 1:
                DrawUtil.drawGlyph(g, ImageAssets.infoNameImg, 5 + ((ImageAssets.roleInfoButton
                        .getWidth() - ImageAssets.infoNameImg.getWidth())
                        >> 1), (softKeyY + 5)
                        + ((ImageAssets.roleInfoButton.getHeight() - (ImageAssets.infoNameImg
                                .getHeight() / 9)
                                )
                                >> 1) + 3,
                		ImageAssets.infoNameImg.getWidth(),
                        ImageAssets.infoNameImg.getHeight() / 9,
                        5);
                break;
            case 2:
                DrawUtil.drawGlyph(g, ImageAssets.softKeyLabels, 5 + ((ImageAssets.roleInfoButton.getWidth() - ImageAssets.softKeyLabels
                        .getWidth())
                        >>1), (softKeyY + 5)
                        + ((ImageAssets.roleInfoButton.getHeight() - (ImageAssets.softKeyLabels
                                .getHeight() >> 2))
                                >> 1)
                        +3, ImageAssets.softKeyLabels.getWidth(),
                        ImageAssets.softKeyLabels.getHeight() >> 2, 0);
                break;
            case 4:
                DrawUtil.drawGlyph(g, ImageAssets.softKeyLabels, 5 + ((ImageAssets.roleInfoButton.getWidth() - ImageAssets.softKeyLabels
                        .getWidth())
                        >>1), (softKeyY + 5)
                        + ((ImageAssets.roleInfoButton.getHeight() - (ImageAssets.softKeyLabels
                                .getHeight() >> 2))
                                >> 1)
                                +3, ImageAssets.softKeyLabels.getWidth(),
                        ImageAssets.softKeyLabels.getHeight() >> 2, 0);
                break;
            default:
                break;
        }
        DrawUtil.drawGlyph(g, ImageAssets.softKeyLabels,
                xj.fm.screen.GameScreen.screenWidth - ImageAssets.roleInfoButton.getWidth() - 5
                        + ((ImageAssets.roleInfoButton.getWidth() - ImageAssets.softKeyLabels.getWidth()) >> 1),
                (softKeyY + 5) + ((ImageAssets.roleInfoButton.getHeight() - (ImageAssets.softKeyLabels.getHeight() >> 2)) >> 1) + 3,
                ImageAssets.softKeyLabels.getWidth(),
                ImageAssets.softKeyLabels.getHeight() >> 2, 1);
        // Drawn last so the message appears above the panel and soft keys.
        drawMessage(g);
    }

    /**
     * Draws bag 0 with the detail text of the highlighted entry. While detailOpen is set, it also
     * draws the inlay dialog and handles its keys. When bag 0 is not empty, itemIndex + pageOffset
     * must index an existing entry.
     */
    private void drawGemInlay(Graphics graphics) {
        // Subtraction binds tighter than the shift, so this centres a list four frames wide. With
        // a 240-pixel screen and 40-pixel frames: (240 - 160) >> 1 = 40.
        short listX = (short) (xj.fm.screen.GameScreen.screenWidth - (ImageAssets.frame.getWidth() << 2) >> 1);
        short listY = (short) (xj.fm.screen.GameScreen.screenHeight - (ImageAssets.roleInfoButton.getHeight() >> 1) - ImageAssets.bagPanel.getHeight() - 2
                + ImageAssets.cardImage.getHeight() + 13 + 58);
        short listWidth = (short) (ImageAssets.frame.getWidth() << 2);
        short listHeight = (short) ((ImageAssets.slot.getHeight() << 2) + 10);
        this.drawItemPanel(graphics, (short) (itemIndex + pageOffset), (short) player.bags[0].size());
        if (player.bags[0] != null && player.bags[0].size() >= 0) {
            this.drawItemList(graphics, player.bags[0], itemIndex, 5, pageOffset, listX, listY + 3, listWidth, listHeight,
                    ItemCategory.loadIcon(0).getHeight());
            if (this.confirmIndex == 1 && !this.detailOpen) {
                // The action menu sits beside the highlighted row. Rows are 19 pixels apart, so
                // row 2 puts it at listY + 42.
                this.drawListBox(graphics, this.actionNames, this.actionIndex, listX + (listWidth >> 1), listY + 4 + 19 * itemIndex);
            }
        }
        short textX = (short) (xj.fm.screen.GameScreen.screenWidth - ImageAssets.bagPanel.getWidth() >> 1);
        short textY = (short) (listY + ((ImageAssets.slot.getHeight() << 2) + 10) + (ImageAssets.cardImage.getHeight() << 1) + 23);
        short textWidth = (short) (ImageAssets.bagPanel.getWidth() - 30);
        if (player.bags[0].size() > 0) {
            Item item = (Item) player.bags[0].elementAt(itemIndex + pageOffset);
            String[] lines = DrawUtil.wrapText(ItemRegistry.findItem(item.itemId).detail, xj.fm.screen.GameScreen.font,
                    textWidth - 10 - (ImageAssets.edgeLeft.getWidth() << 1), true);
            // (3h - 4) / h is 2 for any line height of 4 or more. With h = 16 it is 44 / 16 = 2.
            short visibleLines = (short) ((BitmapFont.getFontHeight() * 3 - 4) / BitmapFont.getFontHeight());
            this.drawScrollingText(graphics, lines, textX + ImageAssets.edgeLeft.getWidth() + 19, textY - 20,
                    textWidth - 7 - (ImageAssets.edgeLeft.getWidth() << 1), visibleLines * BitmapFont.getFontHeight() + 12);
            // selectedItemId follows the highlight only while the dialog is closed. Once the dialog
            // opens, the rarity and slot row stay fixed even if the highlighted entry changes.
            if (!this.detailOpen) {
                this.selectedItemId = (short) item.itemId;
            } else {
                short boxWidth = (short) (ImageAssets.bagPanel.getWidth() - 40);
                short boxHeight = (short) (ImageAssets.bagPanel.getHeight() - 100);
                this.drawFramedPanel(graphics, (short) (xj.fm.screen.GameScreen.screenWidth - boxWidth >> 1),
                        (short) (xj.fm.screen.GameScreen.screenHeight - boxHeight >> 1), boxWidth, boxHeight, true, true);
                graphics.drawImage(ImageAssets.weaponTraceImg,
                        (xj.fm.screen.GameScreen.screenWidth - boxWidth >> 1) + (boxWidth - ImageAssets.footerIcon.getWidth() >> 1) - 3,
                        (xj.fm.screen.GameScreen.screenHeight - boxHeight >> 1) + (boxHeight - ImageAssets.footerIcon.getHeight() >> 1) + 20, 0);
                short rarity;
                // Rarity picks the row of config.slotTable used by the whole dialog. Only rarities
                // 0 and 1 draw a gem picture; other values still index the table below.
                switch (rarity = (short) ItemRegistry.findItem(this.selectedItemId).rarity) {
                    case 0:
                        graphics.drawImage(ImageAssets.footerIcon,
                                (xj.fm.screen.GameScreen.screenWidth - boxWidth >> 1) + (boxWidth - ImageAssets.footerIcon.getWidth() >> 1),
                                (xj.fm.screen.GameScreen.screenHeight - boxHeight >> 1) + (boxHeight - ImageAssets.footerIcon.getHeight() >> 1) - 10, 0);
                        break;
                    case 1:
                        graphics.drawImage(ImageAssets.bottomPanel,
                                (xj.fm.screen.GameScreen.screenWidth - boxWidth >> 1) + (boxWidth - ImageAssets.bottomPanel.getWidth() >> 1),
                                (xj.fm.screen.GameScreen.screenHeight - boxHeight >> 1) + (boxHeight - ImageAssets.bottomPanel.getHeight() >> 1) - 10, 0);
                        break;
                    default:
                        break;
                }
                // The first two prompts ask for confirmation. Which one appears depends on whether
                // the cursor slot is empty (-1) or already holds a gem. With a count of 0, neither
                // prompt appears. The third message is shown without confirmation.
                if (xj.fm.screen.GameScreen.isKeyHeld(49152, false)) {
                    xj.fm.screen.GameScreen.updateInput();
                    // Only gems (ids 7..15) matching the selected type can be set into a slot
                    if (item.itemId > 6 && item.itemId < 16 && this.selectedItemId == item.itemId) {
                        if (item.count > 0 && config.slotTable[rarity][this.cursorRow * 3 + this.cursorCol] == -1) {
                            this.showMessage("\u662f\u5426\u9576\u5d4c", true, true, (byte) 0);
                        } else if (item.count > 0 && config.slotTable[rarity][this.cursorRow * 3 + this.cursorCol] != -1) {
                            this.showMessage("\u662f\u5426\u66ff\u6362", true, true, (byte) 0);
                        }
                    } else {
                        this.showMessage("\u7f3a\u5c11\u5b9d\u77f3", false, false, (byte) 1);
                    }
                } else if (xj.fm.screen.GameScreen.isKeyHeld(65536, false)) {
                    this.clearActionMenu();
                    this.detailOpen = false;
                    this.confirmPending = false;
                    this.cursorRow = 0;
                    this.cursorCol = 0;
                } else if (xj.fm.screen.GameScreen.isKeyHeld(1024, false)) {
                    // The cursor is kept inside the 2x3 grid: rows 0..1 and columns 0..2. The slot
                    // index cursorRow * 3 + cursorCol therefore stays within 0..5.
                    this.cursorRow = this.cursorRow > 0 ? (byte) (this.cursorRow - 1) : 0;
                } else if (xj.fm.screen.GameScreen.isKeyHeld(2048, false)) {
                    this.cursorRow = this.cursorRow <= 0 ? (byte) (this.cursorRow + 1) : 1;
                } else if (xj.fm.screen.GameScreen.isKeyHeld(4096, false)) {
                    this.cursorCol = this.cursorCol > 0 ? (byte) (this.cursorCol - 1) : 0;
                } else if (xj.fm.screen.GameScreen.isKeyHeld(8192, false)) {
                    this.cursorCol = this.cursorCol < 2 ? (byte) (this.cursorCol + 1) : 2;
                }
                // This flag is set outside this method. When it is set, the slot takes the item's
                // id and replaces any gem already there, then chosenItem is consumed. clampScroll
                // runs after consume because the bag can lose an entry. Clearing the flag last
                // makes the inlay apply once per confirmation.
                if (inlayConfirmed) {
                    config.slotTable[rarity][this.cursorRow * 3 + this.cursorCol] = (short) item.itemId;
                    Item.consume(player, this.chosenItem);
                    clampScroll(player.bags[0].size());
                    player.applyConfig(config);
                    inlayConfirmed = false;
                }
                // 2x3 grid of gem slots for the selected rarity
                for (byte row = 0; row < 2; row++) {
                    for (byte col = 0; col < 3; col++) {
                        // Columns are boxWidth / 3 apart. Row 1 sits lower by the box height minus
                        // the slot height, the bottom bar height and 20.
                        graphics.drawImage(ImageAssets.slot, (xj.fm.screen.GameScreen.screenWidth - boxWidth >> 1) + 15 + col * (boxWidth / 3),
                                (xj.fm.screen.GameScreen.screenHeight - boxHeight >> 1) + 10
                                + row * (boxHeight - ImageAssets.slot.getHeight() - ImageAssets.roleInfoButton.getHeight() - 20), 0);
                        if (config.slotTable[rarity][row * 3 + col] != -1) {
                            // levelBar holds 5 frames. Gem icon indices start at 9, so iconIndex
                            // 11 draws frame 2.
                            DrawUtil.drawGlyph(graphics, ImageAssets.levelBar, (xj.fm.screen.GameScreen.screenWidth - boxWidth >> 1) + 15 + col * (boxWidth / 3) + 5,
                                    (xj.fm.screen.GameScreen.screenHeight - boxHeight >> 1) + 10
                                    + row * (boxHeight - ImageAssets.slot.getHeight() - ImageAssets.roleInfoButton.getHeight() - 20) + 4,
                                    ImageAssets.levelBar.getWidth() / 5, ImageAssets.levelBar.getHeight(),
                                    ItemRegistry.findItem(config.slotTable[rarity][row * 3 + col]).quality - 9);
                        }
                    }
                }
                // bobOffset becomes 1 on frames where frameCounter is a multiple of 4 and drops
                // back to 0 on the next frame. The cursor pieces below move apart by that amount.
                if (xj.fm.screen.GameScreen.frameCounter % 4 == 0) {
                    if (this.bobOffset <= 0) {
                        this.bobOffset++;
                    }
                } else {
                    this.bobOffset = 0;
                }
                graphics.drawImage(ImageAssets.cornerOrnament, (xj.fm.screen.GameScreen.screenWidth - boxWidth >> 1) + 15 + this.cursorCol * (boxWidth / 3) - this.bobOffset,
                        (xj.fm.screen.GameScreen.screenHeight - boxHeight >> 1) + 10
                        + this.cursorRow * (boxHeight - ImageAssets.slot.getHeight() - ImageAssets.roleInfoButton.getHeight() - 20), 0);
                // The second cursor piece sits at the slot's opposite corner and shifts the other
                // way from the first.
                DrawUtil.drawRegion(graphics, ImageAssets.cornerOrnament, 0, 0, ImageAssets.cornerOrnament.getWidth(), ImageAssets.cornerOrnament.getHeight(), 3,
                        (xj.fm.screen.GameScreen.screenWidth - boxWidth >> 1) + 15 + this.cursorCol * (boxWidth / 3)
                        + (ImageAssets.slot.getWidth() - ImageAssets.cornerOrnament.getWidth()) + this.bobOffset,
                        (xj.fm.screen.GameScreen.screenHeight - boxHeight >> 1) + 10
                        + this.cursorRow * (boxHeight - ImageAssets.slot.getHeight() - ImageAssets.roleInfoButton.getHeight() - 20)
                        + (ImageAssets.slot.getHeight() - ImageAssets.cornerOrnament.getHeight()), 0);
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
        short left = (short) ((xj.fm.screen.GameScreen.screenWidth - (ImageAssets.frame.getWidth() << 2) >> 1) + 5);
        short top = (short) (xj.fm.screen.GameScreen.screenHeight - (ImageAssets.roleInfoButton.getHeight() >> 1) - ImageAssets.bagPanel.getHeight()
                + ImageAssets.cardImage.getHeight() + 13 + 58);
        // Eight bars, one per text row. Rows are slot height / 2 + 1 apart, so two rows fill one
        // slot step.
        for (byte i = 0; i < 8; i++) {
            graphics.setColor(6398045);
            graphics.fillRect(left + ImageAssets.slot.getWidth() + 5, top + 7 + i * ((ImageAssets.slot.getHeight() >> 1) + 1),
                    (ImageAssets.frame.getWidth() << 2) - ImageAssets.slot.getWidth() - 15, 7);
        }
        for (byte i = 0; i < 4; i++) {
            // iconStrip holds 8 frames; skill i uses frame 2i (0, 2, 4, 6).
            DrawUtil.drawGlyph(graphics, ImageAssets.iconStrip, left + (ImageAssets.slot.getWidth() - (ImageAssets.iconStrip.getWidth() >> 3) >> 1),
                    top + (ImageAssets.slot.getHeight() + 2) * i
                    + (ImageAssets.slot.getHeight() - ImageAssets.iconStrip.getHeight() >> 1), ImageAssets.iconStrip.getWidth() >> 3,
                    ImageAssets.iconStrip.getHeight(), i << 1);
            DrawUtil.drawText(graphics, player.skillNames[i], left + ImageAssets.slot.getWidth() + 5,
                    top - 1 + (i << 1) * ((ImageAssets.slot.getHeight() >> 1) + 1) + 3, 15794061, 0);
            DrawUtil.drawText(graphics, player.skillLevel[i] + "\u7ea7",
                    left + ImageAssets.slot.getWidth() + 5 + 72, top + (i << 1) * ((ImageAssets.slot.getHeight() >> 1) + 1) + 3,
                    15794061, 0);
            DrawUtil.drawText(graphics, "\u719f\u7ec3\u5ea6", left + ImageAssets.slot.getWidth() + 5,
                    top - 1 + ((i << 1) + 1) * ((ImageAssets.slot.getHeight() >> 1) + 1) + 3, 15794061, 0);
            short thresholdDisplay;
            switch (i) {
                case 0: {
                    // The multiplication happens before the shift, so each threshold starts at
                    // 2L². For level 3 the four thresholds are 23, 28, 27 and 30. Each result is
                    // cast to short.
                    thresholdDisplay = (short) ((player.skillLevel[0] * player.skillLevel[0] << 1) + 5);
                    DrawUtil.drawText(graphics, player.skillExp[0] + "/" + thresholdDisplay,
                            left + ImageAssets.slot.getWidth() + 5 + 72,
                            top + 1 * ((ImageAssets.slot.getHeight() >> 1) + 1) + 3, 15794061, 0);
                    break;
                }
                case 1: {
                    thresholdDisplay = (short) ((player.skillLevel[1] * player.skillLevel[1] << 1) + 10);
                    DrawUtil.drawText(graphics, player.skillExp[1] + "/" + thresholdDisplay,
                            left + ImageAssets.slot.getWidth() + 5 + 72,
                            top + 3 * ((ImageAssets.slot.getHeight() >> 1) + 1) + 3, 15794061, 0);
                    break;
                }
                case 2: {
                    thresholdDisplay = (short) ((player.skillLevel[2] * player.skillLevel[2] << 1) + player.skillLevel[2] * 3);
                    DrawUtil.drawText(graphics, player.skillExp[2] + "/" + thresholdDisplay,
                            left + ImageAssets.slot.getWidth() + 5 + 72,
                            top + 5 * ((ImageAssets.slot.getHeight() >> 1) + 1) + 3, 15794061, 0);
                    break;
                }
                default: {
                    thresholdDisplay = (short) ((player.skillLevel[3] * player.skillLevel[3] << 1) + (player.skillLevel[3] << 2));
                    DrawUtil.drawText(graphics, player.skillExp[3] + "/" + thresholdDisplay,
                            left + ImageAssets.slot.getWidth() + 5 + 72,
                            top + 7 * ((ImageAssets.slot.getHeight() >> 1) + 1) + 3, 15794061, 0);
                    break;
                }
            }
        }
        short textX = (short) (xj.fm.screen.GameScreen.screenWidth - ImageAssets.bagPanel.getWidth() >> 1);
        short textY = (short) (top + (ImageAssets.slot.getHeight() << 2) + 10 + (ImageAssets.cardImage.getHeight() << 1) + 23);
        short textWidth = (short) (ImageAssets.bagPanel.getWidth() - 30);
        // Skills are indexed by itemIndex alone, without pageOffset, so itemIndex must stay within
        // 0..3 here.
        String[] lines = DrawUtil.wrapText(player.skillInfos[itemIndex], xj.fm.screen.GameScreen.font, textWidth - 10 - (ImageAssets.edgeLeft.getWidth() << 1), true);
        short visibleLines = (short) ((BitmapFont.getFontHeight() * 3 - 4) / BitmapFont.getFontHeight());
        this.drawScrollingText(graphics, lines, textX + ImageAssets.edgeLeft.getWidth() + 19, textY - 20,
                textWidth - 7 - (ImageAssets.edgeLeft.getWidth() << 1), visibleLines * BitmapFont.getFontHeight() + 12);
        DrawUtil.drawSprite(graphics, ImageAssets.arrowAnim, (xj.fm.screen.GameScreen.screenWidth - (ImageAssets.frame.getWidth() << 2) >> 1) - 4,
                xj.fm.screen.GameScreen.screenHeight - (ImageAssets.roleInfoButton.getHeight() >> 1) - ImageAssets.bagPanel.getHeight() + ImageAssets.cardImage.getHeight() + 38
                + 58 + (ImageAssets.slot.getHeight() + 2) * itemIndex, 0, this.sharedAnimFrame, false);
        // The pointer frame advances once per draw, after the pointer is drawn.
        this.advanceAnimation(2, ImageAssets.arrowAnim, (short) 0);
    }

    /**
     * Draws bag 1 with up to four rows and the detail text of the highlighted entry. Each row is
     * marked by whether its id equals player.equippedId.
     */
    private void drawEquipList(Graphics graphics) {
        this.drawItemPanel(graphics, (short) (itemIndex + pageOffset), (short) player.bags[1].size());
        drawSideBars(graphics);
        short textX = (short) (xj.fm.screen.GameScreen.screenWidth - ImageAssets.bagPanel.getWidth() >> 1);
        // The text origin is fixed near the top here, unlike the bag view, which measures from the
        // screen height.
        short textY = (short) (20 + (ImageAssets.cardImage.getHeight() << 1) + 23);
        short textWidth = (short) (ImageAssets.bagPanel.getWidth() - 30);
        if (player.bags[1].size() > 0) {
            Item item = (Item) player.bags[1].elementAt(itemIndex + pageOffset);
            String[] lines = DrawUtil.wrapText(ItemRegistry.findItem(item.itemId).detail, xj.fm.screen.GameScreen.font,
                    textWidth - 10 - (ImageAssets.edgeLeft.getWidth() << 1), true);
            short visibleLines = (short) ((BitmapFont.getFontHeight() * 3 - 4) / BitmapFont.getFontHeight());
            this.drawScrollingText(graphics, lines, textX + ImageAssets.edgeLeft.getWidth() + 19,
                    textY - 24 + (ImageAssets.slot.getHeight() << 2) + 8 + (ImageAssets.cardImage.getHeight() << 1) + 23 - 18,
                    textWidth - 7 - (ImageAssets.edgeLeft.getWidth() << 1), visibleLines * BitmapFont.getFontHeight() + 12);
        }
        short left = (short) ((xj.fm.screen.GameScreen.screenWidth - (ImageAssets.frame.getWidth() << 2) >> 1) + 5);
        short top = (short) (xj.fm.screen.GameScreen.screenHeight - (ImageAssets.roleInfoButton.getHeight() >> 1) - ImageAssets.bagPanel.getHeight()
                + ImageAssets.cardImage.getHeight() + 13 + 58);
        for (byte i = 0; i < 4; i++) {
            graphics.setColor(6398045);
            graphics.fillRect(left + ImageAssets.slot.getWidth() + 5,
                    top + (ImageAssets.slot.getHeight() + 2) * i + ImageAssets.slot.getHeight() - 14,
                    (ImageAssets.frame.getWidth() << 2) - ImageAssets.slot.getWidth() - 15, 7);
        }
        if (player.bags[1].size() > 0) {
            Vector equipment = player.bags[1];
            int iconHeight = ImageAssets.collectImg.getHeight();
            int rowY = top + 4;
            int rowX = left - 10;
            rowX += 15;
            int size = equipment.size();
            // At most four rows are shown at once
            if (4 > size) {
                pageRows = (short) size;
            } else {
                pageRows = 4;
            }
            for (int row = 0; row < pageRows; row++) {
                // Rows are read at row + pageOffset, so pageOffset + pageRows must not exceed
                // the bag size. pageRows is static and is refreshed on every draw.
                Item entry = (Item) equipment.elementAt(row + pageOffset);
                // collectImg holds 9 frames, picked by the item's iconIndex.
                DrawUtil.drawGlyph(graphics, ImageAssets.collectImg, rowX, rowY + (iconHeight + 10) * row, ImageAssets.collectImg.getWidth() / 9,
                        ImageAssets.collectImg.getHeight(), ItemRegistry.findItem(entry.itemId).quality);
                Item itemData = ItemRegistry.findItem(entry.itemId);
                DrawUtil.drawText(graphics, itemData.title, rowX + 35, rowY + 4 + (ImageAssets.slot.getHeight() + 2) * row + 3, 15794061, 0);
                // Only the entry whose id equals equippedId gets the first label. Duplicate ids
                // all get it.
                if (player.equippedId == itemData.itemId) {
                    DrawUtil.drawText(graphics, "(\u5df2\u88c5\u5907)", rowX + 49 + 48,
                            rowY + 4 + (ImageAssets.slot.getHeight() + 2) * row + 3, 15794061, 0);
                } else {
                    DrawUtil.drawText(graphics, "(\u672a\u88c5\u5907)", rowX + 49 + 48,
                            rowY + 4 + (ImageAssets.slot.getHeight() + 2) * row + 3, 15794061, 0);
                }
                // itemIndex is relative to the page. The pointer shows only when it falls on one
                // of the visible rows, and its animation advances only then.
                if (row == itemIndex) {
                    DrawUtil.drawSprite(graphics, ImageAssets.arrowAnim, (xj.fm.screen.GameScreen.screenWidth - (ImageAssets.frame.getWidth() << 2) >> 1) - 4,
                            xj.fm.screen.GameScreen.screenHeight - (ImageAssets.roleInfoButton.getHeight() >> 1) - ImageAssets.bagPanel.getHeight()
                            + ImageAssets.cardImage.getHeight() + 38 + 58 + (ImageAssets.slot.getHeight() + 2) * itemIndex, 0, this.sharedAnimFrame, false);
                    this.advanceAnimation(2, ImageAssets.arrowAnim, (short) 0);
                }
            }
        }
        // The action menu opens next to the highlighted row, 19 pixels per row below the list top.
        if (this.confirmIndex == 1) {
            this.drawListBox(graphics, this.actionNames, this.actionIndex, left + (textWidth >> 1), top + 4 + 19 * itemIndex);
        }
    }

    private static void drawSideBars(Graphics graphics) {
        // Subtraction binds tighter than the shift, so this is (screenWidth - 4 * frame width)
        // / 2 + 5. With width 240 and frame 40: (240 - 160) / 2 + 5 = 45.
        short left = (short) ((xj.fm.screen.GameScreen.screenWidth - (ImageAssets.frame.getWidth() << 2) >> 1) + 5);
        short top = (short) (xj.fm.screen.GameScreen.screenHeight - (ImageAssets.roleInfoButton.getHeight() >> 1) - ImageAssets.bagPanel.getHeight() + ImageAssets.cardImage.getHeight() + 13 + 58);

        for (byte row = 0; row < 4; ++row) {
            graphics.drawImage(ImageAssets.slot, left, top + (ImageAssets.slot.getHeight() + 2) * row, 0);
        }
    }

    private void drawItemPanel(Graphics graphics, short index, short count) {
        // As elsewhere, the shift applies to the whole difference, which centres the card
        // horizontally.
        short cardX = (short) (xj.fm.screen.GameScreen.screenWidth - ImageAssets.cardImage.getWidth() >> 1);
        short top = (short) (xj.fm.screen.GameScreen.screenHeight - (ImageAssets.roleInfoButton.getHeight() >> 1) - ImageAssets.bagPanel.getHeight() - 2 + 58);
        short boxWidth = (short) (ImageAssets.frame.getWidth() << 2);
        short boxHeight = (short) ((ImageAssets.slot.getHeight() << 2) + 10);
        if (xj.fm.screen.GameScreen.frameCounter % 3 == 0) {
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

        short boxX = (short) (xj.fm.screen.GameScreen.screenWidth - boxWidth >> 1);
        graphics.setColor(0x2C6B28);
        graphics.drawRect(boxX, top + ImageAssets.cardImage.getHeight() + 13, boxWidth, boxHeight);
        graphics.setColor(0x61A05D);
        graphics.drawRect(boxX + 1, top + ImageAssets.cardImage.getHeight() + 13 + 1, boxWidth - 2, boxHeight - 2);
        graphics.setColor(0x9AD996);
        graphics.fillRect(boxX + 2, top + ImageAssets.cardImage.getHeight() + 13 + 2, boxWidth - 3, boxHeight - 3);
        short frameX = (short) (xj.fm.screen.GameScreen.screenWidth - ImageAssets.bagPanel.getWidth() >> 1);
        short barWidth = (short) (ImageAssets.bagPanel.getWidth() - 30);
        short barY = (short) (top + boxHeight + (ImageAssets.cardImage.getHeight() << 1) + 15);
        // Takes whatever screen height is left below the list, less 44. drawBarPanel adds 58 back
        // onto this value.
        short barHeight = (short) (xj.fm.screen.GameScreen.screenHeight - (top + boxHeight + (ImageAssets.cardImage.getHeight() << 1) + 25) - 44);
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
        if (xj.fm.screen.GameScreen.frameCounter % every == 0) {
            // sharedAnimFrame wraps to 0 after the last cell of the sequence. All callers share this
            // one counter.
            if (sharedAnimFrame < MapData.cellCount(anim, index) - 1) {
                ++sharedAnimFrame;
            } else {
                sharedAnimFrame = 0;
            }
        }
    }

    private void drawWorldMap(Graphics graphics) {
        graphics.drawImage(ImageAssets.bigMap, 0, 0, 0);
        byte buttonCount = (byte) nodePositions.length;

        for (byte button = 0; button < buttonCount; ++button) {
            // Each level's stageStates is indexed by button, so it needs at least as many entries
            // as nodePositions.
            DrawUtil.drawGlyph(graphics, ImageAssets.stageName, nodePositions[button][0], nodePositions[button][1], ImageAssets.stageName.getWidth(), ImageAssets.stageName.getHeight() >> 3, button);
            byte levelCount = (byte) Level.levels.length;

            for (byte level = 0; level < levelCount; ++level) {
                if (Level.levels[level].stageStates[button].unlocked) {
                    // The marker is drawn at the same spot once for each level whose stage at this
                    // button is unlocked.
                    DrawUtil.drawSprite(graphics, ImageAssets.starAnim, nodePositions[button][0] + (ImageAssets.stageName.getWidth() >> 1),
                            nodePositions[button][1] + (ImageAssets.stageName.getHeight() >> 4) + 4, 0, sharedAnimFrame, false);
                }
            }
        }

        // An interval of 1 advances sharedAnimFrame every frame.
        advanceAnimation(1, ImageAssets.starAnim, (short) 0);
        if (xj.fm.screen.GameScreen.frameCounter % 2 == 0) {
            // Same 0/1 toggle as the item panel, but every second frame, so the menu arrows bob
            // faster.
            bobOffset = (byte) (bobOffset <= 0 ? bobOffset + 1 : 0);
        }

        // The two arrows move in opposite directions with bobOffset, so they pulse outwards
        // together.
        graphics.drawImage(ImageAssets.cornerOrnament, markerX - 5 - bobOffset, markerY - 2, 0);
        DrawUtil.drawRegion(graphics, ImageAssets.cornerOrnament, 0, 0, ImageAssets.cornerOrnament.getWidth(), ImageAssets.cornerOrnament.getHeight(), 3,
                markerX + ImageAssets.stageName.getWidth() + 4 + bobOffset, markerY + (ImageAssets.stageName.getHeight() >> 3) + 1, 40);
        graphics.drawImage(ImageAssets.roleInfoButton, 0, xj.fm.screen.GameScreen.screenHeight - ImageAssets.roleInfoButton.getHeight(), 0);
        // softKeyLabels holds four equal strips (height >> 2). Strip 0 is drawn on the left bar and
        // strip 1 on the right.
        DrawUtil.drawGlyph(graphics, ImageAssets.softKeyLabels, ImageAssets.roleInfoButton.getWidth() - ImageAssets.softKeyLabels.getWidth() >> 1,
                xj.fm.screen.GameScreen.screenHeight - (ImageAssets.softKeyLabels.getHeight() >> 2) - 3, ImageAssets.softKeyLabels.getWidth(), ImageAssets.softKeyLabels.getHeight() >> 2, 0);
        graphics.drawImage(ImageAssets.roleInfoButton, xj.fm.screen.GameScreen.screenWidth - ImageAssets.roleInfoButton.getWidth(), xj.fm.screen.GameScreen.screenHeight - ImageAssets.roleInfoButton.getHeight(), 0);
        DrawUtil.drawGlyph(graphics, ImageAssets.softKeyLabels,
                xj.fm.screen.GameScreen.screenWidth - ImageAssets.roleInfoButton.getWidth() + (ImageAssets.roleInfoButton.getWidth() - ImageAssets.softKeyLabels.getWidth() >> 1),
                xj.fm.screen.GameScreen.screenHeight - (ImageAssets.softKeyLabels.getHeight() >> 2) - 3, ImageAssets.softKeyLabels.getWidth(), ImageAssets.softKeyLabels.getHeight() >> 2, 1);
        drawMessage(graphics);
    }

    public static void drawSoundMenu(Graphics graphics) {
        // The panel is menuPanelWidth by menuPanelHeight, centred on screen.
        short left = (short) (xj.fm.screen.GameScreen.screenWidth - menuPanelWidth >> 1);
        short top = (short) (xj.fm.screen.GameScreen.screenHeight - menuPanelHeight >> 1);
        drawFramedPanel(graphics, left, top, menuPanelWidth, menuPanelHeight, false, true);
        graphics.setColor(0);
        // Anchor 17 is HCENTER | TOP, so the label is centred on the screen's middle column.
        graphics.drawString(soundMenuLabels[0], xj.fm.screen.GameScreen.screenWidth >> 1, top + 10, 17);
        graphics.drawString(soundMenuLabels[1], xj.fm.screen.GameScreen.screenWidth >> 1, top + 10 + xj.fm.screen.GameScreen.fontHeight + xj.fm.screen.GameScreen.fontHeight / 3, 17);
        short barsX = (short) (left + (menuPanelWidth - 54 >> 1));
        short barsBottom = (short) (top + 10 + (xj.fm.screen.GameScreen.fontHeight << 1) + xj.fm.screen.GameScreen.fontHeight / 3 + 52);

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
        graphics.drawString(soundMenuLabels[2], xj.fm.screen.GameScreen.screenWidth >> 1, barsBottom + 5, 17);
    }

    public static void drawTextPage(Graphics graphics) {
        short left = (short) (xj.fm.screen.GameScreen.screenWidth - menuPanelWidth >> 1);
        short top = (short) (xj.fm.screen.GameScreen.screenHeight - menuPanelHeight >> 1);
        drawFramedPanel(graphics, left, top, menuPanelWidth, menuPanelHeight, false, true);
        graphics.setColor(0);
        for (short line = 0; line < labelCount; ++line) {
            // Needs labelOffset + labelCount <= menuLabels.length, or the index runs past the
            // array.
            graphics.drawString(menuLabels[labelOffset + line], left + 12, top + 12 + line * xj.fm.screen.GameScreen.fontHeight, 0);
        }
    }

    private void drawOptionsScreen(Graphics graphics) {
        short left = (short) (xj.fm.screen.GameScreen.screenWidth - menuPanelWidth >> 1);
        short top = (short) (xj.fm.screen.GameScreen.screenHeight - menuPanelHeight - 20 >> 1);
        drawButtonRow(graphics);
        short boxX = (short) (xj.fm.screen.GameScreen.screenWidth - 164 >> 1);
        graphics.setColor(0x2C6B28);
        graphics.drawRect(boxX, top + ImageAssets.cardImage.getHeight() + 13, 164, 130);
        graphics.setColor(0x61A05D);
        graphics.drawRect(boxX + 1, top + ImageAssets.cardImage.getHeight() + 13 + 1, 162, 128);
        graphics.setColor(0x9AD996);
        graphics.fillRect(boxX + 2, top + ImageAssets.cardImage.getHeight() + 13 + 2, 161, 127);
        drawBarPanel(graphics, (short) ((short) (xj.fm.screen.GameScreen.screenWidth - ImageAssets.bagPanel.getWidth() >> 1) + 14),
                (short) (173 + (ImageAssets.cardImage.getHeight() << 1) + 20 + 58), (short) 184,
                (short) (xj.fm.screen.GameScreen.screenHeight - (173 + (ImageAssets.cardImage.getHeight() << 1) + 25) - 44));
        String title = title2;
        short titleX = (short) (left + (menuPanelWidth - xj.fm.screen.GameScreen.font.stringWidth(title) >> 1));
        short titleY = (short) (top + 10);
        DrawUtil.drawText(graphics, title, titleX, titleY - 10, 0xFFFFFF, 8402486);
        short optionsY = (short) (titleY + (xj.fm.screen.GameScreen.fontHeight + (xj.fm.screen.GameScreen.fontHeight >> 1)));

        for (byte option = 0; option < descriptions.length; ++option) {
            if (option == selectedIndex) {
                graphics.setColor(0xFF0000);
            } else {
                graphics.setColor(0);
            }

            graphics.drawString(descriptions[option], (short) (left + (menuPanelWidth - xj.fm.screen.GameScreen.font.stringWidth(descriptions[option]) >> 1)),
                    optionsY + option * (xj.fm.screen.GameScreen.fontHeight + 10), 0);
        }

        String description = hints[selectedIndex];
        short textY = (short) (xj.fm.screen.GameScreen.screenHeight - (ImageAssets.roleInfoButton.getHeight() >> 1) - ImageAssets.bagPanel.getHeight() - 2
                + ImageAssets.cardImage.getHeight() + 13 + ((ImageAssets.slot.getHeight() << 2) + 10) + (ImageAssets.cardImage.getHeight() << 1)
                + 23);
        short frameX = (short) (xj.fm.screen.GameScreen.screenWidth - ImageAssets.bagPanel.getWidth() >> 1);
        short barWidth = (short) (ImageAssets.bagPanel.getWidth() - 30);
        String[] lines = DrawUtil.wrapText(description, xj.fm.screen.GameScreen.font, barWidth - 10 - (ImageAssets.edgeLeft.getWidth() << 1), true);
        // Integer division makes this 2 for any line height above 4. With a line height of 12: (36
        // - 4) / 12 = 2.
        short visibleRows = (short) ((BitmapFont.getFontHeight() * 3 - 4) / BitmapFont.getFontHeight());
        drawScrollingText(graphics, lines, frameX + ImageAssets.edgeLeft.getWidth() + 20, textY - 20, barWidth - 8 - (ImageAssets.edgeLeft.getWidth() << 1),
                visibleRows * BitmapFont.getFontHeight() + 12);
        drawBottomButtons(graphics);
        drawMessage(graphics);
    }

    private static void drawFramedPanel(Graphics graphics, short x, short y, short width, short height, boolean leftButton, boolean rightButton) {
        graphics.setColor(0xD9F2D6);
        graphics.fillRect(x + 5, y, width - 10, height);
        // Each flag adds a corner button with its icon strip: 0 on the left, 1 on the right.
        if (leftButton) {
            graphics.drawImage(ImageAssets.insideButton, x + 9, y + height - ImageAssets.insideButton.getHeight() - 3, 0);
            DrawUtil.drawGlyph(graphics, ImageAssets.softKeyLabels, x + 9 + (ImageAssets.insideButton.getWidth() - ImageAssets.softKeyLabels.getWidth() >> 1),
                    y + height - ImageAssets.insideButton.getHeight() - 5
                    + (ImageAssets.insideButton.getHeight() - (ImageAssets.softKeyLabels.getHeight() >> 2) >> 1), ImageAssets.softKeyLabels.getWidth(),
                    ImageAssets.softKeyLabels.getHeight() >> 2, 0);
        }

        if (rightButton) {
            graphics.drawImage(ImageAssets.insideButton, x + width - ImageAssets.insideButton.getWidth() - 7,
                    y + height - ImageAssets.insideButton.getHeight() - 3, 0);
            DrawUtil.drawGlyph(graphics, ImageAssets.softKeyLabels, x + width - ImageAssets.insideButton.getWidth() - 2,
                    y + height - ImageAssets.insideButton.getHeight() - 5
                    + (ImageAssets.insideButton.getHeight() - (ImageAssets.softKeyLabels.getHeight() >> 2) >> 1), ImageAssets.softKeyLabels.getWidth(),
                    ImageAssets.softKeyLabels.getHeight() >> 2, 1);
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
        if ((lineCount = lines.length) * BitmapFont.getFontHeight() > height && scrolling) {
            if (scrollDelay > 0) {
                scrollDelay = (byte) (scrollDelay - 4);
                if (scrollDelay <= 0) {
                    // The limit is fixed at the moment the wait ends, from the total height of the
                    // wrapped text.
                    scrollLimit = (short) (lineCount * BitmapFont.getFontHeight());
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

    private static void drawTextLines(Graphics graphics, String[] lines, int x, int y, int width, int height, boolean wrap) {
        graphics.setColor(0);
        int count = lines.length;

        for (int line = 0; line < count; ++line) {
            // Each line is drawn from its top-left corner, one font height below the one before.
            BitmapFont.drawText(graphics, lines[line], x, y + line * BitmapFont.getFontHeight(), 0);
        }
    }

    private static void drawListBox(Graphics graphics, String[] options, int selected, int x, int y) {

        int count = options.length;
        short boxHeight;
        // The box is 50 pixels wide, and its height is one font line per option plus 10 for the
        // borders and padding.
        boxHeight = (short) (xj.fm.screen.GameScreen.fontHeight * count + 10);
        graphics.setColor(16184005);
        graphics.fillRect(x, y, 50, boxHeight);
        graphics.setColor(7228437);
        graphics.drawRect(x, y, 50, boxHeight);
        graphics.setColor(14924650);
        graphics.drawRect(x + 1, y + 1, 48, boxHeight - 2);
        graphics.setColor(7228437);
        graphics.drawRect(x + 2, y + 2, 46, boxHeight - 4);

        for (short row = 0; row < count; ++row) {
            if (row == selected) {
                graphics.setColor(7228437);
                graphics.fillRect(x + 4, y + 5 + row * xj.fm.screen.GameScreen.fontHeight, 42, xj.fm.screen.GameScreen.fontHeight);
            }

            graphics.setColor(16777215);
            // The shift binds after the subtraction, so text 30 pixels wide is centered 10 pixels
            // in from x.
            DrawUtil.drawOutlinedString(graphics, options[row], x + (50 - xj.fm.screen.GameScreen.font.stringWidth(options[row]) >> 1), y + 5 + row * xj.fm.screen.GameScreen.fontHeight, 15794061, 0, 0, xj.fm.screen.GameScreen.font);
        }

    }


    /**
     * Shows at most 5 rows from startIndex, and pageRows is left at that row count. startIndex
     * plus the shown rows must not pass the list size, or elementAt throws.
     */
    private void drawItemList(Graphics graphics, Vector list, int selectedIndex, int baseX, int startIndex, int x, int startY, int width, int height, int rowHeight) {
        if (list != null && list.size() > 0) {
            x = x + 15;
            int size = list.size();
            if (5 > size) {
                pageRows = (short) size;
            } else {
                pageRows = 5;
            }

            short iconWidth = (short) ItemCategory.loadIcon(0).getWidth();
            short iconHeight = (short) ItemCategory.loadIcon(0).getHeight();

            for (int row = 0; row < pageRows; row++) {
                int itemIconX = x - 1;
                int itemIconY = startY + rowHeight * row;
                int itemNameX = x - 2 + iconWidth / 14 + 2;
                int itemNameY = startY + 4 + (iconHeight - xj.fm.screen.GameScreen.fontHeight >> 1) + rowHeight * row;
                int itemCountY = startY + 3 + (iconHeight - xj.fm.screen.GameScreen.fontHeight >> 1) + rowHeight * row;

                Item entry = (Item) list.elementAt(row + startIndex);
                // The hundreds digit of itemId picks the icon kind. For example, id 105 is kind 1
                // and draws animation frame 5. Other kinds draw no icon.
                switch (entry.itemId / 100) {
                    case 0: {
                        // The icon image is a strip of 14 frames side by side, and the item's
                        // quality chooses the frame.
                        DrawUtil.drawGlyph(graphics, ItemCategory.loadIcon(entry.itemId / 100), itemIconX, itemIconY, iconWidth / 14, iconHeight, ItemRegistry.findItem(entry.itemId).quality);
                        break;
                    }
                    case 1: {
                        DrawUtil.drawSprite(graphics, ItemCategory.loadAnimation(entry.itemId / 100), itemIconX, itemIconY, entry.itemId - 100, sharedAnimFrame, false);
                        advanceAnimation(2, ItemCategory.loadAnimation(entry.itemId / 100), (short) (entry.itemId - 100));
                        break;
                    }
                    default:
                        break;
                }

                Item info = ItemRegistry.findItem(entry.itemId);
                graphics.setColor(info.attack, info.defense, info.magic);

                // In state 5 the last tab shows each item's level and the other tabs show
                // Hero.priceOf for the item. Every other state shows the stack count.
                if (state == 5) {
                    if (tabIndex == itemLists.length - 1) {
                        BitmapFont.drawText(graphics, info.title, itemNameX, itemNameY, 0);
                        String text = "" + info.level;
                        // Right-aligns the number, allowing 12 pixels per character. For example,
                        // with width 100 a two-digit value starts at x + 53.
                        BitmapFont.drawText(graphics, text, x + 2 - 20 + width - 5 - text.length() * 12, itemCountY, 0);
                    } else {
                        BitmapFont.drawText(graphics, info.title, itemNameX, itemNameY, 0);
                        String text = "" + Hero.priceOf(info.itemId);
                        BitmapFont.drawText(graphics, text, x + 2 - 20 + width - 5 - text.length() * 12, itemCountY, 0);
                    }

                    if (row == selectedIndex) {
                        int cursorX = x - 10;
                        int cursorY = 20 + startY + iconHeight * row;
                        DrawUtil.drawSprite(graphics, ImageAssets.arrowAnim, cursorX, cursorY + (iconHeight - ImageAssets.arrowImage.getHeight() >> 1), 0, sharedAnimFrame, false);
                        advanceAnimation(2, ImageAssets.arrowAnim, (short) 0);
                    }
                } else {
                    BitmapFont.drawText(graphics, info.title, itemNameX, itemNameY, 0);
                    String text = "" + entry.count;
                    BitmapFont.drawText(graphics, text, x + 2 - 20 + width - 10 - text.length() * 12, itemCountY, 0);
                    if (row == selectedIndex) {
                        int cursorX = x - 10;
                        int cursorY = 20 + startY + iconHeight * row;
                        DrawUtil.drawSprite(graphics, ImageAssets.arrowAnim, cursorX, cursorY + (iconHeight - ImageAssets.arrowImage.getHeight() >> 1), 0, sharedAnimFrame, false);
                        advanceAnimation(2, ImageAssets.arrowAnim, (short) 0);
                    }
                }
            }

        } else {
            graphics.setColor(0);
            // Anchor 17 is HCENTER|TOP, so the message is centered on the box.
            graphics.drawString("\u65e0\u7269\u54c1", x + (width >> 1), startY + (height >> 1) - (xj.fm.screen.GameScreen.fontHeight >> 1), 17);
        }
    }

    /**
     * Draws only in state 13. The panel always holds two text lines: 26 pixels of border plus two
     * font heights.
     */
    private void drawNpcDialog(Graphics graphics) {
        if (state != 13) {
            return;
        }

        if (autoPlay) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, xj.fm.screen.GameScreen.screenWidth, xj.fm.screen.GameScreen.screenHeight);
        }

        short panelHeight = (short) (26 + (xj.fm.screen.GameScreen.fontHeight << 1));
        {
            int frameWidth;
            int frameHeight;
            if (offset == 0) {
                frameWidth = xj.fm.screen.GameScreen.screenWidth;
                frameHeight = panelHeight;
            } else {
                // Division comes first, so the scale steps in twentieths of the screen. For
                // example, width 240 with offset -10 gives 12 * 10 = 120.
                frameWidth = xj.fm.screen.GameScreen.screenWidth / 20 * (20 + offset);
                frameHeight = panelHeight / 20 * (20 + offset);
            }

            drawFrame(graphics, ImageAssets.edgeLeft, ImageAssets.uiBar, ImageAssets.tsdi, xj.fm.screen.GameScreen.screenWidth - frameWidth >> 1, xj.fm.screen.GameScreen.screenHeight - panelHeight, frameWidth, frameHeight);

        }

        if (icon != null) {
            short iconX;

            // The speaker with role id 0 is drawn on the left, everyone else on the right.
            if (speaker != null && speaker.roleId == 0) {
                // offset also slides the portrait in from its own side, matching the frame's
                // growth.
                iconX = offset;
            } else {
                iconX = (short) (xj.fm.screen.GameScreen.screenWidth - icon.getWidth() - offset);
            }

            graphics.drawImage(icon, iconX, xj.fm.screen.GameScreen.screenHeight - panelHeight - icon.getHeight(), 0);
        }

        // Text appears only once offset is back at 0. The clip keeps it inside the two-line area,
        // and lines must hold at least firstLine + lineCount entries.
        if (offset == 0 && lines != null) {
            int marginLeft = 12;

            int marginTop = 13;

            graphics.setColor(16504020);
            graphics.setClip(marginLeft, xj.fm.screen.GameScreen.screenHeight - panelHeight + marginTop, xj.fm.screen.GameScreen.screenWidth - (marginLeft << 1), xj.fm.screen.GameScreen.fontHeight << 1);

            for (int line = 0; line < lineCount; ++line) {
                graphics.drawString(lines[line + firstLine], marginLeft, xj.fm.screen.GameScreen.screenHeight - panelHeight + marginTop + line * xj.fm.screen.GameScreen.fontHeight, 0);
            }

            DrawUtil.resetClip(graphics);
        }

    }

    /**
     * Draws nothing if any image is null or the area is smaller than one fill tile.
     */
    private static void drawFrame(Graphics graphics, Image corner, Image edge, Image fill, int startX, int startY, int width, int height) {
        if (corner != null && edge != null && fill != null) {
            if (width >= fill.getWidth() && height >= fill.getHeight()) {
                // The interior is inset by 1 pixel on each side. For example, width 100 with a
                // 16-pixel tile gives 6 whole tiles plus a 2-pixel strip.
                short cols = (short) ((width - 2) / fill.getWidth());
                short colRest = (short) ((width - 2) % fill.getWidth());
                short rows = (short) ((height - 2) / fill.getHeight());
                short rowRest = (short) ((height - 2) % fill.getHeight());
                // At least one tile is drawn on each axis, with no remainder strip.
                if (cols == 0) {
                    cols = 1;
                    colRest = 0;
                }

                if (rows == 0) {
                    rows = 1;
                    rowRest = 0;
                }

                short step;
                for (step = 0; step < rows; ++step) {
                    int col;
                    for (col = 0; col < cols; ++col) {
                        graphics.drawImage(fill, startX + 1 + col * fill.getWidth(), startY + 1 + step * fill.getHeight(), 0);
                    }

                    // Each row ends with a partial tile colRest pixels wide, and the last partial
                    // row is rowRest high.
                    DrawUtil.drawRegion(graphics, fill, 0, 0, colRest, fill.getHeight(), 0, startX + 1 + cols * fill.getWidth(), startY + 1 + step * fill.getHeight(), 0);
                }

                DrawUtil.drawRegion(graphics, fill, 0, 0, colRest, rowRest, 0, startX + 1 + cols * fill.getWidth(), startY + 1 + rows * fill.getHeight(), 0);

                for (step = 0; step < cols; ++step) {
                    DrawUtil.drawRegion(graphics, fill, 0, 0, fill.getWidth(), rowRest, 0, startX + 1 + step * fill.getWidth(), startY + 1 + rows * fill.getHeight(), 0);
                }

                if (width > corner.getWidth() << 1) {
                    step = (short) ((width - (corner.getWidth() << 1)) / edge.getWidth());
                    short edgeRest = (short) ((width - (corner.getWidth() << 1)) % edge.getWidth());

                    for (int piece = 0; piece < step; ++piece) {
                        DrawUtil.drawRegion(graphics, edge, 0, 0, edge.getWidth(), edge.getHeight(), 0, startX + corner.getWidth() + piece * edge.getWidth(), startY, 0);
                        DrawUtil.drawRegion(graphics, edge, 0, 0, edge.getWidth(), edge.getHeight(), 3, startX + corner.getWidth() + piece * edge.getWidth(), startY + height - edge.getHeight(), 0);
                    }

                    DrawUtil.drawRegion(graphics, edge, 0, 0, edgeRest, edge.getHeight(), 0, startX + corner.getWidth() + step * edge.getWidth(), startY, 0);
                    DrawUtil.drawRegion(graphics, edge, 0, 0, edgeRest, edge.getHeight(), 3, startX + corner.getWidth() + step * edge.getWidth(), startY + height - edge.getHeight(), 0);
                }

                if (height > edge.getHeight() << 1) {
                    // The edge image is laid along the sides turned on end, so its width is the
                    // step down the side.
                    step = (short) ((height - (corner.getHeight() << 1)) / edge.getWidth());
                    short edgeRest = (short) ((height - (corner.getHeight() << 1)) % edge.getWidth());

                    for (int piece = 0; piece < step; ++piece) {
                        DrawUtil.drawRegion(graphics, edge, 0, 0, edge.getWidth(), edge.getHeight(), 6, startX, startY + corner.getHeight() + piece * edge.getWidth(), 0);
                        DrawUtil.drawRegion(graphics, edge, 0, 0, edge.getWidth(), edge.getHeight(), 5, startX + width - edge.getHeight(), startY + corner.getHeight() + piece * edge.getWidth(), 0);
                    }

                    DrawUtil.drawRegion(graphics, edge, 0, 0, edgeRest, edge.getHeight(), 6, startX, startY + corner.getHeight() + step * edge.getWidth(), 0);
                    DrawUtil.drawRegion(graphics, edge, 0, 0, edgeRest, edge.getHeight(), 5, startX + width - edge.getHeight(), startY + corner.getHeight() + step * edge.getWidth(), 0);
                }

                // Corners are drawn last so they cover the ends of the edge pieces.
                graphics.drawImage(corner, startX, startY, 0);
                DrawUtil.drawRegion(graphics, corner, 0, 0, corner.getWidth(), corner.getHeight(), 2, startX + width - corner.getWidth(), startY, 0);
                DrawUtil.drawRegion(graphics, corner, 0, 0, corner.getWidth(), corner.getHeight(), 3, startX + width - corner.getWidth(), startY + height - corner.getHeight(), 0);
                DrawUtil.drawRegion(graphics, corner, 0, 0, corner.getWidth(), corner.getHeight(), 1, startX, startY + height - corner.getHeight(), 0);
            }
        }
    }

    /**
     * Each record is a Vector whose element 0 is a decimal id string. A non-numeric id makes
     * parseInt throw NumberFormatException. The first match wins.
     */
    private static Vector findRecord(Vector records, int id) {
        Vector record;
        if (records != null && records.size() > 0) {
            int size = records.size();

            for (int index = 0; index < size; ++index) {
                if ((record = (Vector) records.elementAt(index)) != null && record.size() > 0) {
                    int recordId = Integer.parseInt((String) record.elementAt(0));
                    if (recordId == id) {
                        return record;
                    }
                }
            }
        }

        return null;
    }

    public static Vector findBossEvent(int id) {
        Vector record;
        if (messages != null && messages.size() > 0) {
            int count = messages.size();
            for (int index = 0; index < count; ++index) {
                if ((record = (Vector) messages.elementAt(index)) != null && record.size() > 0) {
                    int recordId = Integer.parseInt((String) record.elementAt(0));
                    if (recordId == id) {
                        return record;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Sprite groups in roleSprites are searched before spawn links in entries, so an id found in both
     * returns the sprite's record.
     */
    private static Vector findAnyRecord(int id) {
        Vector record;
        if (roleSprites != null && roleSprites.size() > 0) {
            int size = roleSprites.size();

            for (int index = 0; index < size; ++index) {
                RoleBase entry = (RoleSprite) roleSprites.elementAt(index);
                if (entry.groups != null) {
                    int groupCount = entry.groups.size();

                    for (int group = 0; group < groupCount; ++group) {
                        if ((record = (Vector) entry.groups.elementAt(group)) != null && record.size() > 0) {
                            int recordId = Integer.parseInt((String) record.elementAt(0));
                            if (recordId == id) {
                                return record;
                            }
                        }
                    }
                }
            }
        }

        if (entries != null && entries.size() > 0) {
            int size = entries.size();

            for (int index = 0; index < size; ++index) {
                SpawnEvent spawn = (SpawnEvent) entries.elementAt(index);
                if (spawn.links != null) {
                    int linkCount = spawn.links.size();

                    for (int link = 0; link < linkCount; ++link) {
                        if ((record = (Vector) spawn.links.elementAt(link)) != null && record.size() > 0) {
                            int recordId = Integer.parseInt((String) record.elementAt(0));
                            if (recordId == id) {
                                return record;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }


    /**
     * Returns the first record whose id is not yet marked done, or null when all are done or the
     * list is empty.
     */
    private static Vector findFirstUnmarked(Vector records) {
        Vector record;
        if (records != null && records.size() > 0) {
            int size = records.size();

            for (int index = 0; index < size; ++index) {
                if ((record = (Vector) records.elementAt(index)) != null && record.size() > 0) {
                    String recordId = (String) record.elementAt(0);
                    if (!isMarked(recordId)) {
                        return record;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Matches on the spawn's id field, not its position in entries.
     */
    public static SpawnEvent findItem(int id) {
        int size = entries.size();

        for (int index = 0; index < size; ++index) {
            SpawnEvent spawn = (SpawnEvent) entries.elementAt(index);
            if (spawn.id == id) {
                return spawn;
            }
        }

        return null;
    }

    /**
     * Id 0 is always the player. Ids below 6 are looked up in roleSprites and all higher ids in
     * enemies; null when nothing matches.
     */
    public static RoleBase findUnit(int id) {
        if (id == 0) {
            return player;
        } else {
            RoleBase entry;
            int size;
            if (id < 6) {
                if (roleSprites != null && roleSprites.size() > 0) {
                    size = roleSprites.size();

                    for (int index = 0; index < size; ++index) {
                        entry = (RoleBase) roleSprites.elementAt(index);
                        if (entry.roleId == id) {
                            return entry;
                        }
                    }
                }

                return null;
            } else if (enemies != null && enemies.size() > 0) {
                short count = (short) enemies.size();

                for (short index = 0; index < count; ++index) {
                    entry = (RoleBase) enemies.elementAt(index);
                    if (entry.roleId == id) {
                        return entry;
                    }
                }

                return null;
            } else {
                return null;
            }
        }
    }

    public static boolean isMarked(String id) {
        // The closing '&' keeps id 1 from matching a stored "@12&".
        String marker = "@" + id + "&";
        return doneMarkers.indexOf(marker) != -1;
    }

    /**
     * Adding an id a second time is ignored, so the list never grows for repeats.
     */
    private static void markDone(int id) {
        String marker = "@" + id + "&";
        if (doneMarkers.indexOf(marker) != -1) {
            return;
        }
        doneMarkers = doneMarkers + marker;
    }

    /**
     * Does nothing for a null or empty list. Otherwise every monster in monsters and
     * spawnedMonsters is set to state 0, the player to state 1, and input is suppressed until advanceSequence runs
     * past the last group.
     */
    public final void startSequence(Vector events, byte startIndex, boolean isChoices, boolean isHeroScript) {
        if (events != null && events.size() > 0) {
            runningHeroScript = isHeroScript;
            runningChoices = isChoices;
            int count;
            if (monsters != null && monsters.length > 0) {
                count = monsters.length;

                for (int index = 0; index < count; ++index) {
                    monsters[index].setAction((byte) 0);
                }
            }

            if (spawnedMonsters != null && spawnedMonsters.size() > 0) {
                count = spawnedMonsters.size();

                for (int index = 0; index < count; ++index) {
                    ((Monster) spawnedMonsters.elementAt(index)).setAction((byte) 0);
                }
            }

            player.setAction((byte) 1);
            player.guarding = false;
            sequenceRunning = true;
            xj.fm.screen.GameScreen.setSuppressInput(true);
            currentList = events;
            // startIndex is the index of the first group to run, so a sequence can resume partway
            // through the list.
            nextGroupIndex = startIndex;
            activeList = nextEventGroup();
            if (activeList != null) {
                dispatchEvents(activeList);
            }

        }
    }

    public final void clearCurrent(Event event) {
        if (event != null) {
            event.consumed = false;
            if (event == current) {
                current = null;
            }

        }
    }

    /**
     * Returns false while any event in the active group still has consumed set; clearCurrent
     * clears it. Returns true when a group was fetched, when the next group was dispatched, or
     * when the whole sequence ended.
     */
    public final boolean advanceSequence() {
        Vector group;
        boolean result;

        if (activeList == null) {
            result = true;
            activeList = nextEventGroup();
        } else {
            boolean allDone;
            if ((group = activeList) == null) {
                allDone = false;
            } else {
                result = true;
                int size = group.size();

                for (int index = 0; index < size; ++index) {
                    if (((Event) group.elementAt(index)).consumed) {
                        result = false;
                    }
                }

                allDone = result;
            }

            if (allDone) {
                if (currentList != null && nextGroupIndex < currentList.size()) {
                    activeList = null;
                    activeList = nextEventGroup();
                    dispatchEvents(activeList);
                    return true;
                }

                // A sequence started with either flag set is emptied on completion, so the
                // caller's own Vector is left with no groups and cannot be replayed.
                if ((runningHeroScript || runningChoices) && currentList != null) {
                    runningHeroScript = false;
                    runningChoices = false;
                    currentList.removeAllElements();
                }

                currentList = null;
                activeList = null;
                sequenceRunning = false;
                xj.fm.screen.GameScreen.setSuppressInput(false);
                // Input is released and the state popped only once the last group finishes; every
                // path that ends a sequence must keep sequenceRunning, input suppression and popState
                // together.
                popState();
                return true;
            }

            result = false;
        }

        return result;
    }

    /**
     * Returns the group at nextGroupIndex and moves the cursor past it, or null once the list is
     * used up. The cursor only moves forward.
     */
    private Vector nextEventGroup() {
        if (currentList == null) {
            return null;
        } else {
            int size = currentList.size();
            Vector result = null;
            if (nextGroupIndex < size) {
                result = (Vector) currentList.elementAt(nextGroupIndex);
                ++nextGroupIndex;
            }

            return result;
        }
    }

    // Runs every queued script event of the list and marks it as consumed.
    private void dispatchEvents(Vector list) {
        // A null list is a no-op.
        if (list == null) {
            return;
        }

        Event event = null;

        // The bound is read once, so events appended to the list during this pass are not visited
        // until a later call.
        int limit = list.size();
        for (int i = 0; i < limit; i++) {
            event = (Event) list.elementAt(i);

            if (event != null) {
                // The event is marked consumed before it is handled, so it stays consumed even if
                // its handler switches state or throws.
                event.consumed = true;

                // Events fall into two groups. Some set current, save the state and switch to a UI
                // state, leaving the sequence where it is. Others act at once and then call
                // clearCurrent and advanceSequence so the sequence steps on in the same pass.
                switch (event.type) {

                    case 0:
                    {
                        DialogEvent dialogEvent = (DialogEvent) event;

                        current = dialogEvent;

                        String message = dialogEvent.text;
                        int characterId = dialogEvent.speakerId;

                        speaker = dialogEvent.role;

                        // The state in effect before this event is recorded before state is
                        // overwritten.
                        pushState(state);

                        RoleRecord character;
                        if ((character = RoleBase.findRole(characterId)) != null) {
                            // The speaker's name is joined to the text with a full-width colon.
                            message = character.name + "：" + message;
                        }

                        if (dialogEvent.turn) {
                            RoleBase target;

                            (target = findUnit(characterId)).setFlipped(!target.isFlipped());
                        }

                        // Text is wrapped 24 pixels narrower than the screen; a 240-wide screen
                        // gives 216.
                        lines = DrawUtil.wrapText(message, xj.fm.screen.GameScreen.font, xj.fm.screen.GameScreen.screenWidth - 24, false);
                        // At most two lines are shown at a time, whatever the number of wrapped
                        // lines.
                        if (lines.length > 2) {
                            lineCount = 2;
                        } else {
                            lineCount = (byte) lines.length;
                        }

                        // A portrait is only loaded for speaker ids below 14. For other ids, icon
                        // keeps the image from the previous dialog.
                        if (characterId < 14) {
                            if ((character = RoleBase.findRole(characterId)) != null) {
                                // A null or empty headPath gives no portrait.
                                icon = (character.headPath != null && !character.headPath.equals("")) ? DrawUtil.loadImage(character.headPath) : null;
                            } else {
                                icon = null;
                            }
                        }

                        firstLine = 0;
                        // These are the start values the dialog state 13 reads for its box
                        // animation.
                        offset = -20;
                        state = 13;

                        break;
                    }

                    case 2:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        current = textEvent;

                        enterSubScreen(textEvent.flag, true);

                        break;
                    }

                    case 3:
                    {
                        MoveEvent moveEvent = (MoveEvent) event;

                        current = moveEvent;

                        byte dir = moveEvent.dir;
                        short mapId = moveEvent.mapId;
                        short x = moveEvent.x;
                        short y = moveEvent.y;

                        // Overlays set by earlier events are cleared before the map changes.
                        autoPlay = false;
                        dimScreen = false;
                        swipeEnabled = false;

                        changeMap(mapId, dir, x, y);

                        clearCurrent(moveEvent);
                        advanceSequence();

                        break;
                    }

                    case 4:
                    {
                        PointEvent pointEvent = (PointEvent) event;

                        current = pointEvent;

                        // speed goes to panSpeed, destX to panX and destY to panY, all read by
                        // state 18.
                        panSpeed = pointEvent.speed;
                        panX = pointEvent.destX;
                        panY = pointEvent.destY;

                        pushState(state);

                        state = 18;

                        break;
                    }

                    case 5:
                    {
                        OptionEvent optionEvent = (OptionEvent) event;

                        current = optionEvent;

                        int eventId = optionEvent.id;

                        String message = optionEvent.title;

                        String[] choices = optionEvent.options;
                        int[] targets = optionEvent.values;

                        pushState(state);

                        dialogRows = DrawUtil.wrapText(message, xj.fm.screen.GameScreen.font, xj.fm.screen.GameScreen.screenWidth - 24, false);

                        dialogOptions = choices;
                        optionTargets = targets;

                        optionIndex = 0;
                        animStep = -20;

                        optionBranches = new Vector();

                        SpawnEvent spawnEvent;

                        if ((spawnEvent = findItem(eventId)) == null) {
                            // With no spawn event for the id, the options link to the unit's
                            // groups, so findUnit must find that unit.
                            optionBranches = findUnit(eventId).groups;
                        } else {
                            optionBranches = spawnEvent.links;
                        }

                        state = 21;

                        break;
                    }

                    case 6:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        MapRenderer.updateCamera();

                        clearCurrent(textEvent);
                        advanceSequence();

                        break;
                    }

                    case 7:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        current = textEvent;

                        String message = textEvent.text;

                        dialogStyle = (byte) textEvent.count;

                        pushState(state);

                        dialogLines = DrawUtil.wrapText(message, xj.fm.screen.GameScreen.font, xj.fm.screen.GameScreen.screenWidth - 24, false);
                        dialogSlide = -20;

                        // pendingAction is only recorded when it is not already 22. A second case
                        // 7 event arriving while state 22 is pending therefore keeps the state
                        // from before the first one.
                        if (pendingAction != 22) {
                            pendingAction = state;
                        }

                        state = 22;

                        break;
                    }

                    case 8:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        current = textEvent;

                        String message = textEvent.text;

                        pushState(state);

                        captions = DrawUtil.wrapText(message, xj.fm.screen.GameScreen.font, xj.fm.screen.GameScreen.screenWidth - 24, false);

                        fadeR = (short) 0;
                        fadeG = (short) 0;
                        fadeB = (short) 0;

                        fadingCaption = 0;

                        state = 24;

                        break;
                    }

                    case 9:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int shakeOffset = textEvent.count;
                        // Case 10 stops the shake by clearing the renderer's shake fields.
                        int shakeCount = 9999999;

                        MapRenderer.shake(shakeOffset, shakeCount);

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 10:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        MapRenderer.isShaking = false;
                        MapRenderer.shakeOffset = 0;
                        MapRenderer.shakeCount = 0;

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 13:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        MapSprite.loadMapScript();

                        clearCurrent(event);
                        advanceSequence();

                        // After the map script loads, both lists are dropped and the state is
                        // reset, ending the running sequence.
                        currentList = null;
                        activeList = null;

                        clearStack();

                        break;
                    }

                    case 14:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int battleId = textEvent.count;

                        if (debug && (battleId == 100021 || battleId == 100099 || battleId == 100098 || battleId == 100001)) {
                            markDone(battleId);
                        }

                        // An id of -1 means there is no battle to mark.
                        if (battleId != -1) {
                            markDone(battleId);
                        }

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 15:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int eventId = textEvent.count;

                        String tag = eventId + "";

                        if (isMarked(tag)) {
                            // The field doneMarkers is edited here, not a local, since this case
                            // declares none. Only the "@id&" marker is cut: start finds the '@'
                            // and end finds the '&' right after the id. For example, "go@7&now"
                            // with id 7 becomes "gonow". The marker must be in doneMarkers whenever
                            // the tag is marked.
                            int start = doneMarkers.indexOf("@" + eventId + "&", 0);
                            int end = doneMarkers.indexOf("&", start);

                            String before = doneMarkers.substring(0, start);
                            String after = doneMarkers.substring(end + 1, doneMarkers.length());

                            doneMarkers = before + after;
                        }

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 16:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        current = textEvent;

                        openShop(true);

                        break;
                    }

                    case 17:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        Vector nextSequence;

                        int itemId = textEvent.count;
                        int count = textEvent.amount;
                        int successNode = textEvent.extra;
                        int failureNode = textEvent.secondExtra;

                        clearCurrent(event);
                        advanceSequence();

                        // The player's item check picks which node's sequence starts. The current
                        // sequence has already stepped on before the new one begins.
                        if (player.hasItem(itemId, count)) {
                            nextSequence = findAnyRecord(successNode);
                        } else {
                            nextSequence = findAnyRecord(failureNode);
                        }

                        startSequence(nextSequence, firstGroupIndex, false, false);

                        break;
                    }

                    case 18:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 19:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int unitId = textEvent.count;

                        cameraTarget = findUnit(unitId);

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 20:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int targetId = textEvent.count;
                        byte dir = (byte) textEvent.amount;
                        short distance = (short) textEvent.extra;

                        RoleBase target = findUnit(targetId);

                        // Without a unit, the event completes at once. Otherwise it stays current
                        // and is not advanced here.
                        if (target != null) {
                            current = textEvent;

                            // Dir 1 moves left by distance and dir 2 moves right; any other
                            // dir gives 0. For example, offsetX 100 and distance 30 with dir 1
                            // set the timer to 70. The short cast wraps values beyond 32767.
                            short destX = 0;

                            if (dir == 1) {
                                destX = (short) (target.offsetX - distance);
                            } else if (dir == 2) {
                                destX = (short) (target.offsetX + distance);
                            }

                            // Id 0 is the player and is cast to Hero; any other id must be a
                            // RoleSprite. Dir 1 calls faceLeft on a sprite and moveLeft on the
                            // hero.
                            if (targetId != 0) {
                                RoleSprite actor = (RoleSprite) target;

                                actor.active = true;

                                if (dir == 1) {
                                    actor.faceLeft();
                                } else if (dir == 2) {
                                    actor.faceRight();
                                }

                                actor.timer = destX;
                            } else {
                                Hero actor = (Hero) target;

                                actor.active = true;

                                if (dir == 1) {
                                    actor.moveLeft();
                                } else if (dir == 2) {
                                    actor.moveRight();
                                }

                                actor.timer = destX;
                            }
                        } else {
                            clearCurrent(event);
                            advanceSequence();
                        }

                        break;
                    }

                    case 21:
                    {
                        TextEvent actionEvent = (TextEvent) event;

                        int targetId = actionEvent.count;
                        byte direction = (byte) actionEvent.amount;
                        short offsetX = (short) actionEvent.extra;
                        short offsetY = (short) actionEvent.secondExtra;

                        RoleBase actor = findUnit(targetId);

                        if (actor != null) {
                            // Kinds 0, 2 and 3 map to Hero, RoleSprite and Enemy; units of other
                            // kinds are left unchanged. The amount field is used as the direction
                            // and extra/secondExtra as the offset.
                            if (actor.kind == 0) {
                                Hero hero = (Hero) actor;

                                hero.setOffset(offsetX, offsetY);
                                hero.setDirection(direction);
                            } else if (actor.kind == 2) {
                                RoleSprite sprite = (RoleSprite) actor;

                                sprite.setOffset(offsetX, offsetY);
                                sprite.setDirection(direction);
                            } else if (actor.kind == 3) {
                                Enemy enemy = (Enemy) actor;

                                enemy.setOffset(offsetX, offsetY);
                                enemy.setDirection(direction);
                            }
                        }

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 23:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        // The count is cast to byte, so values above 127 wrap; 200 becomes -56.
                        RoleBase.UNIT_W = (byte) textEvent.count;

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 24:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int targetId = textEvent.count;

                        RoleBase target = findUnit(targetId);

                        // findUnit must return a unit here. Only kind 3 units also switch the
                        // music to track 2 and clear the fight flag.
                        target.setVisible(false);

                        if (target.kind == 3) {
                            MusicPlayer.getInstance().playTrack((byte) 2, true);
                        }

                        if (target.kind == 3) {
                            Enemy.fightActive = false;
                        }

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 25:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int targetId = textEvent.count;
                        byte facing = (byte) textEvent.amount;
                        short x = (short) textEvent.extra;
                        short y = (short) textEvent.secondExtra;

                        // The new sprite goes into roleSprites; the existing unit with the same id
                        // must exist to be made visible.
                        RoleSprite actor = new RoleSprite((byte) 2, targetId, x, y);

                        if (facing == 1) {
                            actor.setFacingRight();
                        } else if (facing == 2) {
                            actor.setFacingLeft();
                        }

                        roleSprites.addElement(actor);

                        RoleBase target = findUnit(targetId);

                        target.setVisible(true);

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 26:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        // The count is a unit id; 0 selects the player.
                        int targetId = textEvent.count;
                        byte direction = (byte) textEvent.amount;

                        RoleBase actor = findUnit(targetId);

                        if (actor != null) {
                            if (targetId == 0) {
                                Hero hero = (Hero) actor;

                                if (direction == 1) {
                                    hero.moveLeft();
                                } else if (direction == 2) {
                                    hero.moveRight();
                                }
                            } else {
                                RoleSprite sprite = (RoleSprite) actor;

                                if (direction == 1) {
                                    sprite.faceLeft();
                                } else if (direction == 2) {
                                    sprite.faceRight();
                                }
                            }
                        }

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 27:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        current = textEvent;

                        int duration = textEvent.count;

                        pushState(state);

                        state = 26;

                        // The duration and start time are kept for the timed state 26.
                        waitSeconds = duration;
                        lastTimeMillis = System.currentTimeMillis();

                        break;
                    }

                    case 28:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int itemId = textEvent.count;
                        int level = textEvent.amount;

                        Item item = new Item(itemId);
                        item.level = level;

                        player.addItem(item);

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 29:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int itemId = textEvent.count;
                        int amount = textEvent.amount;

                        player.removeItem(itemId, amount);

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 30:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int phaseId = textEvent.count;

                        // Negative phase ids are ignored, but the event still advances.
                        if (phaseId >= 0) {
                            addDramaPhase(phaseId);
                        }

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 31:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int phaseId = textEvent.count;

                        // Negative phase ids are ignored, but the event still advances.
                        if (phaseId >= 0) {
                            removeDramaPhase(phaseId);
                        }

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 34:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int battleId = textEvent.count;
                        byte facing = (byte) textEvent.amount;
                        short posX = (short) textEvent.extra;
                        short posY = (short) textEvent.secondExtra;
                        short level = (short) textEvent.thirdExtra;

                        Enemy unit = null;

                        // A negative id creates no enemy, and assets are only refreshed when one
                        // is added.
                        if (battleId < 0) {
                            unit = null;
                        } else {
                            unit = new Enemy((byte) 3, battleId);

                            enemies.addElement(unit);
                        }

                        if (unit != null) {
                            unit.setOffset(posX, posY);
                            unit.setLevel(level);

                            if (facing == 1) {
                                unit.setFacingRight();
                            } else if (facing == 2) {
                                unit.setFacingLeft();
                            }

                            ImageAssets.refresh();
                        }

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 35:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int battleId = textEvent.count;

                        Enemy unit = findEnemy(battleId);

                        if (unit != null) {
                            // Only units with hp above 0 are set fighting.
                            if (unit.hp > 0) {
                                unit.engaged = true;

                                Enemy.fightActive = true;
                            }
                        }

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 36:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int battleId = textEvent.count;
                        int successNode = textEvent.amount;
                        int failureNode = textEvent.extra;

                        clearCurrent(event);
                        advanceSequence();

                        Vector nextSequence = null;

                        Enemy unit;

                        if ((unit = findEnemy(battleId)) != null) {
                            // defeatedFlags is indexed by id minus 6, so unit ids must be 6 or
                            // more; for example, id 8 reads index 2. A zero flag picks
                            // successNode. When no unit is found, nothing is started, but this
                            // sequence has already stepped on.
                            if (Enemy.defeatedFlags[unit.roleId - 6] == 0) {
                                nextSequence = findAnyRecord(successNode);
                            } else {
                                nextSequence = findAnyRecord(failureNode);
                            }

                            startSequence(nextSequence, firstGroupIndex, false, false);
                        }

                        break;
                    }

                    case 37:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        Level.unlockStage((short) textEvent.count, (short) textEvent.amount, (short) textEvent.extra);

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 38:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        Level.lockStage((short) textEvent.count, (short) textEvent.amount, (short) textEvent.extra);

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 41:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        current = textEvent;

                        // True starts both dim and swipe, with swipeEnd twice the font height
                        // (font 16 gives 32). False only stops the swipe and leaves dimScreen as
                        // it was.
                        if (textEvent.flag) {
                            dimScreen = textEvent.flag;
                            swipeEnabled = true;

                            dimHeight = 0;
                            swipeEnd = (short) (xj.fm.screen.GameScreen.fontHeight << 1);
                        } else {
                            swipeEnabled = false;
                        }

                        break;
                    }

                    case 44:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        current = textEvent;

                        String path = textEvent.text;

                        short action = (short) textEvent.count;
                        short x = (short) textEvent.amount;
                        short y = (short) textEvent.extra;

                        if (current != null) {
                            pushState(state);
                        }

                        // The action and position are kept for state 30, and the frame index
                        // restarts at 0.
                        animation = new MapData(path);

                        animationAction = action;
                        animationFrame = 0;
                        animationX = x;
                        animationY = y;
                        state = 30;

                        break;
                    }

                    case 45:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        autoPlay = textEvent.flag;

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 47:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        current = textEvent;

                        panBackSpeed = (short) textEvent.count;

                        pushState(state);
                        state = 19;

                        break;
                    }

                    case 48:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        current = textEvent;

                        saveGame();
                        showMessage("游戏已保存", false, false, (byte) 1);

                        break;
                    }

                    case 49:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        String message = textEvent.text != null ? textEvent.text : "";
                        // Null text is treated as empty. The tip scroll starts one and a half font
                        // heights above the bottom; a 320-high screen with font 16 starts at 296.
                        tipLines = DrawUtil.wrapText(message, xj.fm.screen.GameScreen.font, xj.fm.screen.GameScreen.screenWidth - 20, false);

                        tipScroll = (short) (xj.fm.screen.GameScreen.screenHeight - xj.fm.screen.GameScreen.fontHeight - (xj.fm.screen.GameScreen.fontHeight >> 1));

                        state = 31;
                        runningHeroScript = false;
                        runningChoices = false;

                        currentList.removeAllElements();

                        break;
                    }

                    case 50:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int itemId = textEvent.count;
                        int price = textEvent.amount;
                        int successNode = textEvent.extra;
                        int failureNode = textEvent.secondExtra;
                        String message = textEvent.text;

                        clearCurrent(event);
                        advanceSequence();

                        // The event text goes into the last label slot before purchase runs.
                        app.save.Engine.labels[app.save.Engine.labels.length - 1] = message;

                        Vector nextSequence = null;

                        // The debug field holds the purchase result here. Once it is true, later
                        // purchase events skip the purchase and the branch. It also changes which
                        // ids case 14 marks.
                        if (!debug) {
                            debug = applyPurchase((byte) 4, itemId);

                            SpawnEvent spawnEvent = findItem(price);

                            int targetNode;
                            if (debug) {
                                targetNode = successNode;

                                // Saving happens only on a successful purchase.
                                SaveManager.saveSms(player);
                            } else {
                                targetNode = failureNode;
                            }

                            if (spawnEvent != null) {
                                // The branch sequence comes from the links of the spawn event
                                // found by the price field. With no such spawn event, nothing is
                                // started.
                                nextSequence = findRecord(spawnEvent.links, targetNode);

                                startSequence(nextSequence, firstGroupIndex, false, false);
                            }
                        }

                        break;
                    }

                    case 51:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int battleId = textEvent.count;

                        Enemy unit = findEnemy(battleId);

                        if (unit != null) {
                            unit.engaged = false;

                            Enemy.fightActive = false;
                        }

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 52:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        current = textEvent;

                        String path = textEvent.text;
                        String info = textEvent.label;

                        pushState(state);

                        xj.fm.screen.GameScreen.setSuppressInput(false);

                        // The literal text "null" means no background. Otherwise the image is loaded
                        // from the new path; closeBackground has already let the last one go.
                        if (!path.equals("null")) {
                            background = DrawUtil.loadImage(background, path);
                        } else {
                            background = null;
                        }

                        backLabels = DrawUtil.wrapText(info, xj.fm.screen.GameScreen.font, xj.fm.screen.GameScreen.screenWidth - 16, false);
                        // Scrolling starts one font height above the bottom edge.
                        scrollY = (short) (xj.fm.screen.GameScreen.screenHeight - xj.fm.screen.GameScreen.fontHeight);

                        // Same rule as case 7: repeated case 52 events keep the pendingAction from
                        // before the first one rather than 37.
                        if (pendingAction != 37) {
                            pendingAction = state;
                        }

                        state = 37;
                        // advanceSequence is not called here, so the sequence does not step on
                        // from this event in this pass.
                        clearCurrent(event);

                        break;
                    }

                    case 101:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        Level.sceneId = (byte) textEvent.count;

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 102:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        current = textEvent;

                        awaitingCloud = true;

                        // The player is put into action 18 with skill type 3; the event stays
                        // current.
                        player.setAction((byte) 18);
                        player.skillType = 3;

                        break;
                    }

                    case 103:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int battleId = textEvent.count;
                        byte facing = (byte) textEvent.amount;
                        short posX = (short) textEvent.extra;
                        short posY = (short) textEvent.secondExtra;
                        short level = (short) textEvent.thirdExtra;

                        boolean flipped = false;

                        if (facing == 1) {
                            flipped = true;
                        } else if (facing == 2) {
                            flipped = false;
                        }

                        short[] args = new short[0];

                        Monster unit = new Monster((byte) 1, battleId, level, -1, args);

                        unit.setFlipped(flipped);

                        unit.setOffset(posX, posY);

                        // spawnedMonsters is recreated if it was cleared to null.
                        if (spawnedMonsters == null) {
                            spawnedMonsters = new Vector();
                        }

                        spawnedMonsters.addElement(unit);

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 108:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        byte skillId = (byte) textEvent.count;

                        // Out-of-range ids skip both the flag and the notice. An id in range but
                        // above 3 shows an empty message.
                        if (skillId >= 0 && skillId < player.skillReady.length) {
                            player.skillReady[skillId] = true;

                            String message = "";

                            switch (skillId) {

                                case 0:
                                {
                                    message = "降龙天雷棍开启";

                                    break;
                                }

                                case 1:
                                {
                                    message = "龙卷旋风棍开启";

                                    break;
                                }

                                case 2:
                                {
                                    message = "七十二变已开启";

                                    break;
                                }

                                case 3:
                                {
                                    message = "火眼金睛已开启";

                                    break;
                                }

                                default:
                                    break;
                            }

                            showMessage(message, false, false, (byte) 1);
                        }

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 109:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        byte skillId = (byte) textEvent.count;

                        if (skillId >= 0 && skillId < player.skillReady.length) {
                            player.skillReady[skillId] = false;
                        }

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 110:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        // The pickup effect is added whether the flag is true or false.
                        player.transformed = textEvent.flag;

                        Effect.add(new Effect((byte) 10, player.offsetX, (short) (player.currentFrame.y), "获得如意金箍棒"));

                        clearCurrent(event);
                        advanceSequence();

                        break;
                    }

                    case 200:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        current = textEvent;

                        walkTutorial = true;

                        // A fresh two-slot walkCounter array is made each time, and input suppression
                        // is lifted.
                        walkCounter = new short[2];

                        xj.fm.screen.GameScreen.setSuppressInput(false);

                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

	private void closeBackground() {
		background = null;
		backLabels = null;
		xj.fm.screen.GameScreen.setSuppressInput(true);
		xj.fm.screen.GameScreen.clearInput();
		advanceSequence();
		// The pending action is reset to -1 only after input and screen have been restored.
		pendingAction = -1;
	}

	private static void enterSubScreen(boolean reverse, boolean finishOnEnd) {
		// The old state is left while state still holds its value, before switching to 20.
		pushState(state);
		state = 20;
		FadeTransition.start(reverse, finishOnEnd);
	}

	public final void resumeEvent() {
		xj.fm.screen.GameScreen.clearInput();
		clearCurrent(current);
		advanceSequence();
	}

	/**
	 * Called by MapRenderer once the camera pan of state 18 or 19 has arrived: returns to the state
	 * saved when the pan started and resumes the current event.
	 */
	public final void finishCameraPan() {
		popState();
		clearCurrent(current);
		advanceSequence();
	}

	/**
	 * 按编号查找敌人，编号为负时返回 null
	 */
	public static Enemy findEnemy(int id) {
		// Negative ids never match; otherwise the first enemy with this id is returned.
		if (id < 0) {
			return null;
		}
		byte count = (byte) enemies.size();
		for (byte index = 0; index < count; index++) {
			Enemy enemy;
			if ((enemy = (Enemy) enemies.elementAt(index)).roleId == id) {
				return enemy;
			}
		}
		return null;
	}

	private static void releaseEnemies() {
		// Only a non-empty list triggers cleanup; when it is empty the monster images are left as
		// they are.
		if (enemies != null && enemies.size() > 0) {
			int size;
			if ((size = enemies.size()) <= 0) {
				return;
			}
			for (int index = 0; index < size; index++) {
				((Enemy) enemies.elementAt(index)).release();
			}
			enemies.removeAllElements();
			// The monster sheet and images are dropped with the enemies so collection can reclaim
			// them.
			ImageAssets.yunAnim = null;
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
		if (!awaitingCloud) {
			return;
		}
		awaitingCloud = false;
		// In view mode 2 the player's current action is kept; in any other mode it is reset to 0.
		if (Level.sceneId != 2) {
			player.setAction((byte) 0);
		}
		clearCurrent(current);
		advanceSequence();
	}

	public final void closeMenu() {
		xj.fm.screen.GameScreen.setSuppressInput(true);
		walkTutorial = false;
		clearCurrent(current);
		advanceSequence();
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
				if (Billing.confirmActivation(code) && !player.doubleSouls) {
					success = true;
					player.doubleSouls = true;
					SaveManager.saveSms(player);
					showMessage("\u8d2d\u4e70\u6210\u529f\u3002\u5df2\u81ea\u52a8\u4fdd\u5b58", false, false, (byte) 1);
				}
				// The shop is refreshed after cases 0 to 3 whether or not the purchase was
				// confirmed; cases 4 and 5 never refresh it.
				refreshShop();
				break;
			case 1:
				if (Billing.confirmUnlock(code) && !player.boosted) {
					success = true;
					player.boosted = true;
					SaveManager.saveSms(player);
					showMessage("\u8d2d\u4e70\u6210\u529f\u3002\u5df2\u81ea\u52a8\u4fdd\u5b58", false, false, (byte) 1);
				}
				refreshShop();
				break;
			case 2:
				if (Billing.confirmExpPack(code)) {
					success = true;
					// Each confirmed pack adds 20000 both to the player and to the running tally,
					// so two packs leave frameCount at 40000.
					frameCount += 20000;
					player.souls += 20000;
					SaveManager.saveSms(player);
					showMessage("\u8d2d\u4e70\u6210\u529f\u3002\u5df2\u81ea\u52a8\u4fdd\u5b58", false, false, (byte) 1);
				}
				refreshShop();
				break;
			case 3:
				if (Billing.confirmMoneyPack(code)) {
					success = true;
					counter += 20000;
					player.gold += 20000;
					SaveManager.saveSms(player);
					showMessage("\u8d2d\u4e70\u6210\u529f\u3002\u5df2\u81ea\u52a8\u4fdd\u5b58", false, false, (byte) 1);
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
					activeSprites.addElement(new StringBuffer().append("").append(reward.itemId).toString());
					player.restoreHp();
					player.restoreMp();
					for (byte index = 0; index < 2; index++) {
						Item extra = new Item(0);
						player.addItem(extra);
						activeSprites.addElement(new StringBuffer().append("").append(extra.itemId).toString());
					}
					SaveManager.saveSms(player);
					showMessage("\u4f7f\u7528\u4e5d\u8f6c\u8fd8\u9b42\u4e39\uff0c\u6ee1\u72b6\u6001\u590d\u6d3b\u3002", false,
							false, (byte) 1);
				}
				break;
			default:
				break;
		}
		// Any type outside 0 to 5 lands here as well and shows the failure tip.
		if (!success) {
			showMessage("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002", false, false, (byte) 1);
		}
		return success;
	}

	/**
	 * Rebuilds the texts of the paid store (state 36) in applyPurchase's type order: the title, one
	 * name per entry and the hint shown for the highlighted one. Entries 0 and 1 can be bought
	 * once, so their hints change once their flag is set.
	 */
	private static void refreshShop() {
		instance.title2 = "商城";
		instance.descriptions = new String[] {"双倍魔魂", "双倍金币", "20000魔魂", "20000金币"};
		instance.hints = new String[] {
				player.doubleSouls ? "已购买。" : "杀怪获得的魔魂加倍，购买一次永久有效。",
				player.boosted ? "已购买。" : "拾取的金币加倍，购买一次永久有效。",
				"立即获得20000魔魂。",
				"立即获得20000金币。"};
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
		config = null;
		// The local reference keeps the hero reachable while its animations are released, even
		// though player is cleared further down.
		MapData.release((hero = player).boltAnim);
		hero.boltAnim = null;
		MapData.release(hero.castAnim);
		hero.castAnim = null;
		MapData.release(hero.spinAnim);
		hero.spinAnim = null;
		hero.bags = null;
		System.gc();
		player = null;
		ImageAssets.minimapTile = null;
		ImageAssets.frameBorder = null;
		ImageAssets.heroNote = null;
		ImageAssets.cornerImage = null;
		ImageAssets.slotLabelIcon = null;
		ImageAssets.frame = null;
		ImageAssets.numbersC = null;
		ImageAssets.counterDigits = null;
		ImageAssets.bigArrow = null;
		ImageAssets.guideLine = null;
        MapData.release(ImageAssets.mainMenuAnim);
        ImageAssets.mainMenuAnim = null;
        MapData.release(ImageAssets.arrowAnim);
        ImageAssets.arrowAnim = null;
		ImageAssets.hintIcon = null;
		ImageAssets.edgeLeft = null;
		ImageAssets.edgeTile = null;
		ImageAssets.tsdi = null;
		ImageAssets.arrowImage = null;
		ImageAssets.smallDigits = null;
		ImageAssets.digitSheet = null;
		ImageAssets.businessButton = null;
		ImageAssets.arrowUp = null;
		ImageAssets.countBoxHalf = null;
		ImageAssets.uiBar = null;
		ImageAssets.critNumber = null;
		ImageAssets.countDigits = null;
		ImageAssets.amountDigits = null;
		ImageAssets.ssImages[0] = null;
		ImageAssets.ssImages[1] = null;
		ImageAssets.hpNumber = null;
		ImageAssets.mpNumber = null;
        MapData.release(ImageAssets.selfHitAnim);
        ImageAssets.selfHitAnim = null;
        MapData.release(ImageAssets.originHitAnim);
        ImageAssets.originHitAnim = null;
        MapData.release(ImageAssets.backHitAnim);
        ImageAssets.backHitAnim = null;
        MapData.release(ImageAssets.critAnim);
        ImageAssets.critAnim = null;
        MapData.release(ImageAssets.critBackAnim);
        ImageAssets.critBackAnim = null;
        MapData.release(ImageAssets.appearAnim);
        ImageAssets.appearAnim = null;
        MapData.release(ImageAssets.deathAnim);
        ImageAssets.deathAnim = null;
        MapData.release(ImageAssets.ouAnim);
        ImageAssets.ouAnim = null;
        MapData.release(ImageAssets.yunAnim);
        ImageAssets.yunAnim = null;
        // Collection runs between stages so the large image sets can be reclaimed before the next
        // group is dropped.
        System.gc();
		ImageAssets.shopButton = null;
		ImageAssets.menuButton = null;
		ImageAssets.skillBox = null;
		ImageAssets.iconStrip = null;
		ImageAssets.skillKeyNum = null;
		ImageAssets.panelCap = null;
		System.gc();
        ImageAssets.releaseAll();
		ItemRegistry.categories = null;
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
		cameraTarget = null;
		stateStack.removeAllElements();
		entries.removeAllElements();
		RoleBase.unloadAll();
		roleSprites.removeAllElements();
		clearPickups();
		releaseEnemies();
		Enemy.resetStatics();
		messages.removeAllElements();
		doneMarkers = "";
        Monster.releaseAnimations();
		monsters = null;
		spawnedMonsters.removeAllElements();
		SkillEffect.releaseAnimations();
		// The prop table keeps its entries; only their images are released and cleared.
		for (int count = PropTable.props.length, i = 0; i < count; i++) {
            MapData.release(PropTable.props[i].image);
            PropTable.props[i].image = null;
		}
		props = null;
		choices = null;
		clearFlyingCoins();
		SpriteSheetEntry.releaseSheets();
		// Purchase tallies are reset the same way as in resetPurchases.
		activeSprites.removeAllElements();
		counter = 0;
		frameCount = 0;
		// Afterwards player, board and cameraTarget are null, so anything that reads them needs a
		// fresh setup first.
		System.gc();
	}

    /**
     * Draws page itemIndex, which is 0 or 1, and indexes slotTable, levels, prices and storedSouls.
     * When tabIndex is 1 it also reads keys and applies upgrades, so input runs once per drawn
     * frame.
     */
    private void drawSoulPanel(Graphics g) {
        short panelX = (short) ((xj.fm.screen.GameScreen.screenWidth - ImageAssets.bagPanel.getWidth()) >> 1);
        short panelY = (short) ((xj.fm.screen.GameScreen.screenHeight - (ImageAssets.roleInfoButton.getHeight() >> 1) - ImageAssets.bagPanel.getHeight() - 2) + 58);
        short cardX = (short) (12 + panelX);
        short cardY = (short) (panelY + ImageAssets.cardImage.getHeight() + 15);
        short cardW = (short) (3 * ImageAssets.slot.getWidth());
        short cardH = (short) (ImageAssets.bottomPanel.getHeight() + 70);

        g.setColor(2911016);
        g.drawRect(cardX, cardY, cardW, cardH);
        g.setColor(6398045);
        g.drawRect(cardX + 1, cardY + 1, cardW - 2, cardH - 2);
        g.setColor(10148246);
        g.fillRect(cardX + 2, cardY + 2, cardW - 2 - 1, cardH - 2 - 1);

        // toggle the bobbing offset between 0 and 1 every third frame
        if (xj.fm.screen.GameScreen.frameCounter % 3 == 0) {
            bobOffset = (byte) (bobOffset <= 0 ? bobOffset + 1 : 0);
        }

        g.drawImage(
                ImageAssets.weaponTraceImg,
                cardX + 2 + ((cardW - 2 - ImageAssets.footerIcon.getWidth()) >> 1),
                panelY + ImageAssets.cardImage.getHeight() + 5 + 2 + ImageAssets.footerIcon.getHeight() + ((cardH - 2 - ImageAssets.footerIcon.getHeight()) >> 1),
                0
        );

        // Page 1 bobs the title bar above the card. Page 0 draws it with transform 1 below the
        // card, bobbing the other way.
        if (itemIndex == 1) {
            g.drawImage(
                    ImageAssets.cardImage,
                    cardX + 3 + ((cardW - ImageAssets.cardImage.getWidth()) >> 1),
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
            DrawUtil.drawRegion(
                    g,
                    ImageAssets.cardImage,
                    0,
                    0,
                    ImageAssets.cardImage.getWidth(),
                    ImageAssets.cardImage.getHeight(),
                    1,
                    cardX + 3 + ((cardW - ImageAssets.cardImage.getWidth()) >> 1),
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
                        ImageAssets.slot,
                        cardX - 2 + 3 + (col * ImageAssets.slot.getWidth()),
                        cardY + row * (cardH - ImageAssets.slot.getHeight()),
                        0
                );

                // A value of -1 marks an empty slot, which gets only the cell background.
                if (config.slotTable[itemIndex][row * 3 + col] != -1) {
                    // The level bar is cut into five equal frames, and the frame index is quality
                    // minus 9.
                    DrawUtil.drawGlyph(
                            g,
                            ImageAssets.levelBar,
                            (cardX - 2 + 3 + (col * ImageAssets.slot.getWidth())) + 3 + 2,
                            (cardY + row * (cardH - ImageAssets.slot.getHeight())) + 3 + 1,
                            ImageAssets.levelBar.getWidth() / 5,
                            ImageAssets.levelBar.getHeight(),
                            ItemRegistry.findItem(config.slotTable[itemIndex][row * 3 + col]).quality - 9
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
            DrawUtil.drawText(g, (config.levels[0]) + " 级", statPanelX + 4 + 48, statPanelY + 1, 15794061, 0);
            DrawUtil.drawText(g, "" + config.baseAttack, statPanelX + 4 + 48, statPanelY + 26 + 1, 15794061, 0);
            DrawUtil.drawText(g, config.baseCritRate + "%", statPanelX + 4 + 48, statPanelY + 52 + 1, 15794061, 0);
            DrawUtil.drawText(g, "" + config.baseCritBonus, statPanelX + 4 + 48, statPanelY + 78 + 1, 15794061, 0);
        } else {
            DrawUtil.drawText(g, "防御力", statPanelX, statPanelY + 26, 15794061, 0);
            DrawUtil.drawText(g, "气血", statPanelX, statPanelY + 52, 15794061, 0);
            DrawUtil.drawText(g, "法力", statPanelX, statPanelY + 78, 15794061, 0);
            DrawUtil.drawText(g, (config.levels[1]) + " 级", statPanelX + 4 + 48, statPanelY - 2, 15794061, 0);
            DrawUtil.drawText(g, "" + config.baseDefence, statPanelX + 4 + 48, statPanelY + 26 - 2, 15794061, 0);
            DrawUtil.drawText(g, "" + config.baseMaxHp, statPanelX + 4 + 48, statPanelY + 52 - 2, 15794061, 0);
            DrawUtil.drawText(g, "" + config.baseMaxMp, statPanelX + 4 + 48, statPanelY + 78 - 2, 15794061, 0);
        }

        short infoCardX = (short) (panelX + 12 + 3);
        short infoCardY = (short) (panelY + ImageAssets.cardImage.getHeight() + 8 + 108 + 25);
        short infoCardW = (short) (ImageAssets.bagPanel.getWidth() - 30);
        short infoCardH = (short) (xj.fm.screen.GameScreen.screenHeight - infoCardY - 50 + 58);
        drawBarPanel(g, infoCardX, infoCardY, infoCardW, infoCardH);

        // Each matching slot appends one "#...#&" segment. Page 0 lists ids 7 to 9 and 15, page 1
        // lists ids 10 to 14, and other ids add nothing. With no match the text stays empty.
        String detail = "";
        if (itemIndex == 0) {
            for (byte i = 0; i < config.slotTable[itemIndex].length; i++) {
                if (config.slotTable[itemIndex][i] == -1) continue;
                if (ItemRegistry.findItem(config.slotTable[itemIndex][i]).itemId > 6 && ItemRegistry.findItem(config.slotTable[itemIndex][i]).itemId < 10) {
                    detail = detail + "#"
                            + ItemRegistry.findItem(config.slotTable[itemIndex][i]).title
                            + "(" + ItemRegistry.findItem(config.slotTable[itemIndex][i]).kind + "级):加"
                            + ItemRegistry.findItem(config.slotTable[itemIndex][i]).power + "攻"
                            + "#&";
                } else if (ItemRegistry.findItem(config.slotTable[itemIndex][i]).itemId == 15) {
                    detail = detail + "#"
                            + ItemRegistry.findItem(config.slotTable[itemIndex][i]).title
                            + "(" + ItemRegistry.findItem(config.slotTable[itemIndex][i]).kind + "级):加"
                            + ItemRegistry.findItem(config.slotTable[itemIndex][i]).power + "%暴击"
                            + "#&";
                }
            }
        } else if (itemIndex == 1) {
            for (byte i = 0; i < config.slotTable[itemIndex].length; i++) {
                if (config.slotTable[itemIndex][i] == -1) continue;
                if (ItemRegistry.findItem(config.slotTable[itemIndex][i]).itemId > 9 && ItemRegistry.findItem(config.slotTable[itemIndex][i]).itemId < 13) {
                    detail = detail + "#"
                            + ItemRegistry.findItem(config.slotTable[itemIndex][i]).title
                            + "(" + ItemRegistry.findItem(config.slotTable[itemIndex][i]).kind + "级):加"
                            + ItemRegistry.findItem(config.slotTable[itemIndex][i]).power + "防"
                            + "#&";
                } else if (ItemRegistry.findItem(config.slotTable[itemIndex][i]).itemId == 13) {
                    detail = detail + "#"
                            + ItemRegistry.findItem(config.slotTable[itemIndex][i]).title
                            + "(" + ItemRegistry.findItem(config.slotTable[itemIndex][i]).kind + "级):加"
                            + ItemRegistry.findItem(config.slotTable[itemIndex][i]).power + "气血"
                            + "#&";
                } else if (ItemRegistry.findItem(config.slotTable[itemIndex][i]).itemId == 14) {
                    detail = detail + "#"
                            + ItemRegistry.findItem(config.slotTable[itemIndex][i]).title
                            + "(" + ItemRegistry.findItem(config.slotTable[itemIndex][i]).kind + "级):加"
                            + ItemRegistry.findItem(config.slotTable[itemIndex][i]).power + "法力"
                            + "#&";
                }
            }
        }

        // The wrap width leaves room for the corner icon on both sides of the info card.
        drawScrollingText(
                g,
                DrawUtil.wrapText(detail, xj.fm.screen.GameScreen.font, infoCardW - 10 - (ImageAssets.edgeLeft.getWidth() << 1), true),
                infoCardX + 4 + ImageAssets.edgeLeft.getWidth(),
                infoCardY + 2 + 5,
                infoCardW - 3 - 4 - (ImageAssets.edgeLeft.getWidth() << 1),
                infoCardH - 10 - 5
        );

        short headerY = (short) ((xj.fm.screen.GameScreen.screenHeight - (ImageAssets.roleInfoButton.getHeight() >> 1) - ImageAssets.bagPanel.getHeight()) + 18);
        short actionHeight = (short) (xj.fm.screen.GameScreen.screenHeight - headerY - 70);

        // Tab 2 shows the max-level notice once and falls back to tab 0.
        if (tabIndex == 2) {
            showMessage("已是最高等级", false, false, (byte) 1);
            tabIndex = 0;
            confirmPending = false;
        }

        // Tab 1 is the upgrade dialog. It handles the key first, then draws current against next
        // values and the soul progress bar.
        if (tabIndex == 1) {
            // Cost is level squared times 300 plus the last price paid, and the upgrade below
            // stores it back, so costs accumulate. From a price of 0, levels 1 to 5 cost 300, 1500, 4200,
            // 9000 and 16500.
            short nextCost = (short) (config.levels[itemIndex] * 300 * config.levels[itemIndex] + config.prices[itemIndex]);
            // Entry is gated by finished, which a successful upgrade sets and the end of its
            // banner clears (drawMessage), so a held key raises one level at a time. The level
            // must also be below 6, the cap that the upgrade below enforces.
            if (xj.fm.screen.GameScreen.isKeyHeld(49152, false) && !finished && config.levels[itemIndex] < 6) {
                if (config.levels[itemIndex] >= 6) {
                    showMessage("已是最高等级", false, false, (byte) 1);
                } else if (config.storedSouls[itemIndex] >= nextCost) {
                    // raise the stats by the gains of the current level, then the level itself
                    byte idx = (byte) itemIndex;
                    byte oldLevel = config.levels[itemIndex];
                    boolean valid = true;
                    if (idx < 0 || idx > 1) {
                        valid = false;
                    }

                    if (valid) {
                        switch (idx) {
                            case 0:
                                // Gains use the level before the increment below. At level 2
                                // attack gains 160, crit rate gains 2 and crit bonus gains 10. The
                                // preview below uses the same formulas and must be changed with
                                // these.
                                config.baseAttack += oldLevel * oldLevel * 40;
                                config.baseCritRate += oldLevel;
                                config.baseCritBonus += oldLevel * 5;
                                break;
                            case 1:
                                // At level 2 the three stats gain 140, 48 and 24. The preview below
                                // mirrors these three formulas.
                                config.baseMaxHp += oldLevel * oldLevel * 35;
                                config.baseMaxMp += oldLevel * oldLevel * 12;
                                config.baseDefence += oldLevel * oldLevel * 6;
                                break;
                        }
                    }

                    byte levelIndex = (byte) itemIndex;
                    valid = true;
                    if (levelIndex < 0 || levelIndex > 1) {
                        valid = false;
                    }

                    // The level is capped at 6. An index other than 0 or 1 changes neither stats
                    // nor level.
                    if (valid && config.levels[levelIndex] < 6) {
                        config.levels[levelIndex]++;
                    }

                    // The price is stored only after the stats and level change, and applyConfig
                    // runs after all of them so it sees the new values.
                    config.prices[itemIndex] = nextCost;
                    config.storedSouls[itemIndex] -= nextCost;
                    finished = true;
                    player.applyConfig(config);
                    showMessage("嵌魂成功，品质提升", false, false, (byte) 1);
                } else if (player.souls > 0) {
                    // move souls from the player into the slot, at most ten per level
                    if (player.souls >= 10 * config.levels[itemIndex]) {
                        config.storedSouls[itemIndex] += 10 * config.levels[itemIndex];
                        player.souls -= 10 * config.levels[itemIndex];
                    } else {
                        config.storedSouls[itemIndex] += player.souls;
                        player.souls = 0;
                    }
                } else {
                    showMessage("魔魂不足", false, false, (byte) 1);
                }
            } else if (xj.fm.screen.GameScreen.isKeyPressed(65536, false)) {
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
                DrawUtil.drawText(g, "" + config.baseAttack, infoCardX + 20 + 6 + 36, headerY + 20 + 23, 15794061, 0);
                DrawUtil.drawText(g, config.baseCritRate + "%", infoCardX + 20 + 6 + 36, headerY + 20 + 30 + 23, 15794061, 0);
                DrawUtil.drawText(g, "" + config.baseCritBonus, infoCardX + 20 + 6 + 36, headerY + 20 + 60 + 23, 15794061, 0);

                // These preview values use the current level, so they show what the stats become
                // after the next upgrade.
                short nextMax = (short) (config.baseAttack + 40 * config.levels[itemIndex] * config.levels[itemIndex]);
                short nextMin = (short) (config.baseCritRate + config.levels[itemIndex]);
                short nextLimit = (short) (config.baseCritBonus + 5 * config.levels[itemIndex]);
                DrawUtil.drawText(g, "" + nextMax, infoCardX + 20 + 28 + 72, headerY + 20 + 23, 15794061, 0);
                DrawUtil.drawText(g, nextMin + "%", infoCardX + 20 + 28 + 72, headerY + 20 + 30 + 23, 15794061, 0);
                DrawUtil.drawText(g, "" + nextLimit, infoCardX + 20 + 28 + 72, headerY + 20 + 60 + 23, 15794061, 0);
            } else {
                DrawUtil.drawText(g, "防御力", infoCardX + 15, headerY + 20 + 23, 15794061, 0);
                DrawUtil.drawText(g, "气血", infoCardX + 15, headerY + 20 + 30 + 23, 15794061, 0);
                DrawUtil.drawText(g, "法力", infoCardX + 15, headerY + 20 + 60 + 23, 15794061, 0);
                // The rows show baseDefence, baseMaxHp and baseMaxMp in that order, which
                // differs from the order they are raised in.
                DrawUtil.drawText(g, "" + config.baseDefence, infoCardX + 20 + 6 + 36, headerY + 20 + 23, 15794061, 0);
                DrawUtil.drawText(g, "" + config.baseMaxHp, infoCardX + 20 + 6 + 36, headerY + 20 + 30 + 23, 15794061, 0);
                DrawUtil.drawText(g, "" + config.baseMaxMp, infoCardX + 20 + 6 + 36, headerY + 20 + 60 + 23, 15794061, 0);

                short nextStart = (short) (config.baseMaxHp + 35 * config.levels[itemIndex] * config.levels[itemIndex]);
                short nextBase = (short) (config.baseMaxMp + 12 * config.levels[itemIndex] * config.levels[itemIndex]);
                short nextStep = (short) (config.baseDefence + 6 * config.levels[itemIndex] * config.levels[itemIndex]);
                DrawUtil.drawText(g, "" + nextStep, infoCardX + 20 + 28 + 72, headerY + 20 + 23, 15794061, 0);
                DrawUtil.drawText(g, "" + nextStart, infoCardX + 20 + 28 + 72, headerY + 20 + 30 + 23, 15794061, 0);
                DrawUtil.drawText(g, "" + nextBase, infoCardX + 20 + 28 + 72, headerY + 20 + 60 + 23, 15794061, 0);
            }

            DrawUtil.drawGlyph(
                    g,
                    ItemCategory.loadIcon(0),
                    infoCardX + 15 + 13,
                    headerY + 32 + 90,
                    (ItemCategory.loadIcon(0).getWidth() / 14),
                    ItemCategory.loadIcon(0).getHeight(),
                    0
            );

            DrawUtil.drawText(g, "" + player.souls, infoCardX + 15 + 6 + 36, headerY + 43 + 90, 15794061, 0);
            g.drawImage(ImageAssets.originCircle, infoCardX + 20, headerY + 32 + 90 + 40, 0);

            short barWidth = (short) ImageAssets.barFill.getWidth();
            // This is computed in int before the short cast. For example, 750 of a 1500 cost on a
            // 120-pixel bar gives 60 pixels. Only the top half of the bar image is drawn.
            short filledWidth = (short) ((config.storedSouls[itemIndex] * barWidth) / nextCost);
            DrawUtil.drawBar(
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
            short costDigits = (short) DrawUtil.numberWidth(nextCost);
            short digitWidth = (short) (ImageAssets.digitSheet.getWidth() / 11);
            short costWidth = DrawUtil.drawNumber(
                    g,
                    ImageAssets.digitSheet,
                    nextCost,
                    infoCardX + 20 + barWidth - costDigits * digitWidth,
                    headerY + 32 + 90 + 41,
                    ImageAssets.digitSheet.getWidth() / 11,
                    ImageAssets.digitSheet.getHeight()
            );
            // The eleventh glyph, frame 10, sits 4 pixels left of the cost. The current count is
            // placed left of it, leaving room for its digits plus one glyph.
            DrawUtil.drawGlyph(
                    g,
                    ImageAssets.digitSheet,
                    infoCardX + 20 + barWidth - costWidth - (ImageAssets.digitSheet.getWidth() / 11) - 4,
                    headerY + 32 + 90 + 41,
                    ImageAssets.digitSheet.getWidth() / 11,
                    ImageAssets.digitSheet.getHeight(),
                    10
            );

            short currentDigits = (short) DrawUtil.numberWidth(config.storedSouls[itemIndex]);
            DrawUtil.drawNumber(
                    g,
                    ImageAssets.digitSheet,
                    config.storedSouls[itemIndex],
                    infoCardX + 20 + barWidth - costWidth - 8 - (currentDigits + 1) * (ImageAssets.digitSheet.getWidth() / 11),
                    headerY + 32 + 90 + 41,
                    ImageAssets.digitSheet.getWidth() / 11,
                    ImageAssets.digitSheet.getHeight()
            );

            xj.fm.screen.GameScreen.setSuppressInput(false);
            return;
        }

    }
}
