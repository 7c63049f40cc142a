package xj.fm.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import xj.fm.event.Event;
import xj.fm.event.SpawnEvent;
import xj.fm.item.Item;
import xj.fm.item.ItemCategory;
import xj.fm.item.ItemRegistry;
import app.game.enemy.Hero;
import app.game.enemy.Monster;
import app.game.enemy.RoleBase;
import app.game.enemy.RoleSprite;
import xj.fm.screen.GameCanvas;
import app.save.BitmapFont;
import app.save.DrawUtil;
import app.save.ImageAssets;

public final class GameScreen implements Screen {
    public static Hero player;
    public static boolean busy2;
    private static boolean paused;
    private static boolean active4;
    public static byte state;
    /**
     * Holds SpawnEvent objects; findItem and findAnyRecord cast its elements to that type.
     */
    public static Vector entries = new Vector();
    /**
     * Sprites reached by role ids 1 to 5 in findUnit; findAnyRecord also searches their groups.
     */
    public static Vector effects = new Vector();
    public static Vector items = new Vector();
    private static Vector auxList = new Vector();
    /**
     * Roles with ids of 6 and up, looked up by findUnit.
     */
    public static Vector items2 = new Vector();
    public static Vector messages = new Vector();
    // Completed event ids, each stored as "@id&".
    public static String message = "";
    public static boolean dirty2;
    public static boolean ready;
    public static Monster[] effects2;
    public static Vector pending = new Vector();
    public static Vector availableGems;
    public static Vector choices;
    public Event current;
    private Vector activeList;
    private Vector currentList;
    /**
     * Index in currentList of the next group nextEventGroup will return.
     */
    private short moveOffset;
    private String[] strings;
    private Vector[] itemLists;
    private RoleBase detailScreen;
    private short offset;
    private byte topLine;
    private byte visibleLines;
    private String[] strings4;
    private Image icon;
    private static byte tabIndex;
    private static short focus;
    private short animFrame2;
    public static boolean active;
    public static short marginX;
    public static short marginY;
    public static short gridCols;
    private boolean hovered;
    public boolean flagHover2;

    private static void drawTextLines(Graphics graphics, String[] lines, int x, int y, int width, int height, boolean wrap) {
        graphics.setColor(0);
        int count = lines.length;

        for (int line = 0; line < count; ++line) {
            // Anchor 20 is TOP|LEFT, and each line sits one font height below the one before.
            DrawUtil.drawText(graphics, lines[line], x, y + line * BitmapFont.getFontHeight(), 20, true);
        }
    }

    private static void drawListBox(Graphics graphics, String[] options, int selected, int x, int y) {

        int count = options.length;
        short boxHeight;
        // The box is 50 pixels wide, and its height is one font line per option plus 10 for the
        // borders and padding.
        boxHeight = (short) (GameCanvas.fontHeight * count + 10);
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
                graphics.fillRect(x + 4, y + 5 + row * GameCanvas.fontHeight, 42, GameCanvas.fontHeight);
            }

            graphics.setColor(16777215);
            // The shift binds after the subtraction, so text 30 pixels wide is centered 10 pixels
            // in from x.
            DrawUtil.drawOutlinedText(graphics, options[row], x + (50 - GameCanvas.font.stringWidth(options[row]) >> 1), y + 5 + row * GameCanvas.fontHeight, 15794061, 0, 0, GameCanvas.font);
        }

    }


    /**
     * Shows at most 5 rows from startIndex, and focus is left at that row count. startIndex plus
     * the shown rows must not pass the list size, or elementAt throws.
     */
    private void drawItemList(Graphics graphics, Vector list, int selectedIndex, int baseX, int startIndex, int x, int startY, int width, int height, int rowHeight) {
        if (list != null && list.size() > 0) {
            x = x + 15;
            int size = list.size();
            if (5 > size) {
                focus = (short) size;
            } else {
                focus = 5;
            }

            short iconWidth = (short) ItemCategory.loadIcon(0).getWidth();
            short iconHeight = (short) ItemCategory.loadIcon(0).getHeight();

            short visible = focus;
            for (int row = 0; row < visible; row++) {
                int itemIconX = x - 1;
                int itemIconY = startY + rowHeight * row;
                int itemNameX = x - 2 + iconWidth / 14 + 2;
                int itemNameY = startY + 4 + (iconHeight - GameCanvas.fontHeight >> 1) + rowHeight * row;
                int itemCountY = startY + 3 + (iconHeight - GameCanvas.fontHeight >> 1) + rowHeight * row;

                Item entry = (Item) list.elementAt(row + startIndex);
                // The hundreds digit of itemId picks the icon kind. For example, id 105 is kind 1
                // and draws animation frame 5. Other kinds draw no icon.
                switch (entry.itemId / 100) {
                    case 0: {
                        // The icon image is a strip of 14 frames side by side, and the item's
                        // quality chooses the frame.
                        DrawUtil.drawStripFrame(graphics, ItemCategory.loadIcon(entry.itemId / 100), itemIconX, itemIconY, iconWidth / 14, iconHeight, ItemRegistry.findItem(entry.itemId).quality);
                        break;
                    }
                    case 1: {
                        DrawUtil.drawAnimation(graphics, ItemCategory.loadAnimation(entry.itemId / 100), itemIconX, itemIconY, entry.itemId - 100, animFrame2, false);
                        advanceAnimation(2, ItemCategory.loadAnimation(entry.itemId / 100), (short) (entry.itemId - 100));
                        break;
                    }
                    default:
                        break;
                }

                Item info = ItemRegistry.findItem(entry.itemId);
                graphics.setColor(info.attack, info.defense, info.magic);

                // In state 5 the last tab shows each item's level and the other tabs show
                // Hero.findRoleAni for the item. Every other state shows the stack count.
                if (state == 5) {
                    if (tabIndex == itemLists.length - 1) {
                        BitmapFont.drawText(graphics, info.title, itemNameX, itemNameY, 0);
                        String text = "" + info.level;
                        // Right-aligns the number, allowing 12 pixels per character. For example,
                        // with width 100 a two-digit value starts at x + 53.
                        BitmapFont.drawText(graphics, text, x + 2 - 20 + width - 5 - text.length() * 12, itemCountY, 0);
                    } else {
                        BitmapFont.drawText(graphics, info.title, itemNameX, itemNameY, 0);
                        String text = "" + Hero.findRoleAni(info.itemId);
                        BitmapFont.drawText(graphics, text, x + 2 - 20 + width - 5 - text.length() * 12, itemCountY, 0);
                    }

                    if (row == selectedIndex) {
                        int cursorX = x - 10;
                        int cursorY = 20 + startY + iconHeight * row;
                        DrawUtil.drawAnimation(graphics, ImageAssets.cursorAnim, cursorX, cursorY + (iconHeight - ImageAssets.cursorImage.getHeight() >> 1), 0, animFrame2, false);
                        advanceAnimation(2, ImageAssets.cursorAnim, (short) 0);
                    }
                } else {
                    BitmapFont.drawText(graphics, info.title, itemNameX, itemNameY, 0);
                    String text = "" + entry.count;
                    BitmapFont.drawText(graphics, text, x + 2 - 20 + width - 10 - text.length() * 12, itemCountY, 0);
                    if (row == selectedIndex) {
                        int cursorX = x - 10;
                        int cursorY = 20 + startY + iconHeight * row;
                        DrawUtil.drawAnimation(graphics, ImageAssets.cursorAnim, cursorX, cursorY + (iconHeight - ImageAssets.cursorImage.getHeight() >> 1), 0, animFrame2, false);
                        advanceAnimation(2, ImageAssets.cursorAnim, (short) 0);
                    }
                }
            }

        } else {
            graphics.setColor(0);
            // Anchor 17 is HCENTER|TOP, so the message is centered on the box.
            graphics.drawString("\u65e0\u7269\u54c1", x + (width >> 1), startY + (height >> 1) - (GameCanvas.fontHeight >> 1), 17);
        }
    }

    /**
     * Draws only in state 13. The panel always holds two text lines: 26 pixels of border plus two
     * font heights.
     */
    private void paintPanel(Graphics graphics) {
        if (state != 13) {
            return;
        }

        if (hovered) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        short panelHeight = (short) (26 + (GameCanvas.fontHeight << 1));
        {
            int frameWidth;
            int frameHeight;
            if (offset == 0) {
                frameWidth = GameCanvas.screenWidth;
                frameHeight = panelHeight;
            } else {
                // Division comes first, so the scale steps in twentieths of the screen. For
                // example, width 240 with offset -10 gives 12 * 10 = 120.
                frameWidth = GameCanvas.screenWidth / 20 * (20 + offset);
                frameHeight = panelHeight / 20 * (20 + offset);
            }

            drawFrame(graphics, ImageAssets.frameCorner, ImageAssets.frameEdge, ImageAssets.frameFill, GameCanvas.screenWidth - frameWidth >> 1, GameCanvas.screenHeight - panelHeight, frameWidth, frameHeight);

        }

        if (icon != null) {
            short iconX;

            // The speaker with role id 0 is drawn on the left, everyone else on the right.
            if (detailScreen != null && detailScreen.roleId == 0) {
                // offset also slides the portrait in from its own side, matching the frame's
                // growth.
                iconX = offset;
            } else {
                iconX = (short) (GameCanvas.screenWidth - icon.getWidth() - offset);
            }

            graphics.drawImage(icon, iconX, GameCanvas.screenHeight - panelHeight - icon.getHeight(), 0);
        }

        // Text appears only once offset is back at 0. The clip keeps it inside the two-line area,
        // and strings4 must hold at least topLine + visibleLines entries.
        if (offset == 0 && strings4 != null) {
            int marginLeft = 12;

            int marginTop = 13;

            graphics.setColor(16504020);
            graphics.setClip(marginLeft, GameCanvas.screenHeight - panelHeight + marginTop, GameCanvas.screenWidth - (marginLeft << 1), GameCanvas.fontHeight << 1);

            for (int line = 0; line < visibleLines; ++line) {
                DrawUtil.drawText(graphics, strings4[line + topLine], marginLeft, GameCanvas.screenHeight - panelHeight + marginTop + line * GameCanvas.fontHeight, 0, false);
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
            int size = messages.size();
            new StringBuffer().append("bossEventVec.size() ========= ").append(size).toString();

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
     * Sprite groups in effects are searched before spawn links in entries, so an id found in both
     * returns the sprite's record.
     */
    private static Vector findAnyRecord(int id) {
        Vector record;
        if (effects != null && effects.size() > 0) {
            int size = effects.size();

            for (int index = 0; index < size; ++index) {
                RoleBase entry = (RoleSprite) effects.elementAt(index);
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
     * Matches on the spawn's index field, not its position in entries.
     */
    public static SpawnEvent findItem(int id) {
        int size = entries.size();

        for (int index = 0; index < size; ++index) {
            SpawnEvent spawn = (SpawnEvent) entries.elementAt(index);
            if (spawn.index == id) {
                return spawn;
            }
        }

        return null;
    }

    /**
     * Id 0 is always the player. Ids below 6 are looked up in effects and all higher ids in
     * items2; null when nothing matches.
     */
    public static RoleBase findUnit(int id) {
        if (id == 0) {
            return player;
        } else {
            RoleBase entry;
            int size;
            if (id < 6) {
                if (effects != null && effects.size() > 0) {
                    size = effects.size();

                    for (int index = 0; index < size; ++index) {
                        entry = (RoleBase) effects.elementAt(index);
                        if (entry.roleId == id) {
                            return entry;
                        }
                    }
                }

                return null;
            } else if (items2 != null && items2.size() > 0) {
                short count = (short) items2.size();

                for (short index = 0; index < count; ++index) {
                    entry = (RoleBase) items2.elementAt(index);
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
        return message.indexOf(marker) != -1;
    }

    /**
     * Adding an id a second time is ignored, so the list never grows for repeats.
     */
    private static void markDone(int id) {
        String marker = "@" + id + "&";
        if (message.indexOf(marker) != -1) {
            return;
        }
        message = message + marker;
    }

    /**
     * Does nothing for a null or empty list. Otherwise every monster in effects2 and pending is
     * set to state 0, the player to state 1, and input is suppressed until advanceSequence runs
     * past the last group.
     */
    public final void startSequence(Vector events, byte startValue, boolean flag1, boolean flag2) {
        if (events != null && events.size() > 0) {
            paused = flag2;
            active4 = flag1;
            int count;
            if (effects2 != null && effects2.length > 0) {
                count = effects2.length;

                for (int index = 0; index < count; ++index) {
                    effects2[index].setState((byte) 0);
                }
            }

            if (pending != null && pending.size() > 0) {
                count = pending.size();

                for (int index = 0; index < count; ++index) {
                    Monster monster;
                    (monster = (Monster) pending.elementAt(index)).setState((byte) 0);
                }
            }

            player.setState((byte) 1);
            player.guarding = false;
            busy2 = true;
            GameCanvas.setSuppressInput(true);
            currentList = events;
            // startValue is the index of the first group to run, so a sequence can resume partway
            // through the list.
            moveOffset = (short) startValue;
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
            result = true;
        } else {
            boolean allDone;
            if ((group = activeList) == null) {
                allDone = false;
            } else {
                result = true;
                int size = group.size();

                for (int index = 0; index < size; ++index) {
                    Event event;
                    if ((event = (Event) group.elementAt(index)).consumed) {
                        result = false;
                    }
                }

                allDone = result;
            }

            if (allDone) {
                if (currentList != null && moveOffset < currentList.size()) {
                    activeList = null;
                    activeList = nextEventGroup();
                    dispatchEvents(activeList);
                    return true;
                }

                // A sequence started with either flag set is emptied on completion, so the
                // caller's own Vector is left with no groups and cannot be replayed.
                if ((paused || active4) && currentList != null) {
                    boolean previous = paused;
                    paused = false;
                    previous = active4;
                    active4 = false;
                    currentList.removeAllElements();
                }

                currentList = null;
                currentList = null;
                activeList = null;
                busy2 = false;
                GameCanvas.setSuppressInput(false);
                // Input is released and the state popped only once the last group finishes; every
                // path that ends a sequence must keep busy2, input suppression and popState
                // together.
                popState();
                return true;
            }

            result = false;
        }

        return result;
    }

    /**
     * Returns the group at moveOffset and moves the cursor past it, or null once the list is used
     * up. The cursor only moves forward.
     */
    private Vector nextEventGroup() {
        if (currentList == null) {
            return null;
        } else {
            int size = currentList.size();
            Vector result = null;
            if (moveOffset < size) {
                short index = moveOffset;
                result = (Vector) currentList.elementAt(index);
                ++moveOffset;
            }

            return result;
        }
    }

}
