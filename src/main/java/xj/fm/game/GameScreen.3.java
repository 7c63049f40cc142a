package xj.fm.game;

import java.util.Vector;
import javax.microedition.lcdui.Image;

import app.game.enemy.RoleBase;
import app.save.DrawUtil;

// 游戏主屏幕，管理游戏状态栈与商店界面
public final class GameScreen implements Screen {

  public static app.game.enemy.Hero player;
  public static RoleBase currentWorld;

  public static byte state;

  private static Vector pendingItems = new Vector();
  public static Vector entries = new Vector();
  public static Vector items = new Vector();
  public static Vector messages = new Vector();

  public static String message = "";
  public static boolean dirty;
  public static boolean dirty2;
  public static boolean ready;

  public static Vector availableGems;

  public xj.fm.event.Event current;
  private String[] hintLines = { "", "", "", "" };
  private byte[] hintCounts = { 0, 0, 0, 0 };
  private String title;
  private String[] labels;
  private short boxWidth;
  private short boxHeight;
  private byte mode;
  private byte quantity;
  private int amount;
  private Vector[] itemLists;
  private xj.fm.item.Item selectedItem;
  private RoleBase detailScreen;
  private String[] lines;
  private Image icon;
  private short fadeB = 0;
  private short bottomY;
  private static boolean busy;
  private static byte tabIndex;
  private static int itemIndex;
  private static int pageOffset;
  private static short focus;
  public static boolean paused;
  public static boolean locked;
  public static short offsetX;
  public static short offsetY;
  public short[] values;

  /**
   * Shifts the four-slot hint history: slot 0 is dropped, each line moves down one, and the new
   * line goes into slot 3 with its count reset to 0.
   */
  public final void addMessage(String s) {
    hintLines[0] = hintLines[1];
    hintLines[1] = hintLines[2];
    hintLines[2] = hintLines[3];
    hintLines[3] = s;
    hintCounts[0] = hintCounts[1];
    hintCounts[1] = hintCounts[2];
    hintCounts[2] = hintCounts[3];
    hintCounts[3] = 0;
  }

  /**
   * Stores the id as a decimal string and adds it only if it is not already present. Does nothing
   * when items is null.
   */
  private static final void addSelectedId(int id) {
    if (items == null) return;
    int sz = items.size();
    for (int i = 0; i < sz; i++) {
      String v = (String) items.elementAt(i);
      if (v.equals(new StringBuffer().append("").append(id).toString())) {
        return;
      }
    }
    items.addElement(new StringBuffer().append("").append(id).toString());
  }

  /**
   * Removes only the first entry matching the id's decimal string. Does nothing when items is
   * null.
   */
  private static final void removeSelectedId(int id) {
    if (items == null) return;
    int sz = items.size();
    for (int i = 0; i < sz; i++) {
      String v = (String) items.elementAt(i);
      if (v.equals(new StringBuffer().append("").append(id).toString())) {
        items.removeElementAt(i);
        return;
      }
    }
  }

  /**
   * Saves the state as a decimal string so popState can read it back with Byte.parseByte; for
   * example, -1 is stored as "-1".
   */
  public static final void pushState(byte b1) {
    pendingItems.addElement(new StringBuffer().append("").append(b1).toString());
  }

  // 恢复上一个状态；栈为空时回到默认状态
  public static final void popState() {
    int sz;
    // With an empty stack, fall back to clearStack rather than reading past the end.
    if ((sz = pendingItems.size()) <= 0) {
      clearStack();
      return;
    } else {
      String s = (String) pendingItems.elementAt(pendingItems.size() - 1);
      pendingItems.removeElementAt(pendingItems.size() - 1);
      state = Byte.parseByte(s);
      return;
    }
  }

  /**
   * Drops every saved state and resets to state 47.
   */
  private static final void clearStack() {
    pendingItems.removeAllElements();
    state = 47;
  }

  // 初始化交互模式
  private void setupMode(byte newMode, int price) {
    mode = newMode;
    if (newMode == 2) {
      title = "\u91D1\u5E01\u4E0D\u8DB3\uFF0C\u65E0\u6CD5\u8D2D\u4E70";
      boxWidth = (short) (xj.fm.screen.MainCanvas.screenWidth - 40);
      boxHeight = (short) (xj.fm.screen.MainCanvas.fontHeight << 1);
      return;
    }
    if (newMode == 0)
      labels = new String[] { "\u8D2D\u4E70", "\u82B1\u8D39" };
    else
      labels = new String[] { "\u51FA\u552E", "\u603B\u4EF7" };
    boxWidth = 145;
    // Four font lines, two coin heights and 20 pixels of padding; with fontHeight 16 and a
    // 12-pixel coin, that is 64 + 24 + 20 = 108.
    boxHeight = (short) ((xj.fm.screen.MainCanvas.fontHeight << 2) + (app.save.ImageAssets.coinImage.getHeight() << 1) + 20);
    quantity = 1;
    amount = quantity * price;
  }

  private void clearMode() {
    if (mode == 2) title = null;
    else labels = null;
    // -1 marks that no mode is active.
    mode = (byte) -1;
  }

  private void enter(boolean enterBrief) {
    // Saves the caller's state so that leave's popState returns to it.
    pushState(state);
    state = (byte) 16;
    xj.fm.screen.MainCanvas.repaintScreen();
    if (current != null)
      xj.fm.screen.MainCanvas.setSuppressInput(false);
    itemLists = new Vector[2];
    itemLists[0] = new Vector();
    itemLists[1] = new Vector();
    int cats = xj.fm.item.ItemRegistry.categories.length;
    int j = 0;
    for (int i = 0; i < cats; i++) {
      int cnt = xj.fm.item.ItemRegistry.categories[i].items.length;
      for (int k = 0; k < cnt; k++)
        if (xj.fm.item.ItemRegistry.categories[i].items[k].equipped)
          itemLists[0].addElement(xj.fm.item.ItemRegistry.categories[i].items[k]);
    }
    itemLists[1] = player.getUsableSkills();
    app.save.ImageAssets.optionNameImg =
      DrawUtil.loadImage(app.save.ImageAssets.optionNameImg, "/ui/shopoptionname.png");
    app.save.ImageAssets.moneyBaseImg =
      DrawUtil.loadImage(app.save.ImageAssets.moneyBaseImg, "/ui/shopmoneybase.png");
    app.save.ImageAssets.infoBackImg =
      DrawUtil.loadImage(app.save.ImageAssets.infoBackImg, "/must/infoBackImg.png");
    app.save.ImageAssets.nameBoxImg =
      DrawUtil.loadImage(app.save.ImageAssets.nameBoxImg, "/must/nameBoxImg.png");
    app.save.ImageAssets.infoChooseImg =
      DrawUtil.loadImage(app.save.ImageAssets.infoChooseImg, "/must/infoChooseImg.png");
    app.save.ImageAssets.buyAndSellImg =
      DrawUtil.loadImage(app.save.ImageAssets.buyAndSellImg, "/must/buyAndSellImg.png");
    app.save.ImageAssets.roleInfoButtonImg =
      DrawUtil.loadImage(app.save.ImageAssets.roleInfoButtonImg, "/must/roleInfoButton.png");
    app.save.ImageAssets.choosePointImg =
      DrawUtil.loadImage(app.save.ImageAssets.choosePointImg, "/must/choosePoint.png");
    app.save.ImageAssets.arrowsImg =
      DrawUtil.loadImage(app.save.ImageAssets.arrowsImg, "/must/arrowsImg.png");
    xj.fm.item.ItemRegistry.loadItemIntros();
    tabIndex = 0;
    itemIndex = 0;
    pageOffset = 0;
    focus = 0;
    mode = (byte) -1;
    selectedItem = null;
    startScroll(true);
    // State 5 is set only after the lists, images and indices are ready.
    state = (byte) 5;
  }

  private void leave() {
    detailScreen = null;
    lines = null;
    icon = null;
    // Detail references are cleared before the caller's state is restored.
    popState();
    xj.fm.screen.MainCanvas.updateInput();
    xj.fm.screen.MainCanvas.clearInput();
    clearCurrent(current);
    advanceSequence();
  }

}
