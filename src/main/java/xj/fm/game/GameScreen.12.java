package xj.fm.game;

import java.util.Vector;
import javax.microedition.lcdui.Image;

import xj.fm.core.MainCanvas;
import xj.fm.effect.Effect;
import xj.fm.event.DialogEvent;
import xj.fm.event.Event;
import xj.fm.event.MoveEvent;
import xj.fm.event.OptionEvent;
import xj.fm.event.PointEvent;
import xj.fm.event.SpawnEvent;
import xj.fm.event.TextEvent;
import xj.fm.item.Item;
import xj.fm.item.MapSprite;
import xj.fm.level.Level;
import app.model.MapRenderer;
import app.game.enemy.Enemy;
import app.game.enemy.Hero;
import app.game.enemy.Monster;
import app.game.enemy.RoleBase;
import app.game.enemy.RoleRecord;
import app.game.enemy.RoleSprite;
import app.save.DrawUtil;
import app.save.Engine;
import app.save.ImageAssets;
import app.save.MapData;
import app.save.MusicPlayer;
import app.save.SaveManager;

/**
 * This screen keeps most game state in static fields shared through instance. Script events drive
 * it by changing the state byte.
 */
public final class GameScreen implements Screen {
    public static GameScreen instance;

    private static MapRenderer board;

    public static Hero player;
    public static RoleBase currentWorld;

    private static boolean paused;

    private static boolean active4;

    public static byte state;
    private static byte pendingAction;
    private static Vector pendingItems = new Vector();

    public static Vector entries = new Vector();
    public static Vector effects = new Vector();
    public static Vector items = new Vector();
    public static Vector items2 = new Vector();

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

    private Vector activeList;
    private Vector currentList;

    private short moveOffset;
    private byte layoutMode = 3;

    public static boolean cursorReady;

    private String[] labels;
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
    private short fadeR = (short) 0;
    private short fadeG = (short) 0;
    private short fadeB = (short) 0;
    private short bottomY;
    private short scrollY;
    public static boolean active5;
    public static boolean active6;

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
    private short dialogWidth;
    private short dialogHeight;
    private short dimHeight;
    private short swipeEnd;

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
                // applyEvent and advanceSequence so the sequence steps on in the same pass.
                switch (event.type) {

                    case 0:
                    {
                        DialogEvent dialogEvent = (DialogEvent) event;

                        current = dialogEvent;

                        String message = dialogEvent.text;
                        int characterId = dialogEvent.profile;
                        boolean bool = dialogEvent.wait;

                        detailScreen = dialogEvent.font;

                        // The state in effect before this event is recorded before state is
                        // overwritten.
                        pushState(state);

                        RoleRecord character;
                        if ((character = RoleBase.findRole(characterId)) != null) {
                            String name = character.name;

                            // The speaker's name is joined to the text with a full-width colon.
                            message = name + "：" + message;
                        }

                        if (bool) {
                            RoleBase target;

                            (target = findUnit(characterId)).setFlipped(!target.isFlipped());
                        }

                        // Text is wrapped 24 pixels narrower than the screen; a 240-wide screen
                        // gives 216.
                        lines = DrawUtil.wrapText(message, MainCanvas.font, MainCanvas.screenWidth - 24, false);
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

                        modeA = 0;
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

                        boolean flag = textEvent.flag;

                        resetPhase(flag, true);

                        break;
                    }

                    case 3:
                    {
                        MoveEvent moveEvent = (MoveEvent) event;

                        current = moveEvent;

                        byte dir = moveEvent.kind;
                        short mapId = moveEvent.posX;
                        short nodeId = moveEvent.posY;
                        short slot = moveEvent.posZ;

                        // Overlays set by earlier events are cleared before the map changes.
                        autoPlay = false;
                        dimScreen = false;
                        swipeEnabled = false;

                        changeMap(mapId, dir, nodeId, slot);

                        applyEvent(moveEvent);
                        advanceSequence();

                        break;
                    }

                    case 4:
                    {
                        PointEvent pointEvent = (PointEvent) event;

                        current = pointEvent;

                        // The fields cross over: posX goes to marginY, posY to minPrice and level
                        // to marginX, all read by state 18.
                        marginY = pointEvent.posX;
                        minPrice = pointEvent.posY;
                        marginX = pointEvent.level;

                        pushState(state);

                        state = 18;

                        break;
                    }

                    case 5:
                    {
                        OptionEvent optionEvent = (OptionEvent) event;

                        current = optionEvent;

                        int eventId = optionEvent.index;

                        String message = optionEvent.title;

                        String[] choices = optionEvent.options;
                        int[] targets = optionEvent.values;

                        pushState(state);

                        dialogRows = DrawUtil.wrapText(message, MainCanvas.font, MainCanvas.screenWidth - 24, false);

                        dialogOptions = choices;
                        counts = targets;

                        animFrame = 0;
                        animStep = -20;

                        buffer = new Vector();

                        SpawnEvent spawnEvent;

                        if ((spawnEvent = findItem(eventId)) == null) {
                            // With no spawn event for the id, the options link to the unit's
                            // groups, so findUnit must find that unit.
                            buffer = findUnit(eventId).groups;
                        } else {
                            buffer = spawnEvent.links;
                        }

                        state = 21;

                        break;
                    }

                    case 6:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        MapRenderer.updateCamera();

                        applyEvent(textEvent);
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

                        dialogLines = DrawUtil.wrapText(message, MainCanvas.font, MainCanvas.screenWidth - 24, false);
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

                        captions = DrawUtil.wrapText(message, MainCanvas.font, MainCanvas.screenWidth - 24, false);

                        fadeR = (short) 0;
                        fadeG = (short) 0;
                        fadeB = (short) 0;

                        bottomY = 0;

                        state = 24;

                        break;
                    }

                    case 9:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int duration = textEvent.count;
                        // Case 10 stops the shake by clearing the renderer's shake fields.
                        int forceEnd = 9999999;

                        MapRenderer.shake(duration, forceEnd);

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 10:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        MapRenderer.isShaking = false;
                        MapRenderer.shakeOffset = 0;
                        MapRenderer.shakeCount = 0;

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 13:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        MapSprite.loadMapScript();

                        applyEvent(event);
                        advanceSequence();

                        // After the map script loads, both lists are dropped and the state is
                        // reset, ending the running sequence.
                        currentList = null;
                        activeList = null;

                        resetState();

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

                        applyEvent(event);
                        advanceSequence();

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 15:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int eventId = textEvent.count;

                        String tag = eventId + "";

                        if (isMarked(tag)) {
                            // The field message is edited here, not a local, since this case
                            // declares none. Only the "@id&" marker is cut: start finds the '@'
                            // and end finds the '&' right after the id. For example, "go@7&now"
                            // with id 7 becomes "gonow". The marker must be in message whenever
                            // the tag is marked.
                            int start = message.indexOf("@" + eventId + "&", 0);
                            int end = message.indexOf("&", start);

                            String before = message.substring(0, start);
                            String after = message.substring(end + 1, message.length());

                            message = before + after;
                        }

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 16:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        current = textEvent;

                        enter(true);

                        break;
                    }

                    case 17:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        Vector nextSequence;

                        int skillType = textEvent.count;
                        int level = textEvent.amount;
                        int successNode = textEvent.extra;
                        int failureNode = textEvent.extra2;

                        applyEvent(event);
                        advanceSequence();

                        // The player's skill check picks which node's sequence starts. The current
                        // sequence has already stepped on before the new one begins.
                        if (player.hasSkill(skillType, level)) {
                            nextSequence = findAnyRecord(successNode);
                        } else {
                            nextSequence = findAnyRecord(failureNode);
                        }

                        startSequence(nextSequence, layoutMode, false, false);

                        break;
                    }

                    case 18:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 19:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int unitId = textEvent.count;

                        currentWorld = findUnit(unitId);

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 20:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int targetId = textEvent.count;
                        byte action = (byte) textEvent.amount;
                        short toX = (short) textEvent.extra;

                        RoleBase target = findUnit(targetId);

                        // Without a unit, the event completes at once. Otherwise it stays current
                        // and is not advanced here.
                        if (target != null) {
                            current = textEvent;

                            // Action 1 moves left by toX and action 2 moves right; any other
                            // action gives 0. For example, offsetX 100 and toX 30 with action 1
                            // set the timer to 70. The short cast wraps values beyond 32767.
                            short deltaX = 0;

                            if (action == 1) {
                                deltaX = (short) (target.offsetX - toX);
                            } else if (action == 2) {
                                deltaX = (short) (target.offsetX + toX);
                            }

                            // Id 0 is the player and is cast to Hero; any other id must be a
                            // RoleSprite. Action 1 calls faceRight on a sprite but turnLeft on the
                            // hero.
                            if (targetId != 0) {
                                RoleSprite actor = (RoleSprite) target;

                                actor.active = true;

                                if (action == 1) {
                                    actor.faceRight();
                                } else if (action == 2) {
                                    actor.faceLeft();
                                }

                                actor.timer = deltaX;
                            } else {
                                Hero actor = (Hero) target;

                                actor.active = true;

                                if (action == 1) {
                                    actor.turnLeft();
                                } else if (action == 2) {
                                    actor.turnRight();
                                }

                                actor.timer = deltaX;
                            }
                        } else {
                            applyEvent(event);
                            advanceSequence();
                        }

                        break;
                    }

                    case 21:
                    {
                        TextEvent actionEvent = (TextEvent) event;

                        int targetId = actionEvent.count;
                        byte posX = (byte) actionEvent.amount;
                        short posY = (short) actionEvent.extra;
                        short direction = (short) actionEvent.extra2;

                        RoleBase actor = findUnit(targetId);

                        if (actor != null) {
                            // Kinds 0, 2 and 3 map to Hero, RoleSprite and Enemy; units of other
                            // kinds are left unchanged. The amount field is used as the direction
                            // and extra/extra2 as the offset.
                            if (actor.kind == 0) {
                                Hero hero = (Hero) actor;

                                hero.setOffset(posY, direction);
                                hero.setDirection(posX);
                            } else if (actor.kind == 2) {
                                RoleSprite sprite = (RoleSprite) actor;

                                sprite.setOffset(posY, direction);
                                sprite.setDirection(posX);
                            } else if (actor.kind == 3) {
                                Enemy enemy = (Enemy) actor;

                                enemy.setOffset(posY, direction);
                                enemy.setDirection(posX);
                            }
                        }

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 23:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        // The count is cast to byte, so values above 127 wrap; 200 becomes -56.
                        RoleBase.UNIT_W = (byte) textEvent.count;

                        applyEvent(event);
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

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 25:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int targetId = textEvent.count;
                        byte type = (byte) textEvent.amount;
                        short posY = (short) textEvent.extra;
                        short posX = (short) textEvent.extra2;

                        // The new sprite goes into effects; the existing unit with the same id
                        // must exist to be made visible.
                        RoleSprite actor = new RoleSprite((byte) 2, targetId, posY, posX);

                        if (type == 1) {
                            actor.setFacingRight();
                        } else if (type == 2) {
                            actor.setFacingLeft();
                        }

                        effects.addElement(actor);

                        RoleBase target = findUnit(targetId);

                        target.setVisible(true);

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 26:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        // The count is a unit id; 0 selects the player.
                        int facing = textEvent.count;
                        byte direction = (byte) textEvent.amount;

                        RoleBase actor = findUnit(facing);

                        if (actor != null) {
                            if (facing == 0) {
                                Hero hero = (Hero) actor;

                                if (direction == 1) {
                                    hero.turnLeft();
                                } else if (direction == 2) {
                                    hero.turnRight();
                                }
                            } else {
                                RoleSprite sprite = (RoleSprite) actor;

                                if (direction == 1) {
                                    sprite.faceRight();
                                } else if (direction == 2) {
                                    sprite.faceLeft();
                                }
                            }
                        }

                        applyEvent(event);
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
                        frame = duration;
                        lastTimeMillis = System.currentTimeMillis();

                        break;
                    }

                    case 28:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int skillId = textEvent.count;
                        int level = textEvent.amount;

                        Item item = new Item(skillId);
                        item.level = level;

                        player.addSkill(item);

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 29:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int skillId = textEvent.count;
                        int level = textEvent.amount;

                        player.removeSkill(skillId, level);

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 30:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int nodeId = textEvent.count;

                        // Negative node ids are ignored, but the event still advances.
                        if (nodeId >= 0) {
                            addSelectedId(nodeId);
                        }

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 31:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int nodeId = textEvent.count;

                        // Negative node ids are ignored, but the event still advances.
                        if (nodeId >= 0) {
                            removeSelectedId(nodeId);
                        }

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 34:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int battleId = textEvent.count;
                        byte targetId = (byte) textEvent.amount;
                        short posX = (short) textEvent.extra;
                        short posY = (short) textEvent.extra2;
                        short facing = (short) textEvent.extra3;

                        Enemy unit = null;

                        // A negative id creates no enemy, and assets are only refreshed when one
                        // is added.
                        if (battleId < 0) {
                            unit = null;
                        } else {
                            unit = new Enemy((byte) 3, battleId);

                            items2.addElement(unit);
                        }

                        if (unit != null) {
                            unit.setOffset(posX, posY);
                            unit.setLevel(facing);

                            if (targetId == 1) {
                                unit.setFacingRight();
                            } else if (targetId == 2) {
                                unit.setFacingLeft();
                            }

                            ImageAssets.refresh();
                        }

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 35:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int battleId = textEvent.count;

                        Enemy unit = findItem2(battleId);

                        if (unit != null) {
                            // Only units with attr1 above 0 are set fighting.
                            if (unit.attr1 > 0) {
                                unit.active6 = true;

                                Enemy.fightActive = true;

                                System.currentTimeMillis();
                            }
                        }

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 36:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int battleId = textEvent.count;
                        int successNode = textEvent.amount;
                        int failureNode = textEvent.extra;

                        applyEvent(event);
                        advanceSequence();

                        Vector nextSequence = null;

                        Enemy unit;

                        if ((unit = findItem2(battleId)) != null) {
                            // defeatedFlags is indexed by id minus 6, so unit ids must be 6 or
                            // more; for example, id 8 reads index 2. A zero flag picks
                            // successNode. When no unit is found, nothing is started, but this
                            // sequence has already stepped on.
                            if (Enemy.defeatedFlags[unit.id - 6] == 0) {
                                nextSequence = findAnyRecord(successNode);
                            } else {
                                nextSequence = findAnyRecord(failureNode);
                            }

                            startSequence(nextSequence, layoutMode, false, false);
                        }

                        break;
                    }

                    case 37:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        Level.unlockStage((short) textEvent.count, (short) textEvent.amount, (short) textEvent.extra);

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 38:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        Level.lockStage((short) textEvent.count, (short) textEvent.amount, (short) textEvent.extra);

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 41:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        current = textEvent;

                        boolean flag = textEvent.flag;

                        // True starts both dim and swipe, with swipeEnd twice the font height
                        // (font 16 gives 32). False only stops the swipe and leaves dimScreen as
                        // it was.
                        if (flag) {
                            dimScreen = flag;
                            swipeEnabled = true;

                            dimHeight = 0;
                            swipeEnd = (short) (MainCanvas.fontHeight << 1);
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

                        short frameCount = (short) textEvent.count;
                        short frameWidth = (short) textEvent.amount;
                        short frameHeight = (short) textEvent.extra;

                        if (current != null) {
                            pushState(state);
                        }

                        // The frame size and count are kept for state 30, and the frame index
                        // restarts at 0.
                        animation = new MapData(path);

                        animFrames = frameCount;
                        animIndex2 = 0;
                        dialogWidth = frameWidth;
                        dialogHeight = frameHeight;
                        state = 30;

                        break;
                    }

                    case 45:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        autoPlay = textEvent.flag;

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 47:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        current = textEvent;

                        gridCols = (short) textEvent.count;

                        pushState(state);
                        state = 19;

                        break;
                    }

                    case 48:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        current = textEvent;

                        enterWorld();
                        showMessage("游戏已保存", false, false, (byte) 1);

                        break;
                    }

                    case 49:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        String message = textEvent.text != null ? textEvent.text : "";
                        // Null text is treated as empty. The tip scroll starts one and a half font
                        // heights above the bottom; a 320-high screen with font 16 starts at 296.
                        tipLines = DrawUtil.wrapText(message, MainCanvas.font, MainCanvas.screenWidth - 20, false);

                        tipScroll = (short) (MainCanvas.screenHeight - MainCanvas.fontHeight - (MainCanvas.fontHeight >> 1));

                        state = 31;
                        paused = false;
                        active4 = false;

                        currentList.removeAllElements();

                        break;
                    }

                    case 50:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int itemId = textEvent.count;
                        int price = textEvent.amount;
                        int successNode = textEvent.extra;
                        int failureNode = textEvent.extra2;
                        String message = textEvent.text;

                        applyEvent(event);
                        advanceSequence();

                        // The event text goes into the last label slot before purchase runs.
                        Engine.labels[Engine.labels.length - 1] = message;

                        Vector nextSequence = null;

                        // The debug field holds the purchase result here. Once it is true, later
                        // purchase events skip the purchase and the branch. It also changes which
                        // ids case 14 marks.
                        if (!debug) {
                            debug = purchase((byte) 4, itemId);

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

                                startSequence(nextSequence, layoutMode, false, false);
                            }
                        }

                        break;
                    }

                    case 51:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        int battleId = textEvent.count;

                        Enemy unit = findItem2(battleId);

                        if (unit != null) {
                            unit.active6 = false;

                            Enemy.fightActive = false;

                            System.currentTimeMillis();
                        }

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 52:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        current = textEvent;

                        String path = textEvent.text;
                        String reason = textEvent.label;

                        pushState(state);

                        MainCanvas.setSuppressInput(false);

                        // The literal text "null" means no background. Otherwise the old image is
                        // handed to reloadImage with the new path.
                        if (!path.equals("null")) {
                            background = DrawUtil.reloadImage(background, path);
                        } else {
                            background = null;
                        }

                        backLabels = DrawUtil.wrapText(reason, MainCanvas.font, MainCanvas.screenWidth - 16, false);
                        // Scrolling starts one font height above the bottom edge.
                        scrollY = (short) (MainCanvas.screenHeight - MainCanvas.fontHeight);

                        // Same rule as case 7: repeated case 52 events keep the pendingAction from
                        // before the first one rather than 37.
                        if (pendingAction != 37) {
                            pendingAction = state;
                        }

                        state = 37;
                        // advanceSequence is not called here, so the sequence does not step on
                        // from this event in this pass.
                        applyEvent(event);

                        break;
                    }

                    case 101:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        Level.mode = (byte) textEvent.count;

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 102:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        current = textEvent;

                        active2 = true;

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
                        short posY = (short) textEvent.extra2;
                        short haltNode = (short) textEvent.extra3;

                        boolean bool = false;

                        if (facing == 1) {
                            bool = true;
                        } else if (facing == 2) {
                            bool = false;
                        }

                        short[] args = new short[0];

                        Monster unit = new Monster((byte) 1, battleId, haltNode, -1, args);

                        unit.setFlipped(bool);

                        unit.setOffset(posX, posY);

                        // pending is recreated if it was cleared to null.
                        if (pending == null) {
                            pending = new Vector();
                        }

                        pending.addElement(unit);

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 108:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        byte bossId = (byte) textEvent.count;

                        Hero actor = player;

                        // Out-of-range ids skip both the flag and the notice. An id in range but
                        // above 3 shows an empty message.
                        if (bossId >= 0 && bossId < actor.skillReady.length) {
                            actor.skillReady[bossId] = true;

                            String message = "";

                            switch (bossId) {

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

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 109:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        byte bossId = (byte) textEvent.count;

                        Hero actor = player;

                        if (bossId >= 0 && bossId < actor.skillReady.length) {
                            actor.skillReady[bossId] = false;
                        }

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 110:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        boolean ready = textEvent.flag;

                        // The pickup effect is added whether the flag is true or false.
                        player.transformed = ready;

                        Effect.add(new Effect((byte) 10, player.offsetX, (short) (player.currentFrame.top), "获得如意金箍棒"));

                        applyEvent(event);
                        advanceSequence();

                        break;
                    }

                    case 200:
                    {
                        TextEvent textEvent = (TextEvent) event;

                        current = textEvent;

                        active3 = true;

                        // A fresh two-slot coords array is made each time, and input suppression
                        // is lifted.
                        coords = new short[2];

                        MainCanvas.setSuppressInput(false);

                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }
}
