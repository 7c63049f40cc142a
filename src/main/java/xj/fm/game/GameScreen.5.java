package xj.fm.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.config.GameConfig;
import xj.fm.effect.Effect;
import app.game.enemy.Enemy;
import app.game.enemy.Hero;
import app.game.enemy.Monster;
import xj.fm.engine.GameCanvas;
import xj.fm.event.Event;
import xj.fm.item.Item;
import xj.fm.item.ItemRegistry;
import app.model.MapRenderer;
import app.save.DrawUtil;
import app.save.ImageAssets;
import app.save.MapData;
import app.save.MusicPlayer;
import xj.fm.sprite.SpriteFrame;

// 游戏主界面：菜单与提示状态、按键滚动、加载显示，以及怪物、敌人和拾取物的每帧更新
public final class GameScreen implements Screen {

    public static GameScreen instance;
    public static Hero player;
    private static boolean readyFlag;
    /**
     * Screen state code. The codes set here are 12 loading, 13 story scroll, 15 pause menu, 41
     * sound menu, 42 help and 43 about. Each menu saves the previous code with pushState and
     * restores it with popState on exit.
     */
    public static byte state;
    private static byte pendingAction;
    public static Vector messages = new Vector<>();
    public static Vector dropList = new Vector<>();
    public static Vector items2 = new Vector<>();
    public static Vector taskList = new Vector<>();
    public static String statusText = "";
    public static boolean activeFlag;
    public static boolean visibleFlag;
    public static boolean pendingFlag;
    public static Monster[] effects2;
    public static Vector pending = new Vector<>();
    public static Vector availableGems;
    public static Vector tempList;
    public Event current;
    private static GameConfig gameConfig;
    private int frame;
    private long lastTimeMillis;
    private short offset;
    private byte modeA;
    private byte lineCount;
    private String[] lines;
    private static boolean busy;
    private static int itemIndex;
    private static int pageOffset;
    private static short focus;
    private static String[] menuLabels;
    private static short labelCount;
    private static short labelOffset;
    private static String[] hintLabels;
    private String[] actionNames;
    private int actionIndex;
    private int actionScroll;
    public static short cameraX;
    public static short cameraY;
    private static int loadProgress;
    private static int loadTarget;
    public static String[] buttonLabels;
    private static String[] loadLines;
    private static byte loadFrame;
    private byte confirmIndex;
    public static boolean globalFlag;
    private String[] dialogLines;
    public static short markerX;
    public static short markerY;
    public static short markerZ;
    private boolean dimScreen;
    private boolean swipeEnabled;
    public boolean holdFlag;
    public static boolean sharedFlag;
    public boolean drawFlag;
    public short[] shortTable;
    private short dimHeight;
    private short swipeEnd;
    public static Vector extraList = new Vector<>();
    public static int counter;
    public static int limit;

    /** 关闭对话并继续执行当前事件 */
    private void reset() {
        dialogLines = null;
        popState();
        pendingAction = -1;
        if (this.current != null) {
            // Ending the dialog resumes the current event: startEvent runs first, then
            // advanceSequence.
            this.startEvent(this.current);
            this.advanceSequence();
            return;
        }
    }

    /** 剧情等待 */
    private void updateTimer() {
        // Counts whole elapsed seconds, and integer division truncates. With frame 2, a 1999 ms
        // wait still counts as 1, so the event resumes only from 2000 ms.
        if (((System.currentTimeMillis() - this.lastTimeMillis) / 1000L) >= this.frame) {
            popState();
            this.frame = 0;
            this.lastTimeMillis = 0L;
            this.startEvent(this.current);
            this.advanceSequence();
        }
    }

    /** 显示游戏帮助 */
    public static void showHelp() {
        pushState(state);
        String helpTxt = DrawUtil.readText(("/help"));
        String str2if = DrawUtil.extractSection(helpTxt, ("@help"), ("|"));
        menuLabels = DrawUtil.wrapText(str2if, GameCanvas.font, cameraX - 24, false);
        // The visible line count comes from the panel height. With cameraY 185 and fontHeight 16,
        // that is (185 - 39) / 16 = 9 lines.
        labelCount = (short) ((cameraY - 24 - 15) / GameCanvas.fontHeight);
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
        String str2if = DrawUtil.extractSection(aboutTxt, ("@about"), ("\r\n"));
        menuLabels = DrawUtil.wrapText(str2if, GameCanvas.font, cameraX - 24, false);
        labelCount = (short) ((cameraY - 24 - 15) / GameCanvas.fontHeight);
        if (menuLabels.length < labelCount) {
            labelCount = (short) menuLabels.length;
        }
        labelOffset = 0;
        state = 43;
    }

    /** 显示音乐菜单 */
    public static void showSoundMenu() {
        pushState(state);
        hintLabels = new String[3];
        hintLabels[0] = "音乐设置";
        hintLabels[1] = "背景音乐";
        hintLabels[2] = "按左右调节音量";
        state = 41;
    }

    /** 更新音量按键逻辑 */
    public static void handleVolumeKeys() {
        if (GameCanvas.isKeyHeld(4096, true)) {
            // Decrements first, then clamps, keeping volume in 0..5. Reaching 0 also disables and
            // stops the music.
            MusicPlayer.volume = (byte) (--MusicPlayer.volume < 0 ? 0 : MusicPlayer.volume);
            MusicPlayer.getInstance().applyVolume();
            if (MusicPlayer.volume <= 0) {
                MusicPlayer.enabled = false;
                MusicPlayer.getInstance().stop();
                return;
            }

        } else if (GameCanvas.isKeyHeld(8192, true)) {
            // Increments and caps at 5. Raising the volume from 0 turns music back on before the
            // new level is applied.
            MusicPlayer.volume = (byte) (++MusicPlayer.volume > 5 ? 5 : MusicPlayer.volume);
            if (!MusicPlayer.enabled && MusicPlayer.volume > 0) {
                MusicPlayer.enabled = true;
                if (TitleMenu.menuActive) {
                    MusicPlayer.getInstance().playTrack((byte) 0, true);
                } else {
                    showMainMenu();
                }
            }
            MusicPlayer.getInstance().applyVolume();
        } else if (GameCanvas.isKeyHeld(65536, true)) {
            // Leaving clears the hint text and busy, then restores the state saved by
            // showSoundMenu.
            hintLabels = null;
            if (busy) {
                busy = false;
            }
            popState();
        }
    }

    /** 菜单滚动的按键处理 */
    public static void handleScrollKeys() {
        if (GameCanvas.isKeyHeld(1024, false)) {
            labelOffset = (short) (--labelOffset < 0 ? 0 : labelOffset);
        } else if (GameCanvas.isKeyHeld(2048, false)) {
            if (menuLabels.length > labelCount) {
                // The highest offset is length minus visible lines. With 20 lines and 9 visible,
                // the offset stays in 0..11.
                labelOffset = (short) (++labelOffset > menuLabels.length - labelCount ? menuLabels.length - labelCount
                        : labelOffset);
            }
        } else if (GameCanvas.isKeyHeld(65536, false)) {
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
        // If every item fits in focus rows, paging resets and itemIndex is pulled back to the last
        // item. An empty list (total 0) leaves itemIndex at -1.
        if (total <= focus) {
            pageOffset = 0;
            itemIndex = (itemIndex >= total) ? (total - 1) : itemIndex;
        } else {
            // Otherwise the page start is capped at total - focus. With 10 items and 4 rows, it is
            // at most 6.
            pageOffset = (pageOffset >= total - focus) ? (total - focus) : pageOffset;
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
            if (GameCanvas.isKeyHeld(114688, true) && this.current != null) {
                leave();
            }
            return;
        }
        // Each press shows one more line until the last page. With 10 lines and 4 shown, modeA
        // runs 0..6, and the next press leaves.
        if (GameCanvas.isKeyHeld(114688, true) && this.current != null) {
            if (this.modeA < this.lines.length - this.lineCount) {
                this.modeA++;
            } else {
                leave();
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

            this.startEvent(this.current);
            this.advanceSequence();
            return;
        }
        if (!this.swipeEnabled && this.dimHeight == 0) {
            // Setting -1 stops the closing branch from firing again, and the mask is hidden before
            // the event resumes.
            this.dimHeight = (short) (this.dimHeight - 1);

            this.dimScreen = false;

            this.startEvent(this.current);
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
    private static void updateMonsters(Hero hero) {
        if (effects2 == null || effects2.length <= 0) {
            return;
        }
        // Every element must be non-null. Kinds 0–2 also need a non-null missiles array, whose
        // length is read as a byte.
        final int count = effects2.length;
        for (int i = 0; i < count; i++) {
            final Monster mm = effects2[i];
            final GameConfig h = gameConfig;
            final Hero hr = hero;

            if (!mm.active) {
                continue;
            }

            switch (mm.kind) {
                case 0:
                case 1:
                case 2: {
                    final byte n = (byte) mm.missiles.length;
                    for (byte j = 0; j < n; j++) {
                        // setSpeed is called again for every missile.
                        mm.missiles[j].update(hr, mm.setSpeed(hr.attr10), (byte) 0, mm, h);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /** 暂停菜单：保存当前状态并设置菜单尺寸 */
    private static void initMenuStrings() {
        pushState(state);
        String[] labels = { "返回游戏", "重选关卡", "音乐", "帮助", "退出游戏" };
        // This fixed panel size is what the help and about screens later use for wrap width and
        // line count.
        cameraX = 151;
        cameraY = 185;
        state = 15;
    }

    /** 刷新怪物 */
    private static void updateAll() {
        Hero hero = player;
        GameConfig config = gameConfig;
        if (effects2 != null && effects2.length > 0) {
            int n = effects2.length;
            for (int i = 0; i < n; i++) {
                effects2[i].updateAi(hero, config);
            }
        }
        // The size is read once, so monsters added to pending during this loop wait until the next
        // frame.
        if (pending != null && pending.size() > 0) {
            int count = pending.size();
            for (int i = 0; i < count; i++) {
                Monster effect = (Monster) pending.elementAt(i);
                effect.updateAi(hero, config);
            }
        }
    }

    /** 拾取动画更新检测 */
    private static void updateAnimations() {
        if (availableGems == null) {
            return;
        }
        int animCount = availableGems.size();
        for (int i = 0; i < animCount; i++) {
            SpriteFrame entry = (SpriteFrame) availableGems.elementAt(i);
            // flags cycles through 0 to the last cell of the current frame and then wraps to 0.
            if (entry.flags < MapData.cellCount(entry.image, entry.frame) - 1) {
                entry.flags++;
            } else {
                entry.flags = 0;
            }
            // Overlap with the player plays effect 3 at the intersection point and switches the
            // entry to frame 1.
            if (DrawUtil.overlaps(player.getBaseFrame(), entry.build(null))) {
                int[] intersect = DrawUtil.overlapPoint(player.getBaseFrame(), entry.build(null));
                Effect.add(new Effect((byte) 3, (short) intersect[0], (short) intersect[1], false));
                entry.frame = 1;
                switch (entry.kind) {
                    case 0:
                        int libNum = entry.frames.length;
                        // Centres a row of pickups 30 px apart. With offsetX 100, width 40 and 3
                        // items, xpos = 100 + 20 - 45 = 75, giving 75, 105, 135.
                        int xpos = entry.offsetX + (entry.current.width >> 1) - (libNum * 30 / 2);
                        for (int j = 0; j < libNum; j++) {
                            addPickup(
                                    ItemRegistry.findItem(entry.frames[j]).slotIndex,
                                    entry.frames[j],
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
    private static void updateEffects() {
        int cnt;
        // The count is read once before updating.
        if ((cnt = items2.size()) <= 0) {
            return;
        }
        for (int i = 0; i < cnt; i++) {
            Enemy ent = (Enemy) items2.elementAt(i);
            ent.update(player, gameConfig);
        }
    }

    private static boolean readFlag(Vector v) {
        // Index 1 must hold a Boolean. A null or a different type fails at the cast or the
        // unboxing.
        return (Boolean) v.elementAt(1);
    }

    /**
     * 显示加载
     */
    public static void showLoading(int add, boolean flag) {
        // Only the first call resets progress and enters state 12. Later calls while loading just
        // add to the progress.
        if (state != 12) {
            if (ImageAssets.mainAnim == null) {
                ImageAssets.mainAnim = new MapData(("/main/zhujue.ani"));
            }
            loadTarget = 100;
            loadProgress = 0;
            if (loadFrame != 0) {
                loadFrame = (byte) 0;
            }
            state = 12;
            if (buttonLabels != null) {
                String text = buttonLabels[DrawUtil.randomIndex(buttonLabels.length)];
                loadLines = DrawUtil.wrapText(text, GameCanvas.font, GameCanvas.screenWidth - 10, false);
            }
            GameCanvas.repaintScreen();
        }
        loadProgress += add;
        if (flag) {
            // Blocks here, filling to 100 in steps of 5 and repainting after each step.
            while (loadProgress < loadTarget) {
                loadProgress += 5;
                loadProgress = loadProgress > loadTarget ? loadTarget : loadProgress;
                GameCanvas.repaintScreen();
            }
        } else {
            // Caps partial progress at the target of 100.
            loadProgress = loadProgress > loadTarget ? loadTarget : loadProgress;
            GameCanvas.repaintScreen();
        }
    }

    /** 展示加载状态 */
    public static void drawLoading(Graphics g) {
        DrawUtil.resetClip(g);
        DrawUtil.setTextStyle(g, 0);

        g.setColor(16777215);
        if (loadLines != null) {
            // Centres the text block vertically. With screenHeight 320, 3 lines and fontHeight 16,
            // drawing starts at 160 - 24 = 136.
            int by = GameCanvas.screenHeight / 2 - (loadLines.length * GameCanvas.fontHeight) / 2;
            int count = loadLines.length;
            for (int i = 0; i < count; i++) {
                g.drawString(loadLines[i], (GameCanvas.screenWidth - GameCanvas.font.stringWidth(loadLines[i])) / 2, by,
                        0);
                by += GameCanvas.fontHeight;
            }
        }
        // 进度条
        DrawUtil.drawAnimFrame(g, ImageAssets.mainAnim, loadProgress + ((GameCanvas.screenWidth - 100) >> 1),
                GameCanvas.screenHeight - 20,
                2,
                loadFrame, false);
        // Advances the progress-bar animation one cell per draw and wraps at the last cell.
        if (loadFrame < MapData.cellCount(ImageAssets.mainAnim, 0) - 1) {
            loadFrame = (byte) (loadFrame + 1);
        } else {
            loadFrame = (byte) 0;
        }
    }

}
