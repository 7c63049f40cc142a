package xj.fm.game;

import java.util.Vector;

import app.config.GameConfig;
import xj.fm.core.Core;
import xj.fm.engine.Engine;
import xj.fm.event.Event;
import xj.fm.event.Trigger;
import app.save.DrawUtil;
import app.save.ImageAssets;
import app.save.MapData;
import xj.fm.item.Item;
import xj.fm.item.ItemRegistry;
import app.model.MapRenderer;
import xj.fm.role.Battle;
import app.game.enemy.Hero;
import app.game.enemy.Monster;
import app.game.enemy.RoleBase;
import xj.fm.role.SceneObject;
import xj.fm.savepoint.SavePoint;
import xj.fm.scene.Scene;
import xj.fm.worldmap.WorldMap;

/**
 * A screen driven by the static state byte. Most fields are static and shared, so they keep their
 * values across screens.
 */
public final class GameScreen implements Screen {
    public static GameScreen instance;
    private static MapRenderer board;
    public static Hero player;
    public static RoleBase currentWorld;
    public static boolean dialogOpen;
    private static boolean eventLocked;
    public static byte state;
    private static Vector pendingItems = new Vector();
    public static Vector entries = new Vector();
    public static Vector effects = new Vector();
    public static Vector items = new Vector();
    public static Vector messages = new Vector();
    public static String message = "";
    public static boolean dirty;
    public static boolean dirty2;
    public static boolean ready;
    public static short currentMapId2;
    public static short armorId;
    public static Monster[] effects2;
    public static Vector pending = new Vector();
    public static Vector availableGems;
    public static Vector choices;
    public Event current;
    private Vector currentList;
    private short moveOffset;
    /**
     * Scripts must hold more than this many entries before they are started.
     */
    private byte layoutMode = 3;
    public static boolean cursorReady;
    private static GameConfig font;
    private String[] hintLines = {"", "", "", ""};
    private String[] labels;
    private short boxHeight;
    private byte mode;
    private byte quantity;
    private int amount;
    private Vector[] itemLists;
    private Item selectedItem;
    private String[] dialogRows;
    private String[] dialogOptions;
    private int[] counts;
    private byte animCounter;
    private byte animFrame;
    private Vector buffer;
    private static boolean busy;
    private boolean pendingReturn;
    private static byte animIndex = 0;
    private static byte tabIndex;
    private static int itemIndex;
    private static int pageOffset;
    private static short focus;
    private static byte actionType;
    /**
     * This is the world map marker position, starting on node 0, the first row of buttonPositions.
     */
    private short frameWidth = 222;
    private short frameHeight = 188;
    private byte frameIndex = 0;
    // neighbours of each world map node: up, down, left, right
    private short[][] frameTable = {
            {2, 0, 4, 6},
            {7, 5, 1, 3},
            {6, 4, 5, 0},
            {7, 5, 1, 6},
            {2, 4, 4, 0},
            {3, 2, 1, 6},
            {3, 2, 5, 0},
            {7, 3, 1, 7}};
    private String[] actionNames;
    private int actionIndex;
    private int actionScroll;
    public static short cameraX;
    public static short cameraY;
    private byte selectedIndex;
    private String title2;
    private String[] descriptions;
    private String[] hints;
    public static String[] buttonLabels;
    private int offsetX;
    private int offsetY;
    public static boolean active;
    private boolean confirmPending;
    private byte confirmIndex;
    private Item chosenItem;
    private boolean detailOpen;
    private byte scrollX;
    private byte cursor;
    private byte animTimer;
    // screen position of each world map node
    private short[][] buttonPositions = {{222, 188}, {36, 36}, {102, 148}, {103, 66}, {17, 188}, {36, 96}, {206, 128}, {206, 36}};
    public static boolean active5;
    private byte dialogSlide;
    private byte dialogStyle;
    public static short minPrice;
    public static short marginY;
    public static short gridCols;
    public boolean active2;
    private String[] tipLines;
    private short tipScroll;
    public static boolean debug;
    public boolean active3;
    public short[] coords;
    private MapData animation;
    private short animFrames;
    private short animIndex2;
    public static Vector activeSprites = new Vector();
    public static int counter;
    public static int frameCount;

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
                    // assigned after restoreState.
                    if (Engine.isPressed(65536, false) && !confirmPending) {
                        if (busy) {
                            busy = false;
                            pendingReturn = false;
                            busy = false;
                            if (busy) {
                                busy = false;
                            }
                            scrollX = 0;
                            cursor = 0;
                            ImageAssets.infoBackImg = null;
                            ImageAssets.nameBoxImg = null;
                            ImageAssets.infoChooseImg = null;
                            ImageAssets.infoNameImg = null;
                            ImageAssets.roleInfoButton = null;
                            ImageAssets.choosePoint = null;
                            ImageAssets.roleInfoNum = null;
                            ImageAssets.numBF = null;
                            ImageAssets.weaponImg = null;
                            ImageAssets.weaponTraceImg = null;
                            ImageAssets.arrowsImg = null;
                            ImageAssets.clothesImg = null;
                            ImageAssets.itemInsideImg = null;
                            System.gc();
                            restoreState();
                            System.gc();
                        }
                        state = 15;
                    } else if (Engine.isPressed(4096, false) && !confirmPending) {
                        // This cycles the tab through 0 to 4, with 0 wrapping to 4. All cursors
                        // reset so that an index from the old tab cannot overrun the new one.
                        actionType = actionType > 0 ? --actionType : (byte) 4;
                        tabIndex = 0;
                        itemIndex = 0;
                        pageOffset = 0;
                        scrollX = 0;
                        cursor = 0;
                    } else if (Engine.isPressed(8192, false) && !confirmPending) {
                        // 4 wraps to 0 here.
                        actionType = actionType < 4 ? ++actionType : (byte) 0;
                        tabIndex = 0;
                        itemIndex = 0;
                        pageOffset = 0;
                        scrollX = 0;
                        cursor = 0;
                    }
                    switch (actionType) {
                        case 0:
                            {
                                // 49152 is 32768 | 16384; either key from tab 0 jumps to tab 4.
                                if (Engine.isPressed(49152, false)) {
                                    actionType = 4;
                                    scrollX = 0;
                                    cursor = 0;
                                }
                                break dispatch;
                            }
                        case 1:
                            {
                                if (Engine.isPressed(49152, false)) {
                                    // A level of 6 or more takes the tabIndex 2 path. Lower levels
                                    // clear the keys, set the engine busy and take tabIndex 1.
                                    if (font.skillLevels[itemIndex] >= 6) {
                                        tabIndex = 2;
                                        confirmPending = true;
                                        break;
                                    }
                                    Engine.clearKeys();
                                    Engine.setBusy(true);
                                    tabIndex = 1;
                                    confirmPending = true;
                                    break;
                                }
                                if (Engine.isPressed(1024, false) && !confirmPending) {
                                    // In this tab itemIndex only takes the values 0 and 1.
                                    itemIndex = itemIndex > 0 ? --itemIndex : 0;
                                    break;
                                }
                                if (Engine.isPressed(2048, false) && !confirmPending) {
                                    itemIndex = itemIndex <= 0 ? ++itemIndex : 1;
                                }
                                break dispatch;
                            }
                        case 2:
                            {
                                if (confirmIndex == 0) {
                                    if (Engine.isPressed(1024, false)) {
                                        onCursorMove();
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
                                    if (Engine.isPressed(2048, false)) {
                                        onCursorMove();
                                        int size;
                                        if (player.bags[0] != null && (size = player.bags[0].size()) > 0) {
                                            // itemIndex is the row on screen (0 to focus - 1) and
                                            // pageOffset is the first list entry shown, so the
                                            // chosen entry is pageOffset + itemIndex. Only moving
                                            // down from the last row scrolls the page. Example:
                                            // size 10 and focus 4 give a pageOffset of at most 6,
                                            // which shows entries 6 to 9.
                                            if (itemIndex == focus - 1 && ++pageOffset > size - focus) {
                                                pageOffset = size - focus;
                                            }
                                            itemIndex = ++itemIndex > focus - 1 ? focus - 1 : itemIndex;
                                            break;
                                        }
                                        break dispatch;
                                    }
                                    if (Engine.isPressed(49152, false)) {
                                        Vector bag;
                                        if (player.bags[0] != null && (bag = player.bags[0]).size() > 0) {
                                            chosenItem = (Item) bag.elementAt(pageOffset + itemIndex);
                                            openItemActions(chosenItem);
                                            break;
                                        }
                                        break dispatch;
                                    }
                                    if (Engine.isPressed(65536, false) && !confirmPending) {
                                        closeItemActions();
                                        break;
                                    }
                                    break dispatch;
                                }
                                // From here on confirmIndex is non-zero. confirmPending is forced
                                // true every tick, so the back and tab keys checked at the top of
                                // this state stay ignored while the action list is open.
                                confirmPending = true;
                                if (Engine.isPressed(1024, false) && !detailOpen) {
                                    if (actionIndex == 0 && actionScroll > 0) {
                                        actionScroll--;
                                    }
                                    actionIndex--;
                                    actionIndex = actionIndex < 0 ? 0 : actionIndex;
                                    break;
                                }
                                if (Engine.isPressed(2048, false) && !detailOpen) {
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
                                if (Engine.isPressed(49152, false) && !detailOpen) {
                                    Engine.clearKeys();
                                    int selected = actionIndex + actionScroll;
                                    // Actions are matched by their text, so these literals must
                                    // equal the strings held in actionNames character for
                                    // character.
                                    if (actionNames[selected].equals("\u4f7f\u7528")) {
                                        // Item id 6 is refused here with a message and is neither
                                        // used nor consumed.
                                        if (chosenItem != null && chosenItem.id == 6) {
                                            showMessage("\u4eba\u7269\u672a\u6b7b\u4ea1\uff0c\u4e0d\u53ef\u4f7f\u7528", false,
                                                    false, (byte) 1);
                                            break;
                                        }
                                        // The item is used on the hero before it is consumed from
                                        // the bag. The cursor is then clamped to the bag size
                                        // after consumption, so it cannot point past an entry that
                                        // is gone.
                                        Item.use(chosenItem, player);
                                        Item.consume(player, chosenItem);
                                        clampItemCursor(player.bags[0].size());
                                        closeItemActions();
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
                                        closeItemActions();
                                        confirmPending = false;
                                    }
                                }
                                break dispatch;
                            }
                        case 3:
                            {
                                if (Engine.isPressed(1024, false)) {
                                    onCursorMove();
                                    itemIndex = itemIndex > 0 ? --itemIndex : 0;
                                    break;
                                }
                                if (Engine.isPressed(2048, false)) {
                                    onCursorMove();
                                    // The skill cursor is clamped between 0 and skills.length - 1
                                    // and does not wrap.
                                    itemIndex = itemIndex < player.skills.length - 1 ? ++itemIndex : player.skills.length - 1;
                                }
                                break dispatch;
                            }
                        case 4:
                            {
                                if (confirmIndex == 0) {
                                    if (Engine.isPressed(1024, false)) {
                                        onCursorMove();
                                        if (player.bags[1] != null && player.bags[1].size() > 0) {
                                            if (itemIndex == 0 && pageOffset > 0) {
                                                pageOffset--;
                                            }
                                            itemIndex = --itemIndex < 0 ? 0 : itemIndex;
                                            break dispatch;
                                        }
                                        break;
                                    }
                                    if (Engine.isPressed(2048, false)) {
                                        onCursorMove();
                                        int size;
                                        if (player.bags[1] != null && (size = player.bags[1].size()) > 0) {
                                            if (itemIndex == focus - 1 && ++pageOffset > size - focus) {
                                                pageOffset = size - focus;
                                            }
                                            itemIndex = ++itemIndex > focus - 1 ? focus - 1 : itemIndex;
                                            break dispatch;
                                        }
                                        break;
                                    }
                                    if (Engine.isPressed(49152, false)) {
                                        Vector bag;
                                        if (player.bags[1] != null && (bag = player.bags[1]).size() > 0) {
                                            chosenItem = (Item) bag.elementAt(pageOffset + itemIndex);
                                            openItemActions(chosenItem);
                                            break dispatch;
                                        }
                                        break;
                                    }
                                    if (Engine.isPressed(65536, false) && !confirmPending) {
                                        closeItemActions();
                                        break dispatch;
                                    }
                                    break;
                                }
                                confirmPending = true;
                                if (Engine.isPressed(1024, false)) {
                                    if (actionIndex == 0 && actionScroll > 0) {
                                        actionScroll--;
                                    }
                                    actionIndex--;
                                    actionIndex = actionIndex < 0 ? 0 : actionIndex;
                                    break dispatch;
                                }
                                if (Engine.isPressed(2048, false)) {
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
                                if (Engine.isPressed(49152, false)) {
                                    int selected = actionIndex + actionScroll;
                                    if (actionNames[selected].equals("\u88c5\u5907")) {
                                        // The item is refused when its id already equals
                                        // equippedId; -1 in equippedId never counts as a match.
                                        if (chosenItem != null && chosenItem.id == player.equippedId && player.equippedId != -1) {
                                            showMessage("\u5df2\u88c5\u5907\uff0c\u4e0d\u53ef\u91cd\u590d", false, false,
                                                    (byte) 1);
                                            break dispatch;
                                        }
                                        // equippedId must be set before refreshEquipment so the
                                        // refresh sees the new item.
                                        player.equippedId = (short) chosenItem.id;
                                        player.refreshEquipment(font);
                                        closeItemActions();
                                        confirmPending = false;
                                        break dispatch;
                                    }
                                    if (actionNames[selected].equals("\u53d6\u6d88")) {
                                        closeItemActions();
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
                    if (Engine.isPressed(4096, false) && busy) {
                        // frameTable column 2 is taken on 4096, 3 on 8192, 0 on 1024 and 1 on
                        // 2048. The marker position is copied from buttonPositions before
                        // frameIndex changes. Every value in frameTable must stay within 0 to 7,
                        // the eight rows of buttonPositions.
                        frameWidth = buttonPositions[frameTable[frameIndex][2]][0];
                        frameHeight = buttonPositions[frameTable[frameIndex][2]][1];
                        frameIndex = (byte) frameTable[frameIndex][2];
                        break;
                    }
                    if (Engine.isPressed(8192, false) && busy) {
                        frameWidth = buttonPositions[frameTable[frameIndex][3]][0];
                        frameHeight = buttonPositions[frameTable[frameIndex][3]][1];
                        frameIndex = (byte) frameTable[frameIndex][3];
                        break;
                    }
                    if (Engine.isPressed(1024, false) && busy) {
                        frameWidth = buttonPositions[frameTable[frameIndex][0]][0];
                        frameHeight = buttonPositions[frameTable[frameIndex][0]][1];
                        frameIndex = (byte) frameTable[frameIndex][0];
                        break;
                    }
                    if (Engine.isPressed(2048, false) && busy) {
                        frameWidth = buttonPositions[frameTable[frameIndex][1]][0];
                        frameHeight = buttonPositions[frameTable[frameIndex][1]][1];
                        frameIndex = (byte) frameTable[frameIndex][1];
                        break;
                    }
                    if (Engine.isPressed(65536, false)) {
                        if (busy) {
                            busy = false;
                            if (busy) {
                                busy = false;
                            }
                            // 222, 188 is buttonPositions[0], so leaving the map puts the marker
                            // back on node 0.
                            frameWidth = 222;
                            frameHeight = 188;
                            frameIndex = 0;
                            ImageAssets.bigMap = null;
                            ImageAssets.yuandiImg = null;
                            ImageAssets.stageName = null;
                            ImageAssets.choosePoint = null;
                            ImageAssets.roleInfoButton = null;
                            // The animation is released before its reference is dropped. The
                            // images are only freed when busy was set on entry.
                            MapData.release(ImageAssets.starAnim);
                            ImageAssets.starAnim = null;
                            System.gc();
                            restoreState();
                            System.gc();
                        }
                        state = 15;
                        break;
                    }
                    if (Engine.isPressed(49152, false)) {
                        // frameIndex is the node index passed to travel.
                        WorldMap.travel(player, frameIndex);
                    }
                    return;
                }
            case 5:
                {
                    // shop: the last list holds the hero's own items for selling
                    updateTimers();
                    // mode -1 is browsing. Any other mode is the trade dialog, and mode 2 only
                    // waits to be dismissed.
                    if (mode == -1) {
                        if (Engine.isPressed(49152, false)) {
                            if (itemLists[tabIndex] != null && itemLists[tabIndex].size() > 0) {
                                // The last list is the sell list: its entries are the hero's own
                                // items, priced from the template. Other lists are bought at
                                // Hero.priceOf, through a fresh Item made from the template.
                                if (tabIndex >= itemLists.length - 1) {
                                    selectedItem = (Item) itemLists[tabIndex].elementAt(itemIndex + pageOffset);
                                    openTradeDialog((byte) 1, ItemRegistry.getTemplate(selectedItem.id).price);
                                    break;
                                }
                                Item listed = (Item) itemLists[tabIndex].elementAt(itemIndex + pageOffset);
                                Item template = ItemRegistry.getTemplate(listed.id);
                                selectedItem = new Item(template.id);
                                if (player.getGold() < Hero.priceOf(selectedItem.id)) {
                                    showMessage("\u91d1\u5e01\u4e0d\u8db3", false, false, (byte) 1);
                                    break;
                                }
                                openTradeDialog((byte) 0, Hero.priceOf(selectedItem.id));
                            }
                        } else {
                            if (Engine.isPressed(65536, false)) {
                                // Leaving the shop drops the lists and shop images before
                                // restoring the state. An interrupted event is then resumed.
                                itemLists = null;
                                ImageAssets.releaseShopImages();
                                ItemRegistry.release();
                                restoreState();
                                if (current != null) {
                                    Engine.setBusy(true);
                                    setEvent(current);
                                    resumeEvent();
                                }
                                if (busy) {
                                    busy = false;
                                }
                                System.gc();
                                break;
                            }
                            if (Engine.isPressed(4096, false)) {
                                onCursorMove();
                                // The cursor and paging reset only when the tab actually changes,
                                // not when already at the first tab. focus becomes 0, which keeps
                                // the down key inert until it is set again.
                                if (tabIndex != 0) {
                                    itemIndex = 0;
                                    pageOffset = 0;
                                    focus = 0;
                                }
                                tabIndex = --tabIndex < 0 ? (byte) 0 : tabIndex;
                                break;
                            }
                            if (Engine.isPressed(8192, false)) {
                                onCursorMove();
                                // The same reset applies at the other end; the tab stays clamped
                                // to the last list.
                                if (tabIndex != itemLists.length - 1) {
                                    itemIndex = 0;
                                    pageOffset = 0;
                                    focus = 0;
                                }
                                tabIndex = (byte) (++tabIndex > itemLists.length - 1 ? itemLists.length - 1 : (int) tabIndex);
                                break;
                            }
                            if (Engine.isPressed(1024, false)) {
                                onCursorMove();
                                if (itemLists[tabIndex] != null && itemLists[tabIndex].size() > 0) {
                                    if (itemIndex == 0) {
                                        pageOffset = --pageOffset < 0 ? 0 : pageOffset;
                                    }
                                    itemIndex = --itemIndex < 0 ? 0 : itemIndex;
                                    break;
                                }
                            } else if (Engine.isPressed(2048, false)) {
                                onCursorMove();
                                int size;
                                if (itemLists[tabIndex] != null && (size = itemLists[tabIndex].size()) > 0) {
                                    // A down key press does nothing while focus is 0.
                                    if (focus > 0 && size > 0) {
                                        if (itemIndex == focus - 1 && ++pageOffset > size - focus) {
                                            pageOffset = size - focus;
                                        }
                                        itemIndex = ++itemIndex > focus - 1 ? focus - 1 : itemIndex;
                                    }
                                    break;
                                }
                            }
                        }
                    } else {
                        if (mode != -1) {
                            if (mode == 2) {
                                // 114688 is 65536 | 49152, so any of those keys closes the dialog.
                                if (Engine.isPressed(114688, false)) {
                                    closeTradeDialog();
                                }
                                break;
                            }
                            if (Engine.isPressed(1024, false)) {
                                // Quantity goes up on 1024 and down on 2048, within 1 to max. When
                                // buying, max is what the gold covers, capped at 99; when selling,
                                // it is the stack count, capped at 99. Example: 350 gold at price
                                // 40 gives max 8, and quantity 5 gives an amount of 200.
                                int max;
                                if (tabIndex < itemLists.length - 1) {
                                    if ((max = player.getGold() / Hero.priceOf(selectedItem.id)) > 99) {
                                        max = 99;
                                    }
                                } else if ((max = selectedItem.count) > 99) {
                                    max = 99;
                                }
                                quantity++;
                                quantity = (byte) (quantity > max ? max : (int) quantity);
                                amount = quantity * (tabIndex < itemLists.length - 1 ? Hero.priceOf(selectedItem.id) : ItemRegistry.getTemplate(selectedItem.id).price);
                                break;
                            }
                            if (Engine.isPressed(2048, false)) {
                                quantity--;
                                quantity = quantity <= 0 ? (byte) 1 : quantity;
                                amount = quantity * (tabIndex < itemLists.length - 1 ? Hero.priceOf(selectedItem.id) : ItemRegistry.getTemplate(selectedItem.id).price);
                                break;
                            }
                            if (Engine.isPressed(49152, false)) {
                                if (tabIndex < itemLists.length - 1) {
                                    // Categories marked separate get one Item per unit. Other
                                    // categories get a single Item carrying the whole count.
                                    if (ItemRegistry.categories[ItemRegistry.getTemplate(selectedItem.id).category].separate) {
                                        byte total = quantity;
                                        for (byte n = 0; n < total; n++) {
                                            Item bought = new Item(selectedItem.id);
                                            player.addItem(bought);
                                        }
                                    } else {
                                        selectedItem.setCount(quantity);
                                        player.addItem(selectedItem);
                                    }
                                    // The sell list is rebuilt from the hero after each trade so
                                    // that the last tab matches the bag.
                                    itemLists[itemLists.length - 1] = player.getSellableItems();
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
                                    itemLists[itemLists.length - 1] = player.getSellableItems();
                                    player.addGold(amount);
                                    // The cursor is clamped against the rebuilt sell list, which
                                    // may be shorter.
                                    clampItemCursor(itemLists[itemLists.length - 1].size());
                                }
                                closeTradeDialog();
                                break;
                            }
                            if (Engine.isPressed(65536, false)) {
                                closeTradeDialog();
                            }
                        }
                    }
                    return;
                }
            case 6:
            case 41:
                updateSaveMenu();
                return;
            case 7:
            case 42:
                updateHelp();
                return;
            case 15:
                {
                    // main menu; a choice is taken only once its icon animation has finished
                    if (Engine.isPressed(1024, false) && !busy && animTimer >= MapData.getFrameCount(ImageAssets.menuAnim, animIndex) - 1) {
                        animIndex = animIndex > 0 ? --animIndex : (byte) 5;
                        animTimer = 0;
                        break;
                    }
                    if (Engine.isPressed(2048, false) && !busy && animTimer >= MapData.getFrameCount(ImageAssets.menuAnim, animIndex) - 1) {
                        animIndex = animIndex < 5 ? ++animIndex : (byte) 0;
                        animTimer = 0;
                        break;
                    }
                    // With busy set, back only clears busy. Otherwise the menu cursor resets and
                    // the previous state returns.
                    if (Engine.isPressed(65536, false)) {
                        if (busy) {
                            busy = false;
                            break;
                        }
                        animIndex = 0;
                        animTimer = 0;
                        restoreState();
                        break;
                    }
                    if (Engine.isPressed(49152, false) && !busy && animTimer >= MapData.getFrameCount(ImageAssets.menuAnim, animIndex) - 1) {
                        // busy is set before a sub-screen opens. The role and map screens free
                        // their images on back only while it is set.
                        busy = true;
                        // Adding 3 maps the six entries 0 to 5 onto cases 3 to 8.
                        switch (animIndex + 3) {
                            case 3:
                                {
                                    rememberState(state);
                                    ImageAssets.infoBackImg = DrawUtil.loadImage(ImageAssets.infoBackImg, "/must/infoBackImg.png");
                                    ImageAssets.nameBoxImg = DrawUtil.loadImage(ImageAssets.nameBoxImg, "/must/nameBoxImg.png");
                                    ImageAssets.infoChooseImg = DrawUtil.loadImage(ImageAssets.infoChooseImg, "/must/infoChooseImg.png");
                                    ImageAssets.infoNameImg = DrawUtil.loadImage(ImageAssets.infoNameImg, "/must/infoNameImg.png");
                                    ImageAssets.roleInfoButton = DrawUtil.loadImage(ImageAssets.roleInfoButton, "/must/roleInfoButton.png");
                                    ImageAssets.choosePoint = DrawUtil.loadImage(ImageAssets.choosePoint, "/must/choosePoint.png");
                                    ImageAssets.roleInfoNum = DrawUtil.loadImage(ImageAssets.roleInfoNum, "/must/roleInfoNum.png");
                                    ImageAssets.numBF = DrawUtil.loadImage(ImageAssets.numBF, "/must/numBF.png");
                                    ImageAssets.weaponImg = DrawUtil.loadImage(ImageAssets.weaponImg, "/must/weaponImg.png");
                                    ImageAssets.weaponTraceImg = DrawUtil.loadImage(ImageAssets.weaponTraceImg, "/must/weaponTraceImg.png");
                                    ImageAssets.arrowsImg = DrawUtil.loadImage(ImageAssets.arrowsImg, "/must/arrowsImg.png");
                                    ImageAssets.clothesImg = DrawUtil.loadImage(ImageAssets.clothesImg, "/must/clothesImg.png");
                                    ImageAssets.collectImg = DrawUtil.loadImage(ImageAssets.collectImg, "/item/collectImg.png");
                                    ImageAssets.itemInsideImg = DrawUtil.loadImage(ImageAssets.itemInsideImg, "/item/itemInsideImg.png");
                                    tabIndex = 0;
                                    itemIndex = 0;
                                    pageOffset = 0;
                                    actionType = 0;
                                    String[] tabNames = {"\u72b6\u6001", "\u88c5\u5907", "\u9053\u5177", "\u6280\u80fd",
                                            "\u6536\u85cf"};
                                    refreshRoleInfo(true);
                                    state = 3;
                                    break dispatch;
                                }
                            case 4:
                                rememberState(state);
                                ImageAssets.bigMap = DrawUtil.loadImage(ImageAssets.bigMap, "/must/bigMap.png");
                                ImageAssets.yuandiImg = DrawUtil.loadImage(ImageAssets.yuandiImg, "/must/yuandi.png");
                                ImageAssets.stageName = DrawUtil.loadImage(ImageAssets.stageName, "/must/stageName.png");
                                ImageAssets.choosePoint = DrawUtil.loadImage(ImageAssets.choosePoint, "/must/choosePoint.png");
                                ImageAssets.roleInfoButton = DrawUtil.loadImage(ImageAssets.roleInfoButton, "/must/roleInfoButton.png");
                                // The star animation is loaded only when none is held, so it is
                                // reused until the map screen releases it.
                                if (ImageAssets.starAnim == null) {
                                    ImageAssets.starAnim = new MapData("/must/star.ani");
                                }
                                state = 4;
                                break dispatch;
                            case 5:
                                openSettings(true);
                                break dispatch;
                            case 6:
                                openSaveMenu();
                                break dispatch;
                            case 7:
                                openHelp();
                                break dispatch;
                            case 8:
                                Engine.clearKeys();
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
                    animFrame += 4;
                    animFrame = animFrame >= 0 ? (byte) 0 : animFrame;
                    if (animFrame >= 0) {
                        if (Engine.isPressed(1024, true)) {
                            animCounter--;
                            // The option cursor wraps at both ends.
                            animCounter = (byte) (animCounter < 0 ? dialogOptions.length - 1 : (int) animCounter);
                            break;
                        }
                        if (Engine.isPressed(2048, true)) {
                            animCounter++;
                            animCounter = animCounter > dialogOptions.length - 1 ? (byte) 0 : animCounter;
                            break;
                        }
                        if (Engine.isPressed(114688, true)) {
                            restoreState();
                            setEvent(current);
                            resumeEvent();
                            // The branch is picked from buffer before buffer is dropped. State and
                            // event are restored first, so the new dialog starts from the resumed
                            // event.
                            Vector branch = selectBranch(buffer, counts[animCounter]);
                            dialogRows = null;
                            buffer = null;
                            startDialog(branch, layoutMode, false, false);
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
                                if (Engine.isPressed(114688, true)) {
                                    finishTutorialStep();
                                    break dispatch;
                                }
                                break;
                            case 1:
                                if (Engine.isPressed(2, true)) {
                                    finishTutorialStep();
                                    break dispatch;
                                }
                                break;
                            case 2:
                                if (Engine.isPressed(1028, true)) {
                                    finishTutorialStep();
                                    break dispatch;
                                }
                                break;
                            case 3:
                                if (Engine.isPressed(8, true)) {
                                    finishTutorialStep();
                                    break dispatch;
                                }
                                break;
                            case 4:
                                if (Engine.isPressed(4112, true)) {
                                    finishTutorialStep();
                                    break dispatch;
                                }
                                break;
                            case 5:
                                if (Engine.isPressed(16416, true)) {
                                    finishTutorialStep();
                                    break dispatch;
                                }
                                break;
                            case 6:
                                if (Engine.isPressed(8256, true)) {
                                    finishTutorialStep();
                                    break dispatch;
                                }
                                break;
                            case 8:
                                if (Engine.isPressed(2304, true)) {
                                    finishTutorialStep();
                                    break dispatch;
                                }
                                break;
                            case 9:
                                if (Engine.isPressed(512, true)) {
                                    finishTutorialStep();
                                    break dispatch;
                                }
                                break;
                            case 10:
                                if (Engine.isPressed(262144, true)) {
                                    finishTutorialStep();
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
                    if (Engine.isPressed(98304, true)) {
                        restoreState();
                        setEvent(current);
                        resumeEvent();
                    }
                    return;
                }
            case 30:
                {
                    // play the animation once, then resume the event
                    if (animIndex2 < MapData.getFrameCount(animation, animFrames) - 1) {
                        animIndex2++;
                        break;
                    }
                    animIndex2 = 0;
                    MapData.release(animation);
                    animation = null;
                    if (current != null) {
                        restoreState();
                        setEvent(current);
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
                        if (Engine.isPressed(65536, true) || tipScroll <= Engine.fontHeight + (Engine.fontHeight >> 1) - length * Engine.fontHeight) {
                            Engine.setBusy(false);
                            Engine.state = 1;
                        }
                    }
                    return;
                }
            case 36:
                {
                    if (Engine.isPressed(1024, false)) {
                        onCursorMove();
                        selectedIndex--;
                        selectedIndex = (byte) (selectedIndex < 0 ? ((Object[]) null).length - 1 : (int) selectedIndex);
                        break;
                    }
                    if (Engine.isPressed(2048, false)) {
                        onCursorMove();
                        selectedIndex++;
                        selectedIndex = selectedIndex > ((Object[]) null).length - 1 ? (byte) 0 : selectedIndex;
                        break;
                    }
                    if (Engine.isPressed(32768, false)) {
                        switch (selectedIndex) {
                            case 0:
                                // Entries 0 and 1 can be bought once each, guarded by their flags.
                                // Entries 2 and 3 can be bought again.
                                if (!player.firstPurchased) {
                                    requestPurchase(selectedIndex, 2);
                                    break;
                                }
                                showMessage("\u65e0\u9700\u91cd\u590d\u8d2d\u4e70\u3002", false, false, (byte) 1);
                                break;
                            case 1:
                                if (!player.secondPurchased) {
                                    requestPurchase(selectedIndex, 2);
                                    break;
                                }
                                showMessage("\u65e0\u9700\u91cd\u590d\u8d2d\u4e70\u3002", false, false, (byte) 1);
                                break;
                            case 2:
                                {
                                    requestPurchase(selectedIndex, 2);
                                    break;
                                }
                            case 3:
                                {
                                    requestPurchase(selectedIndex, 2);
                                    break dispatch;
                                }
                            default:
                                break dispatch;
                        }
                    } else if (Engine.isPressed(65536, false)) {
                        title2 = null;
                        descriptions = null;
                        hints = null;
                        if (!busy && state != 36) {
                            busy = true;
                        }
                        ImageAssets.infoBackImg = null;
                        ImageAssets.infoNameImg = null;
                        ImageAssets.choosePoint = null;
                        ImageAssets.roleInfoButton = null;
                        ImageAssets.arrowsImg = null;
                        System.gc();
                        restoreState();
                    }
                    return;
                }
            case 37:
                updatePaymentResult();
                return;
            case 48:
                {
                    // free look over the map while the keys are held
                    if (Engine.isPressed(1, true)) {
                        offsetX = 0;
                        offsetY = 0;
                        restoreState();
                        break;
                    }
                    if (Engine.isHeld(1024, true)) {
                        if (offsetY < 0) {
                            offsetY += 8;
                            break;
                        }
                    } else if (Engine.isHeld(2048, true)) {
                        // The offsets run from 0 down to where the quarter-scale map edge reaches
                        // 160 (or 120 for width). Example: mapHeight 1024 gives 256, so offsetY
                        // stops at -96.
                        if (offsetY + (MapRenderer.mapHeight >> 2) > 160) {
                            offsetY -= 8;
                            break;
                        }
                    } else if (Engine.isHeld(4096, true)) {
                        if (offsetX < 0) {
                            offsetX += 8;
                            break;
                        }
                    } else if (Engine.isHeld(8192, true) && offsetX + (MapRenderer.mapWidth >> 2) > 120) {
                        offsetX -= 8;
                    }
                    return;
                }
            default:
                {
                    Hero hero = player;
                    if (SavePoint.animation != null) {
                        updateTimers();
                        // The save point animates at half the tick rate. Example: tick 13 with 4
                        // frames gives 13 / 2 % 4 = 2.
                        SavePoint.frame = (short) (Engine.tick / 2 % MapData.getFrameCount(SavePoint.animation, 0));
                        (SavePoint.frameRect = MapData.getFrame(SavePoint.animation, 0, SavePoint.frame, false, false))
                                .setPosition(SavePoint.x + SavePoint.frameRect.left, SavePoint.y + SavePoint.frameRect.top);
                        if (!active) {
                            // The save point only reacts in state 47, while the hero is not frozen
                            // and not in action state 15, 16, 18 or 19. Otherwise touched is
                            // cleared.
                            if (state == 47 && hero.actionState != 19 && hero.actionState != 15 && hero.actionState != 18 && hero.actionState != 16
                                    && DrawUtil.intersects(SavePoint.frameRect, hero.getBounds()) && !hero.frozen) {
                                SavePoint.touched = true;
                                if (Engine.isPressed(32, false)) {
                                    // The hero's tile is stored as the save position before the
                                    // confirmation is shown.
                                    hero.savedX = hero.tileX;
                                    hero.savedY = hero.tileY;
                                    showMessage("\u662f\u5426\u5b58\u50a8\u6e38\u620f\uff1f", true, true, (byte) 0);
                                }
                            } else {
                                SavePoint.touched = false;
                            }
                        }
                    }
                    if (!active) {
                        if (!player.isDead()) {
                            // Pending choices take priority over the hero's own script. Neither
                            // starts while state is 20 or a dialog is open.
                            if (state != 20 && !dialogOpen) {
                                if (choices != null && choices.size() > 0) {
                                    startDialog(choices, (byte) 0, true, false);
                                } else if (player.scriptSource != null && player.scriptSource.size() > 0) {
                                    // The hero's script is parsed only when none is held. It is
                                    // then handed to currentList and cleared on the hero, so it
                                    // starts once instead of every tick.
                                    if (player.script == null) {
                                        player.setScript(parseScript(player.scriptSource));
                                    }
                                    if (player.script != null && player.script.size() > layoutMode) {
                                        currentList = player.script;
                                        player.script = null;
                                        startDialog(currentList, layoutMode, false, true);
                                    }
                                }
                            }
                            // the first trigger or scene object the hero touches starts its script
                            scan: {
                                int count = entries.size();
                                for (int index = 0; index < count; index++) {
                                    Trigger trigger;
                                    if ((trigger = (Trigger) entries.elementAt(index)).enabled && !dialogOpen && !Battle.running) {
                                        Vector script;
                                        if (trigger.script == null) {
                                            script = parseScript(trigger.scriptSource);
                                        } else {
                                            script = trigger.script;
                                        }
                                        // A trigger with mapId 3 matches on whatever map the hero
                                        // is on; any other mapId must equal player.mapId. A script
                                        // needs more than layoutMode entries to be started.
                                        if ((trigger.mapId == 3 || trigger.mapId == player.mapId) && DrawUtil.intersects(player.hitBox, trigger.area) && script != null
                                                && script.size() > layoutMode) {
                                            trigger.script = script;
                                            currentList = trigger.script;
                                            trigger.script = null;
                                            if (isScriptReady(currentList)) {
                                                // The trigger is disabled before its dialog starts,
                                                // so it fires once. When isScriptReady refuses, the
                                                // trigger stays enabled and is tried again next
                                                // tick. Either way break scan ends the whole search,
                                                // so at most one trigger or object is handled per
                                                // tick. On that tick the scene object animation and
                                                // movement below are skipped too.
                                                trigger.enabled = false;
                                                startDialog(currentList, layoutMode, false, false);
                                            }
                                            break scan;
                                        }
                                    }
                                }
                                if (effects != null && effects.size() > 0) {
                                    int objectCount = effects.size();
                                    for (int i = 0; i < objectCount; i++) {
                                        SceneObject object;
                                        if ((object = (SceneObject) effects.elementAt(i)).active) {
                                            if (object.active) {
                                                // An object advances one animation frame every
                                                // fourth tick. After the last frame of the row given
                                                // by its type, it wraps to frame 0.
                                                if (Engine.tick % 4 == 0) {
                                                    if (object.frame < MapData.getFrameCount(object.animation, object.type) - 1) {
                                                        object.frame++;
                                                    } else {
                                                        object.frame = 0;
                                                    }
                                                }
                                                switch (object.type) {
                                                    case 0:
                                                        {
                                                            // A type 0 object moves moveSpeed units per tick
                                                            // toward target, downward when reversed. When it
                                                            // passes target it is clamped onto target and
                                                            // onArrive is called.
                                                            byte speed = RoleBase.moveSpeed;
                                                            if (object.moving) {
                                                                if (object.isReversed()) {
                                                                    object.position -= speed;
                                                                    if (object.position < object.target) {
                                                                        object.position = object.target;
                                                                        if (object.position == object.target) {
                                                                            object.onArrive();
                                                                        }
                                                                    }
                                                                    break;
                                                                }
                                                                object.position += speed;
                                                                if (object.position > object.target) {
                                                                    object.position = object.target;
                                                                    if (object.position == object.target) {
                                                                        object.onArrive();
                                                                    }
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                            }
                                            if (!dialogOpen && !Battle.running) {
                                                if (DrawUtil.intersects(player.hitBox, object.getBounds())) {
                                                    Vector script;
                                                    if (object.script == null) {
                                                        script = parseScript(object.scriptSource);
                                                    } else {
                                                        script = object.script;
                                                    }
                                                    if (script != null && script.size() > layoutMode) {
                                                        object.setScript(script);
                                                        currentList = object.script;
                                                        object.script = null;
                                                        // Even when the script is not started here,
                                                        // currentList keeps it and the break out of scan
                                                        // skips the reset below. Pressing key 32 in the
                                                        // state 47 block further down can then start it on a
                                                        // later tick. The touch itself only starts the
                                                        // dialog when the hero's actionState is neither 0
                                                        // nor 1.
                                                        if (isScriptReady(currentList) && player.actionState != 0 && player.actionState != 1) {
                                                            startDialog(currentList, layoutMode, false, false);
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
                                    if (!dialogOpen && !Battle.running) {
                                        currentList = null;
                                    }
                                }
                            }
                            // This whole block is skipped on a tick where 32768 is pressed while
                            // active5 is set and the hero is in none of action states 15, 16, 18
                            // or 19. Each key below is also ignored in those four action states.
                            if (state == 47 && (!Engine.isPressed(32768, false) || !active5 || player.actionState == 18 || player.actionState == 15
                                    || player.actionState == 16 || player.actionState == 19)) {
                                if (Engine.isPressed(65536, false) && active5 && player.actionState != 18 && player.actionState != 15 && player.actionState != 16
                                        && player.actionState != 19) {
                                    openPauseMenu();
                                } else if (Engine.isPressed(32, false) && player.actionState != 18 && player.actionState != 15 && player.actionState != 16
                                        && player.actionState != 19) {
                                    if (currentList != null) {
                                        startDialog(currentList, layoutMode, false, false);
                                    }
                                } else if (Engine.isPressed(1, false) && player.actionState != 18 && player.actionState != 15 && player.actionState != 16
                                        && player.actionState != 19) {
                                    rememberState(state);
                                    // Free look starts from the current view: the offsets are the
                                    // view position at a quarter scale and negated, and the state
                                    // is remembered so that key 1 in state 48 can go back to it.
                                    offsetX = -(MapRenderer.viewX >> 2);
                                    offsetY = -(MapRenderer.viewY >> 2);
                                    state = 48;
                                }
                            }
                            board.update(player);
                            player.update(font);
                            updateEnemies();
                            updateEffects();
                            updateItems();
                            updateCamera(player);
                            updateMessages();
                            Core.update(player);
                            updateSprites();
                            updateHud();
                            // The map goes first and the camera follows the hero's move in the
                            // same tick. player.dirty is cleared last, so every updater above sees
                            // it.
                            player.dirty = false;
                        } else {
                            Engine.state = 1;
                        }
                    }
                    // This second switch runs even while active is set or the hero is dead. States
                    // 13, 20 and 26 have their own updaters here.
                    switch (state) {
                        case 13:
                            updateEncounter();
                            return;
                        case 20:
                            Scene.update();
                            return;
                        case 26:
                            updateGameOver();
                            return;
                        case 37:
                            updatePaymentResult();
                            break;
                        default:
                            break;
                    }
                    break;
                }
        }
    }
}
