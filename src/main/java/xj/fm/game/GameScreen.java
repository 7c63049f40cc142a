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

public final class GameScreen implements Screen {

    public static GameScreen instance;

    /**
     * Set in loadConfig. enterMap and changeMap both call board.loadMap, so loadConfig must run
     * before either.
     */
    private static MapRenderer board;

    public static Hero player;

    public static RoleBase currentWorld;

    public static boolean busy2;

    private static boolean paused;

    private static boolean active4;

    public static byte state;

    private static byte pendingAction;

    private static Vector pendingItems = new Vector();
    public static Vector entries = new Vector();
    public static Vector effects = new Vector();
    public static Vector items = new Vector();
    private static Vector reservedList = new Vector();

    public static Vector items2 = new Vector();
    public static Vector messages = new Vector();
    public static String message = "";
    public static boolean dirty;
    public static boolean dirty2;
    public static boolean ready;
    public static short currentMapId2;
    public static short markerValue;

    /**
     * Filled by loadMonsters; stays null when the current map has no monster block or no count.
     */
    public static Monster[] effects2;

    public static Vector pending = new Vector();
    public static Vector availableGems;
    public static Vector choices;

    public Event current;

    private Vector activeList;
    private Vector currentList;
    private short moveOffset;

    private byte layoutMode = 3;

    public static boolean cursorReady;

    private static GameConfig font;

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
    private short fadeR = 0, fadeG = 0, fadeB = 0;
    private short bottomY;
    private static boolean busy;
    private boolean pendingReturn;
    private static byte animIndex = 0;
    private static byte tabIndex;
    private static int itemIndex;
    private static int pageOffset;
    private static short focus;
    private static byte actionType;

    private short frameWidth = 222;
    private short frameHeight = 188;
    private byte frameIndex = 0;
    private short[][] frameTable = {{2, 0, 4, 6}, {7, 5, 1, 3}, {6, 4, 5, 0}, {7, 5, 1, 6}, {2, 4, 4, 0}, {3, 2, 1, 6}, {3, 2, 5, 0}, {7, 3, 1, 7}};
    private static String[] menuLabels;
    private static short labelCount;
    private static short labelOffset;
    private static String[] hintLabels2;
    private String[] actionNames;
    private int actionIndex;
    private int actionScroll;

    public static short cameraX, cameraY;

    private byte selectedIndex;
    private String title2;
    private String[] descriptions;
    private String[] hints;
    private static int listTop;
    private static int listBottom;

    public static String[] sharedLabels;
    private static String[] barLabels;
    private static byte barState;
    private short scrollY;
    private int offsetX;
    private int offsetY;
    private static String[] statusLabels;
    private static short gaugeX;
    private static short gaugeY;

    public static boolean hudVisible;
    private static byte kind;

    private static byte timer;

    private static boolean cancellable;

    private static boolean modal;

    private static boolean confirmPending2;

    private short startX, startY, endX, endY, endX2, endY2;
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
    private byte scrollX;
    private byte cursor;
    private byte[] steps = {0, 2, 3, 4, 5, 6, 7, 12};
    private String[] statNames = {"气血值", "法力值", "攻击力", "防御力", "暴击率", "暴击加成"};

    private static boolean finished;
    private byte cursorRow;
    private byte cursorCol;
    private short selectedType;
    private short animFrame2;
    private byte animTimer;
    private short[][] buttonPositions = {{222, 188}, {36, 36}, {102, 148}, {103, 66}, {17, 188}, {36, 96}, {206, 128}, {206, 36}};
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
    public static short minPrice;
    public static short marginX;
    public static short marginY;
    public static short gridCols;

    private boolean dimScreen;
    private boolean swipeEnabled;
    private boolean autoPlay;
    public boolean active2;

    private String[] tipLines;
    private short tipScroll;

    public static boolean debug;

    public boolean active3;

    public short[] coords;

    private MapData animation;
    private short animFrames;
    private short animIndex2;

    private short dialogWidth, dialogHeight;

    private short dimHeight;

    private short swipeEnd;
    public static Vector activeSprites = new Vector();
    public static int counter;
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
     * Entering this screen stops the music; stop() restarts MusicPlayer.currentTrack.
     */
    public final void start() {
        MusicPlayer.getInstance().stop();
    }

    public final void stop() {
        MusicPlayer.getInstance().playTrack(MusicPlayer.currentTrack, true);
    }

    // Picks the background track for the current map
    private static void showMainMenu() {
        // Maps 1000 and 1001 always play track 1. Any other map plays track 3 when cursorReady is
        // set, otherwise track 2.
        if (MapRenderer.mapId != 1000 && MapRenderer.mapId != 1001) {
            if (cursorReady) {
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
        busy2 = false;

        // GameConfig is created first because the Hero constructor takes it. The same object stays
        // in font and is later passed to the save and load calls. player and currentWorld start
        // out as the same Hero.
        final GameConfig game = font = new GameConfig();
        currentWorld = player = new Hero((byte) 0, game);

        board = MapRenderer.getInstance();

        MusicPlayer.getInstance().stop();
        showLoading(2, false);

        ImageAssets.mapBack = DrawUtil.loadImage(ImageAssets.mapBack, "/must/mapBack.png");
        ImageAssets.frameBorder = DrawUtil.loadImage(ImageAssets.frameBorder, "/must/toukuang.png");
        ImageAssets.heroNote = DrawUtil.loadImage(ImageAssets.heroNote, "/must/zhujubiji.png");
        ImageAssets.cornerImage = DrawUtil.loadImage(ImageAssets.cornerImage, "/must/wangjiao.png");
        ImageAssets.letterS = DrawUtil.loadImage(ImageAssets.letterS, "/must/szi.png");
        ImageAssets.boxFrame = DrawUtil.loadImage(ImageAssets.boxFrame, "/must/biakuang.png");
        ImageAssets.digitOne = DrawUtil.loadImage(ImageAssets.digitOne, "/must/shuzi1.png");
        ImageAssets.digitTwo = DrawUtil.loadImage(ImageAssets.digitTwo, "/must/shuzi2.png");
        ImageAssets.bigArrow = DrawUtil.loadImage(ImageAssets.bigArrow, "/must/dajiantou.png");
        ImageAssets.guideLine = DrawUtil.loadImage(ImageAssets.guideLine, "/must/guenluen.png");
        ImageAssets.originCircle = DrawUtil.loadImage(ImageAssets.originCircle, "/must/yuanqiou.png");
        ImageAssets.insideButton = DrawUtil.loadImage(ImageAssets.insideButton, "/must/insideButton.png");
        ImageAssets.glowRing = DrawUtil.loadImage(ImageAssets.glowRing, "/must/jinqingdngji.png");
        ImageAssets.trueBack = DrawUtil.loadImage(ImageAssets.trueBack, "/must/trueAndBack.png");
        ImageAssets.mainMenuAnim = new MapData("/must/mainMenu.ani");
        ImageAssets.arrowAnim = new MapData("/must/jiantou.ani");
        ImageAssets.hintIcon = DrawUtil.loadImage(ImageAssets.hintIcon, "/must/hinticon.png");
        ImageAssets.uiCorner = DrawUtil.loadImage(ImageAssets.uiCorner, "/must/uiCorner.png");
        ImageAssets.uiBox = DrawUtil.loadImage(ImageAssets.uiBox, "/must/uiBox.png");
        ImageAssets.sideFrame = DrawUtil.loadImage(ImageAssets.sideFrame, "/must/tsdi.png");
        ImageAssets.arrowImage = DrawUtil.loadImage(ImageAssets.arrowImage, "/must/jiantou.png");
        ImageAssets.whiteNumber = DrawUtil.loadImage(ImageAssets.whiteNumber, "/must/whitenumber.png");
        ImageAssets.redNumber = DrawUtil.loadImage(ImageAssets.redNumber, "/must/rednumber.png");
        ImageAssets.businessButton = DrawUtil.loadImage(ImageAssets.businessButton, "/must/businessbutton.png");
        ImageAssets.businessArrow = DrawUtil.loadImage(ImageAssets.businessArrow, "/must/businessarrow.png");
        ImageAssets.businessNumberBase = DrawUtil.loadImage(ImageAssets.businessNumberBase, "/must/businessnumberbase.png");
        ImageAssets.uiBar = DrawUtil.loadImage(ImageAssets.uiBar, "/must/uitiao.png");
        ImageAssets.critNumber = DrawUtil.loadImage(ImageAssets.critNumber, "/must/baojishuzi.png");
        ImageAssets.numberImage = DrawUtil.loadImage(ImageAssets.numberImage, "/must/shuzi.png");
        ImageAssets.blackNumber = DrawUtil.loadImage(ImageAssets.blackNumber, "/must/blacknumber.png");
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
        ImageAssets.skillIcon = DrawUtil.loadImage(ImageAssets.skillIcon, "/must/skillIcon.png");
        ImageAssets.skillKeyNum = DrawUtil.loadImage(ImageAssets.skillKeyNum, "/must/skillKeyNum.png");

        ImageAssets.roleHead = DrawUtil.loadImage(ImageAssets.roleHead, "/must/roleHead.png");
        ImageAssets.hpMpBox = DrawUtil.loadImage(ImageAssets.hpMpBox, "/must/hpMpBox.png");
        ImageAssets.hpMp = DrawUtil.loadImage(ImageAssets.hpMp, "/must/hpMp.png");
        showLoading(2, false);

        showLoading(3, false);

        // A new game skips the save entirely and builds its start state from /provide/init.txt.
        if (TitleMenu.newGame) {
            loadStartMap();
            return;
        }

        // Order is save data, then loadSms, then applyConfig with font, then enterMap. enterMap
        // receives MapRenderer.mapId as it stands after these calls, plus the player's startScene,
        // startX and startY.
        SaveManager.loadGame(player, font);
        SaveManager.loadSms(player);
        player.applyConfig(font);
        enterMap(MapRenderer.mapId, player.startScene, player.startX, player.startY);
    }

    // New game: starting items and the start position from /provide/init.txt
    private void loadStartMap() {
        // Five separate Item(6) objects are added, followed by one Item(100).
        for (int i = 0; i < 5; ++i) {
            final Item item = new Item(6);
            player.addItem(item);
        }
        final Item item2 = new Item(100);
        player.addItem(item2);

        final String mapIdStr = DrawUtil.readValue("/provide/init.txt", "@startMapId");
        final String sceneIdStr;
        // The start scene from the file goes only to Level.lastTarget; enterMap below always
        // receives scene 2. Byte.parseByte throws NumberFormatException unless the value is a
        // number in -128..127.
        Level.lastTarget = Byte.parseByte(sceneIdStr = DrawUtil.readValue("/provide/init.txt", "@startSceneId"));
        final String xStr = DrawUtil.readValue("/provide/init.txt", "@startX");
        final String yStr = DrawUtil.readValue("/provide/init.txt", "@startY");

        // loadSms runs before enterMap on both the new-game and saved-game paths.
        SaveManager.loadSms(player);
        // Map id, x and y must all parse as shorts.
        enterMap(Short.parseShort(mapIdStr), (byte) 2, Short.parseShort(xStr), Short.parseShort(yStr));
    }

    /**
     * Saves the player together with the shared GameConfig held in font.
     */
    private static void enterWorld() {
        SaveManager.saveGame(player, font);
    }

    /**
     * Teardown runs before MapRenderer.mapId changes: fight state, effects, queues, items,
     * pickups, skill animations, player images and role data are all cleared, so nothing from the
     * old map survives into the new one. The map id must be set before loadMonsters and
     * showMainMenu, because both read it.
     */
    public final void enterMap(short mapId, byte scene, short x, short y) {
        Enemy.fightActive = false;
        Effect.clear();
        pendingItems.removeAllElements();
        instance.clearQueue();
        clearItems();
        clearPickups();
        SkillEffect.releaseAnimations();
        player.releaseImages();
        RoleBase.unloadAll();

        showLoading(3, false);
        MapRenderer.mapId = mapId;
        showLoading(3, false);
        MapSprite.loadMapScript();
        showLoading(3, false);
        player.setAction((byte) 1);
        player.setPosition(x, y);
        player.setSpawn(x, y);
        player.setMode(scene);
        showLoading(3, false);
        board.loadMap();
        showLoading(3, false);
        loadMonsters();
        showLoading(3, true);
        resetState();
        showMainMenu();

        resetPhase(true, false);
        // busy is cleared on every full map entry before advanceSequence runs.
        if (busy) {
            busy = false;
        }
        advanceSequence();
    }

    /**
     * Follows the same teardown and load order as enterMap, but skips resetState, resetPhase and
     * advanceSequence and leaves busy unchanged, so the current phase state carries over across
     * the switch.
     */
    private void changeMap(short mapId, byte scene, short x, short y) {
        Enemy.fightActive = false;
        Effect.clear();
        pendingItems.removeAllElements();
        clearQueue();
        clearItems();
        clearPickups();
        SkillEffect.releaseAnimations();
        player.releaseImages();
        RoleBase.unloadAll();
        MapRenderer.mapId = mapId;
        showLoading(3, false);
        MapSprite.loadMapScript();
        showLoading(3, false);
        player.setAction((byte) 1);
        player.setMode(scene);
        showLoading(3, false);
        player.setPosition(x, y);
        player.setSpawn(x, y);
        player.setAction((byte) 1);
        showLoading(3, false);
        board.loadMap();
        loadMonsters();
        showMainMenu();
        showLoading(3, true);
    }

    // Builds the monsters of the current map from its block in /maps/monster.m
    private static void loadMonsters() {
        // Cleared first so a map without monsters never keeps the previous map's array.
        Monster.releaseAnimations();
        effects2 = null;
        pending.removeAllElements();
        final String data = DrawUtil.readFile("/maps/monster.m");
        final int startIndex = data.indexOf(("@map").concat(String.valueOf(MapRenderer.mapId)).concat("Start"), 0);
        final int endIndex = data.indexOf(("@map").concat(String.valueOf(MapRenderer.mapId)).concat("End"), 0);
        // If either marker is missing, the method returns with effects2 null and pending empty.
        // The segment runs from the Start marker up to, but not including, the End marker; for
        // example, map 12 is read between "@map12Start" and "@map12End".
        if (startIndex != -1 && endIndex != -1) {
            final String segment = data.substring(startIndex, endIndex);
            String countStr;
            int count;
            if ((countStr = DrawUtil.readField(segment, "@count", "\r\n")) != null) {
                // A missing or empty @count also leaves effects2 null. A present count sizes the
                // array, and the loop below fills every slot.
                if (!countStr.equals("")) {

                    new StringBuffer().append("countStr ********** ").append(countStr).toString();
                    effects2 = new Monster[count = Integer.parseInt(countStr)];
                    new StringBuffer().append("count ********** ").append(count).toString();
                    int pos = 0;
                    for (int i = 0; i < count; ++i) {
                        // Each search starts where the previous record ended, so monster lines are
                        // read in file order. The block must hold at least count "@mon|" lines,
                        // each ending in "\r\n".
                        final int tokenStart = segment.indexOf(("@mon").concat(String.valueOf('|')), pos);
                        final int monEnd = pos = segment.indexOf("\r\n", tokenStart);
                        final String monLine = segment.substring(tokenStart, monEnd);
                        final String monKind = DrawUtil.readField(monLine, "@id", "|");
                        int monId;
                        // Fields that are absent get defaults: id and taskId become -1, while
                        // position, speed, steps and level become 0.
                        if (monKind == null || monKind.equals("")) {
                            monId = -1;
                        } else {
                            monId = Integer.parseInt(monKind);
                        }
                        final String mxStr = DrawUtil.readField(monLine, "@mx", "|");
                        short mx;
                        if (mxStr == null || mxStr.equals("")) {
                            mx = 0;
                        } else {
                            mx = Short.parseShort(mxStr);
                        }
                        final String myStr = DrawUtil.readField(monLine, "@my", "|");
                        short my;
                        if (myStr == null || myStr.equals("")) {
                            my = 0;
                        } else {
                            my = Short.parseShort(myStr);
                        }
                        final String dirStr = DrawUtil.readField(monLine, "@dir", "|");
                        boolean faceLeft = false;
                        // Only the exact text "left" sets faceLeft; any other value leaves it
                        // false.
                        if (dirStr.equals("left")) {
                            faceLeft = true;
                        }
                        final String speedStr = DrawUtil.readField(monLine, "@speed", "|");
                        short speed;
                        if (speedStr == null || speedStr.equals("")) {
                            speed = 0;
                        } else {
                            speed = Short.parseShort(speedStr);
                        }
                        final String lStepsStr = DrawUtil.readField(monLine, "@lSteps", "|");
                        short lSteps;
                        if (lStepsStr == null || lStepsStr.equals("")) {
                            lSteps = 0;
                        } else {
                            lSteps = Short.parseShort(lStepsStr);
                        }
                        final String rStepsStr = DrawUtil.readField(monLine, "@rSteps", "|");
                        short rSteps;
                        if (rStepsStr == null || rStepsStr.equals("")) {
                            rSteps = 0;
                        } else {
                            rSteps = Short.parseShort(rStepsStr);
                        }
                        final String levelStr = DrawUtil.readField(monLine, "@level", "|");
                        short level;
                        if (levelStr == null || levelStr.equals("")) {
                            level = 0;
                        } else {
                            level = Short.parseShort(levelStr);
                        }
                        final String taskStr = DrawUtil.readField(monLine, "@taskId", "|");
                        int taskId;
                        if (taskStr == null || taskStr.equals("")) {
                            taskId = -1;
                        } else {
                            taskId = Integer.parseInt(taskStr);
                        }
                        final String itemStr = DrawUtil.readField(monLine, "@itemId", "|");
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
                        effects2[i] = new Monster((byte) 1, monId, level, taskId, itemIds);
                        effects2[i].setFacingLeft(faceLeft);
                        effects2[i].setPosition(mx, my);
                        effects2[i].speed2 = speed;
                        effects2[i].setSteps(lSteps, rSteps);
                    }
                    return;
                }
            }
        }
    }

}
