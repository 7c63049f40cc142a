package xj.fm.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import xj.fm.effect.Effect;
import xj.fm.engine.GameCanvas;
import xj.fm.event.SpawnEvent;
import xj.fm.item.Item;
import xj.fm.item.ItemCategory;
import xj.fm.item.ItemRegistry;
import xj.fm.item.MapSprite;
import xj.fm.level.Level;
import app.model.MapRenderer;
import app.game.enemy.Enemy;
import app.game.enemy.Hero;
import app.game.enemy.Monster;
import app.game.enemy.RoleBase;
import app.game.enemy.RoleRecord;
import app.game.enemy.RoleSprite;
import xj.fm.savepoint.SavePoint;
import xj.fm.sprite.SpriteFrame;
import xj.fm.transition.FadeTransition;
import app.save.BitmapFont;
import app.save.DrawUtil;
import app.save.ImageAssets;
import app.save.MapData;

public final class GameScreen implements Screen {
    public static GameScreen instance;
    /** 关卡地图 */
    private static MapRenderer map;
    public static Hero player;
    private static boolean busy;
    private static boolean loaded;
    /** 当前游戏状态  */
    public static byte state;
    private static byte changeMapId;
    private static Vector pendingItems = new Vector();
    public static Vector entries = new Vector();
    public static Vector effects = new Vector();
    public static Vector items = new Vector();
    private static Vector mapSprites = new Vector();
    public static Vector items2 = new Vector();
    public static Vector messages = new Vector();
    public static String message = "";
    public static boolean ready;
    public static boolean ready2;
    public static boolean enabled;
    public static short armorId;
    public static short weaponId;
    public static Monster[] effects2;
    public static Vector pending = new Vector();//怪物动画列表
    public static Vector spriteFrames;
    public static Vector overlayFrames;
    /**
     * Spawn and role highlights need a list with more than this many elements; the starting value
     * 3 means at least 4.
     */
    private byte layoutMode = 3;
    /**
     * Four entries to match the four-line layout used when chat is drawn.
     */
    private String[] chatLines = {"", "", "", ""};
    private byte[] chatTimers = {0, 0, 0, 0};
    private String[] textLines;
    private short listOffset;
    private short listSize;
    private byte menuIndex;
    private int timer;
    private Vector[] itemLists;
    private Item selectedItem;
    private Image portrait;
    private String[] options;
    private int[] optionValues;
    private byte optionIndex;
    private byte optionCount;
    private Vector itemQueue;
    private String[] captions;
    private short fadeRed = 0;
    private short fadeGreen = 0;
    private short fadeBlue = 0;
    private short captionIndex;
    private static byte effectAction = 0;
    private static byte tabIndex;
    private static int scrollIndex;
    private static int cursorIndex;
    public static short originX;
    public static short originY;
    public static String[] names;
    private short startX;
    private short startY;
    private short endX;
    private short endY;
    private short endX2;
    private short endY2;
    private byte flyPhase;
    private byte flyTicks;
    private Vector coins = new Vector();
    private String tickerText;
    private short tickerX;
    private short tickerY;
    private short tickerOffset;
    private short cursorFrame;
    private byte effectFrame;
    public static boolean autoPlay;
    /**
     * Starting from the current map id lets the ticker draw on its very first frame.
     */
    private int lastMapId = MapRenderer.mapId;
    private int currentMapId;
    private Image pageImage;
    private String[] dialogLines;
    private byte dialogScale;
    private byte dialogType;
    public static short pointX;
    public static short pointY;
    public static short pointId;
    private boolean dimScreen;
    private String[] creditLines;
    private short creditScroll;
    public static boolean locked;
    public boolean active;
    public short[] values;
    private MapData animation;
    private short animAction;
    private short animFrame;
    private short animX;
    private short animY;
    private short dimHeight;
    public static Vector queue = new Vector();
    public static int counter;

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
                if (this.creditLines != null) {
                    DrawUtil.resetClip(g);
                    DrawUtil.fillBackground(g, 0);
                    g.setColor(0xFFFFFF);
                    // The credits clip starts 1.5 lines down and is 3 lines shorter than the
                    // screen. With lineHeight 16 it begins at y = 24 and is height - 48 tall.
                    int textClipHeightComp = GameCanvas.lineHeight + (GameCanvas.lineHeight >> 1);
                    int textClipHeight = GameCanvas.height - (GameCanvas.lineHeight * 3);
                    g.setClip(0, textClipHeightComp, GameCanvas.width, textClipHeight);
                    for (textY = 0; textY < this.creditLines.length; ++textY) {
                        g.drawString(this.creditLines[textY], 10, this.creditScroll + (textY * GameCanvas.lineHeight), 0);
                    }
                    DrawUtil.resetClip(g);
                    // Anchor 40 is BOTTOM | RIGHT, which places the label in the bottom-right
                    // corner.
                    g.drawString("返回主菜单", GameCanvas.width, GameCanvas.height, 40);
                }
                return;
            case 24: 
                DrawUtil.fillBackground(g, 0);
                // Each frame raises the current caption's grey by 15, so black to white takes 17
                // frames (15 * 17 = 255). Then the next caption starts.
                if (this.fadeRed < 255) {
                    this.fadeRed += 15;
                    this.fadeBlue += 15;
                    this.fadeGreen += 15;
                    if (this.fadeRed >= 255) {
                        this.fadeRed = this.fadeGreen = this.fadeBlue = 0;
                        this.captionIndex++;
                        // Clamping to the caption count leaves every line white once all have
                        // faded in. The fade keeps cycling but no line matches captionIndex.
                        if (this.captionIndex > this.captions.length) {
                            this.captionIndex = (short)this.captions.length;
                        }                       
                    }
                }
                // Captions before the index are white, the current one carries the fade colour,
                // and later ones are black on black.
                for (textY = 0; textY < this.captions.length; ++textY) {
                	if (textY < this.captionIndex) {
                		g.setColor(0xFFFFFF);
                	} else if (textY == this.captionIndex) {
                		g.setColor(this.fadeRed, this.fadeGreen, this.fadeBlue);
                	} else {
                		g.setColor(0);
                	}
                	g.drawString(this.captions[textY], 13, (int)(10+textY*GameCanvas.lineHeight), 0);
                }
                return;
            default: 
                // A dead player gets a black screen. The break skips the whole scene and HUD but
                // still reaches the debug overlay and the state overlays below.
                if (player.dead) {
                	DrawUtil.fillBackground(g, 0);
                	break;
                }
                // Draw order sets layering: map, markers, sprites, monsters, enemies, the player,
                // then footer, dialog, missiles and HUD on top.
                map.drawMap(g, player); //画地图
                SavePoint.drawMarker(g); //绘制存档点指示标记
                // The full black fill hides the map and markers only; everything drawn after it
                // stays visible.
                if (player.darkened) {
                	g.setColor(0x000000);
                	g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                }
                if (player.actionState == 18 || player.actionState == 19) {
                	g.setColor(0);
                	g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                }
                int i;
                Vector gems;
                if (entries != null && entries.size() > 0) {
                    g.setColor(0xFF0000);
                    int entryCount = entries.size();
                    for (i = 0; i < entryCount; ++i) {
                        SpawnEvent gem = (SpawnEvent)entries.elementAt(i);
                        // Only consumed events are highlighted. With no nodes list, the first
                        // unmarked list from links is used instead.
                        if (!gem.consumed) continue;
                        if (gem.nodes == null) {
                            gems = findFirstUnmarked(gem.links);
                        } else {
                            gems = gem.nodes;
                        }
                        if (gems == null || gems.size() <= this.layoutMode) continue;

                        Integer.parseInt((String)gems.elementAt(2));
                        DrawUtil.drawHighlight(g, 0xFF0000, gem.params, MapRenderer.scrollX, MapRenderer.scrollY);
                    }
                }
                if (spriteFrames != null && spriteFrames.size() > 0) {
                    int frameCount = spriteFrames.size();
                    for (i = 0; i < frameCount; ++i) {
                        SpriteFrame frame = (SpriteFrame)spriteFrames.elementAt(i);
                        // Only these frames get shakeOffset added to y.
                        DrawUtil.drawSprite(g, frame.image, frame.offsetX - MapRenderer.scrollX, frame.offsetY - MapRenderer.scrollY + MapRenderer.shakeOffset, frame.frame, frame.flags, false);
                    }
                }
                if (effects != null && effects.size() > 0) {
                    int effectCount = effects.size();
                    for (int i2 = 0; i2 < effectCount; ++i2) {
                        RoleSprite gem2;
                        gem2 = (RoleSprite)effects.elementAt(i2);
                        if (!gem2.visible) continue;

                        if (gem2.visible) {
                            String roleName = "";
                            DrawUtil.drawSprite(g, gem2.animation, gem2.offsetX - MapRenderer.scrollX, gem2.offsetY - MapRenderer.scrollY, gem2.action, gem2.frameIndex, gem2.flipped);
                            RoleRecord record = RoleBase.findRole(gem2.roleId);
                            if (record != null) {
                                roleName = record.name;
                            }
                            // Names are centred assuming 12 pixels per character and raised above
                            // the sprite by buildFrame().image, the font height and 3 pixels. A
                            // role not found in RoleBase gets an empty name.
                            DrawUtil.drawText(g, roleName, gem2.offsetX - MapRenderer.scrollX - (roleName.length() * 12 >> 1), gem2.offsetY - MapRenderer.scrollY - gem2.buildFrame().image - BitmapFont.getFontHeight() - 3, 0xFFFFFF, 997083);
                        }
                        if (gem2.items == null) {
                            gems = findFirstUnmarked(gem2.groups);
                        } else {
                            gems = gem2.items;
                        }
                        if (gems == null || gems.size() <= this.layoutMode) continue;
                        Integer.parseInt((String)gems.elementAt(2));
                    }
                }
                if (effects2 != null && effects2.length > 0) {
                    int monsterCount = effects2.length;
                    for (i = 0; i < monsterCount; ++i) {
                        effects2[i].render(g);
                    }
                }
                if (pending != null && pending.size() > 0) {
                    int pendingCount = pending.size();
                    for (i = 0; i < pendingCount; ++i) {
                        ((Monster)pending.elementAt(i)).render(g);
                    }
                }
                int gemCount;
                if (mapSprites != null && mapSprites.size() > 0) {
                    gemCount = mapSprites.size();
                    if (gemCount > 0) {
                        for (i = 0; i < gemCount; ++i) {
                             ((MapSprite)mapSprites.elementAt(i)).draw(g);
                        }
                    }
                }
                if (items2 != null && items2.size() > 0) {
                    gemCount = items2.size();
                    if (gemCount > 0) {
                        for (i = 0; i < gemCount; ++i) {
                            ((Enemy)items2.elementAt(i)).paint(g);
                        }
                    }
                }
                player.render(g);
               
                if (ImageAssets.footerImage != null) {
                    // Footer target values 0, 1, 3, 5, 6 and 7 draw the same band at height minus
                    // the footer height. Other values draw none.
                    switch (Level.lastTarget) {
                        case 0: {
                            MapRenderer.drawBackground(g, (short)(GameCanvas.height - ImageAssets.footerImage.getHeight()));
                            break;
                        }
                        case 1:
                        case 3:
                        case 5:
                        case 6:
                        case 7: {
                            MapRenderer.drawBackground(g, (short)(GameCanvas.height - ImageAssets.footerImage.getHeight()));
                            break;
						} default: {
                        	break;
                        }
                    }
                }
                if (dialogLines != null && dialogLines.length > 0) {
                    if (dialogType == 0) {
                        // Shift binds looser than multiply, so this is (lines * lineHeight) << 1.
                        // With 3 lines and lineHeight 16, type 0 gives 96 + 26 = 122; any other
                        // type gives 48 + 26 = 74.
                        textY = (dialogLines.length * GameCanvas.lineHeight << 1) + 26;
                    } else {
                        textY = 26 + dialogLines.length * GameCanvas.lineHeight;
                    }
                    // The top is centred using the unscaled height. A scaled frame keeps this top
                    // edge rather than being re-centred.
                    int dialogStartY = (GameCanvas.height - textY) >> 1;
                    // A nonzero dialogScale resizes the frame to width / 20 * (20 + dialogScale).
                    // With width 240 and scale -5 that is 12 * 15 = 180 wide, and x = (240 - 180)
                    // >> 1 = 30. The division comes first, so the result is a whole number of
                    // twentieths.
                    int dialogStartY2 = (GameCanvas.width - (dialogScale == 0 ? GameCanvas.width : GameCanvas.width / 20 * (20 + dialogScale)));
                    drawFrame(g, ImageAssets.frameLeft, ImageAssets.frameMid, ImageAssets.frameRight, dialogStartY2>>1, dialogStartY, 
                    		(dialogScale == 0 ? GameCanvas.width : GameCanvas.width / 20 * (20 + dialogScale)), 
                    		(dialogScale == 0 ? textY : textY / 20 * (20 + dialogScale)));
                    // Text is drawn only when dialogScale is not negative, and only in state 22.
                    // Otherwise just the frame is drawn.
                    if (dialogScale >= 0) {
                    	g.setColor(16504020);
                        if (state == 22) {
                            for (gemCount = 0; gemCount < dialogLines.length; ++gemCount) {
                                g.drawString(dialogLines[gemCount], GameCanvas.width >> 1, 13+dialogStartY + gemCount * GameCanvas.lineHeight, 17);
                            }
                            switch (dialogType) {
                                case 5: {
                                    // The cursor sits 10 pixels from the right edge, at the bottom
                                    // of the unscaled dialog height.
                                    DrawUtil.drawSprite(g, ImageAssets.cursorImage, GameCanvas.width - 10, dialogStartY + textY, 0, this.cursorFrame, false);
                                    advanceAnimation(2, ImageAssets.cursorImage, (short)0);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
                Monster f14o_1;
                int n8;
                if (effects2 != null && effects2.length > 0) {
                    int monsterCount = effects2.length;
                    for (int j = 0; j < monsterCount; ++j) {
                        f14o_1 = effects2[j];
                        if (!f14o_1.visible) continue;
                        switch (f14o_1.roleId) {
                            case 0:
                            case 1:
                            case 2: {
                                // Only monsters with roleId 0 to 2 draw missiles, and they must
                                // have a non-null missiles array. Missiles are drawn after the
                                // dialog, so they appear above it.
                                byte missileCount = (byte)f14o_1.missiles.length;
                                for (byte missile = 0; missile < missileCount; ++missile) {
                                    f14o_1.missiles[missile].render(g);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                if (items2 != null && items2.size() > 0) {
                    gemCount = items2.size();
                    if (gemCount > 0) {
                        for (n8 = 0; n8 < gemCount; ++n8) {
                           ((Enemy)items2.elementAt(n8)).paintChildren(g);
                        }
                    }
                }
                if (state == 30) {
                    DrawUtil.drawSprite(g, this.animation, this.animX - MapRenderer.scrollX, this.animY - MapRenderer.scrollY, this.animAction, this.animFrame, false);
                }
                Hero hero = player;
                if (hero.dizzy) {
                    // While dizzy, the same tile is drawn in all four corners with transforms 0,
                    // 2, 1, 3. yunOffset % 2 needs at least two entries in bgTiles.
                    DrawUtil.drawImagePart(g, ImageAssets.bgTiles[hero.yunOffset % 2], 0, 0, ImageAssets.bgTiles[hero.yunOffset % 2].getWidth(), ImageAssets.bgTiles[hero.yunOffset % 2].getHeight(), 0, 0, 0, 0);
                    DrawUtil.drawImagePart(g, ImageAssets.bgTiles[hero.yunOffset % 2], 0, 0, ImageAssets.bgTiles[hero.yunOffset % 2].getWidth(), ImageAssets.bgTiles[hero.yunOffset % 2].getHeight(), 2, (GameCanvas.width - ImageAssets.bgTiles[hero.yunOffset % 2].getWidth()), 0, 0);                 
                    DrawUtil.drawImagePart(g, ImageAssets.bgTiles[hero.yunOffset % 2], 0, 0, ImageAssets.bgTiles[hero.yunOffset % 2].getWidth(), ImageAssets.bgTiles[hero.yunOffset % 2].getHeight(), 1, 0, (GameCanvas.height - ImageAssets.bgTiles[hero.yunOffset % 2].getHeight()), 0);
                    DrawUtil.drawImagePart(g, ImageAssets.bgTiles[hero.yunOffset % 2], 0, 0, ImageAssets.bgTiles[hero.yunOffset % 2].getWidth(), ImageAssets.bgTiles[hero.yunOffset % 2].getHeight(), 3, (GameCanvas.width - ImageAssets.bgTiles[hero.yunOffset % 2].getWidth()), (GameCanvas.height - ImageAssets.bgTiles[hero.yunOffset % 2].getHeight()), 0);
                    // Dizziness ends once yunOffset reaches twice the tile count, for example 4
                    // with two tiles.
                    if (hero.yunOffset >= ImageAssets.bgTiles.length * 2) {
                        hero.yunOffset = 0;
                        hero.dizzy = false;
                    }
                }
                Graphics g1 = g;
                // State 44 hides effects, letterbox and HUD, but chat, ticker and message are
                // still drawn.
                if (state != 44) {
                    Effect.render(g);
                    // The letterbox puts dimHeight-tall black bars at the top and bottom and
                    // replaces the coins and HUD for that frame.
                    if (this.dimScreen) {
                        DrawUtil.resetClip(g);
                        g.setColor(0);
                        g.fillRect(0, 0, GameCanvas.width, this.dimHeight);
                        g.fillRect(0, GameCanvas.height - this.dimHeight, GameCanvas.width, this.dimHeight);
                        DrawUtil.resetClip(g);
                    } else {
                        if (this.coins != null && this.coins.size() > 0) {
                            int cellSize = this.coins.size();
                            for (int i1 = 0; i1 < cellSize; i1++) {
                                // Every queued coin is drawn at the same point (endX2, endY2). The
                                // value divided by 100 picks the icon sheet, which is cut into 14
                                // equal cells; the full value looks up the quality passed as the
                                // last argument.
                                int ir = ((Integer)this.coins.elementAt(i1)).intValue();
                                Image ri = ItemCategory.loadIcon(ir / 100);
                                short ex = this.endX2, ey = this.endY2;
                                int lLoadIcon = ItemCategory.loadIcon(ir / 100).getWidth() / 14;
                                DrawUtil.drawGlyph(g1, ri, ex, ey, lLoadIcon, ItemCategory.loadIcon(ir / 100).getHeight(), ItemRegistry.findItem(ir).quality);
                            }
                            if (cellSize > 0) {
                                // Phase 1 moves the coin toward (startX, startY) by 7 pixels per
                                // axis each frame, clamped so it lands exactly. A gap of 30 goes
                                // 7, 14, 21, 28, then clamps to 30 on the fifth frame.
                                if (this.flyPhase == 1) {   
                                    if (this.endX2 != this.startX) {
                                       if (this.endX2 - this.startX < 0) {
                                           this.endX2 += 7;
                                           this.endX2 = (this.endX2 >= this.startX) ? this.startX : this.endX2;
                                       }
                                       else {
                                           this.endX2 -= 7;
                                           this.endX2 = (this.endX2 <= this.startX) ? this.startX : this.endX2;
                                       }
                                    } 
                                    if (this.endY2 != this.startY) {
                                       if (this.endY2 - this.startY < 0) {
                                           this.endY2 += 7;
                                           this.endY2 = (this.endY2 >= this.startY) ? this.startY : this.endY2;
                                       }
                                       else {
                                           this.endY2 -= 7;
                                           this.endY2 = (this.endY2 <= this.startY) ? this.startY : this.endY2;
                                       }
                                    }
                                    // Once the coin rests on the start point, it waits 10 more
                                    // frames before phase 2 begins.
                                    if (this.endX2 == this.startX && this.endY2 == this.startY) {
                                        this.flyTicks++;
                                        if (this.flyTicks >= 10) {
                                            this.flyPhase = 2;
                                        }
                                    }
                                }     
                                else if (this.flyPhase == 2) {
                                    if (this.endX2 != this.endX) {
                                        if (this.endX2 - this.endX < 0) {
                                            this.endX2 += 10;
                                            this.endX2 = (this.endX2 >= this.endX) ? this.endX : this.endX2;
                                        }
                                        else {
                                            this.endX2 -= 10;
                                            this.endX2 = (this.endX2 <= this.endX) ? this.endX : this.endX2;
                                        }
                                    }                            
                                    if (this.endY2 != this.endY) {
                                       if (this.endY2 - this.endY < 0) {
                                            this.endY2 += 10;
                                            this.endY2 = (this.endY2 >= this.endY) ? this.endY : this.endY2;
                                       }
                                       else {
                                            this.endY2 -= 10;
                                            this.endY2 = (this.endY2 <= this.endY) ? this.endY : this.endY2;
                                       }
                                    }
                                    if (this.endX2 == this.endX && this.endY2 == this.endY) {
                                       // Arrival removes only the first coin. The position stays
                                       // at the target and the phase stays 2, so each remaining
                                       // coin is removed on a later frame without flying.
                                       this.coins.removeElementAt(0);
                                    }
                                }
                            }
                        }
                        
                        int buffIconY;
                        g1.drawImage(ImageAssets.panelCap, 0, 0, 0);                
                        for (byte bf = 0; bf < 2; bf++) {
                            g1.drawImage(ImageAssets.panelFill, ImageAssets.panelCap.getWidth(), 2 + bf * ImageAssets.panelFill.getHeight(), 0);
                        }                
                        short barFullW = (short)ImageAssets.barFill.getWidth();
                        // Bar fill = hp * barWidth / maxHp. With hp 45, maxHp 120 and an 80-pixel
                        // bar this is 30. Multiplying first keeps the precision; maxHp and maxMp
                        // of 0 throw ArithmeticException.
                        short barFillW = (short)(player.hp * barFullW / player.maxHp);
                        DrawUtil.drawBar(g1, ImageAssets.barFill, ImageAssets.panelCap.getWidth() + 2, 4, barFillW, ImageAssets.barFill.getHeight() >> 1, 0);
                        short mpBarFillW = (short)(player.mp * barFullW / player.maxMp);
                        DrawUtil.drawBar(g1, ImageAssets.barFill, ImageAssets.panelCap.getWidth() + 2, 4 + ImageAssets.panelFill.getHeight(), mpBarFillW, ImageAssets.barFill.getHeight() >> 1, 1);
                        short digitW = (short)(ImageAssets.numbersA.getWidth() / 11);
                        short digitH = (short)ImageAssets.numbersA.getHeight();
                        short hpBarLabelX = (short)(ImageAssets.panelCap.getWidth() + 2 + ImageAssets.barFill.getWidth());
                        short hpMaxStrW = (short)DrawUtil.numberWidth(player.maxHp);
                        // Numbers are right-aligned to the end of the bar. The max value ends at
                        // hpBarLabelX, glyph 10 of the 11-glyph sheet goes one digit plus 4 pixels
                        // left of it, and the current value goes left of that. The returned width
                        // places the two left parts.
                        short hpMaxLabelW = DrawUtil.drawNumber(g1, ImageAssets.numbersA, player.maxHp, hpBarLabelX - hpMaxStrW * digitW, 3, digitW, digitH);
                        DrawUtil.drawGlyph(g1, ImageAssets.numbersA, hpBarLabelX - hpMaxLabelW - digitW - 4, 3, digitW, digitH, 10);
                        short hpCurStrW = (short)DrawUtil.numberWidth(player.hp);
                        DrawUtil.drawNumber(g1, ImageAssets.numbersA, player.hp, hpBarLabelX - hpMaxLabelW - 8 - (hpCurStrW + 1) * digitW, 3, digitW, digitH);               
                        // Despite its name, this is the y of the MP number row, one fill strip
                        // below the HP row.
                        short buffIconX = (short)(3 + ImageAssets.panelFill.getHeight());
                        short mpMaxStrW = (short)DrawUtil.numberWidth(player.maxMp);
                        short mpMaxLabelW = DrawUtil.drawNumber(g1, ImageAssets.numbersB, player.maxMp, hpBarLabelX - mpMaxStrW * digitW, buffIconX, digitW, digitH);
                        DrawUtil.drawGlyph(g1, ImageAssets.numbersB, hpBarLabelX - mpMaxLabelW - digitW - 4, buffIconX, digitW, digitH, 10);
                        short mpCurStrW = (short)DrawUtil.numberWidth(player.mp);
                        DrawUtil.drawNumber(g1, ImageAssets.numbersB, player.mp, hpBarLabelX - mpMaxLabelW - 8 - (mpCurStrW + 1) * digitW, buffIconX, digitW, digitH);
                        DrawUtil.drawGlyph(g1, ItemCategory.loadIcon(0), 1, 6 + ImageAssets.panelCap.getHeight(), ItemCategory.loadIcon(0).getWidth() / 14, ItemCategory.loadIcon(0).getHeight(), 0);
                        DrawUtil.drawNumber(g1, ImageAssets.numbersC, player.gold, 3 + ItemCategory.loadIcon(0).getWidth() / 14, 1 + ImageAssets.panelCap.getHeight() + (ItemCategory.loadIcon(0).getHeight() - ImageAssets.numbersC.getHeight() >> 1) + 5, ImageAssets.numbersC.getWidth() / 11, ImageAssets.numbersC.getHeight());
                        DrawUtil.drawGlyph(g1, ItemCategory.loadIcon(0), 1, 6 + ImageAssets.panelCap.getHeight() + ItemCategory.loadIcon(0).getHeight() + 2, ItemCategory.loadIcon(0).getWidth() / 14, ItemCategory.loadIcon(0).getHeight(), 1);
                        DrawUtil.drawNumber(g1, ImageAssets.numbersC, player.gems, 3 + ItemCategory.loadIcon(0).getWidth() / 14, 1 + ImageAssets.panelCap.getHeight() + (ItemCategory.loadIcon(0).getHeight() - ImageAssets.numbersC.getHeight() >> 1) + 8 + ItemCategory.loadIcon(0).getHeight(), ImageAssets.numbersC.getWidth() / 11, ImageAssets.numbersC.getHeight());
                        // Despite its name, this is the x of the first skill icon. The icon shows
                        // the first of skills 0, 1, 2 whose count is above 0; with none, frame 2
                        // is used and the count is 0.
                        short skillIconsY = (short)(ImageAssets.panelCap.getWidth() + 5);
                        buffIconY = 4 + (ImageAssets.panelFill.getHeight() << 1);
                        int skillIndex = 0;
                        int skillQuality = 2;
                        Item playerSkill;
                        if ((playerSkill = player.findSkill(0)) != null && playerSkill.count > 0) {
                            skillQuality = ItemRegistry.findItem(0).quality;
                            skillIndex = playerSkill.count;
                        } else if ((playerSkill = player.findSkill(1)) != null && playerSkill.count > 0) {
                            skillQuality = ItemRegistry.findItem(1).quality;
                            skillIndex = playerSkill.count;
                        } else if ((playerSkill = player.findSkill(2)) != null && playerSkill.count > 0) {
                            skillQuality = ItemRegistry.findItem(2).quality;
                            skillIndex = playerSkill.count;
                        }
                        DrawUtil.drawGlyph(g1, ItemCategory.loadIcon(0), skillIconsY, buffIconY, ItemCategory.loadIcon(0).getWidth() / 14, ItemCategory.loadIcon(0).getHeight(), skillQuality);
                        // The 7x9 counter sheet draws glyph 10 before the count.
                        DrawUtil.drawGlyph(g1, ImageAssets.counterDigits, skillIconsY + 16 + 2, buffIconY + 3, 7, 9, 10);
                        DrawUtil.drawCount(g1, ImageAssets.counterDigits, skillIndex, skillIconsY + 16 + 2 + 7 + 2, buffIconY + 3, 7, 9);
                        // The second icon starts halfway across the fill strip and does the same
                        // for skills 3 to 5, defaulting to frame 5.
                        skillIconsY = (short)(ImageAssets.panelCap.getWidth() + (ImageAssets.panelFill.getWidth() >> 1));
                        skillIndex = 0;
                        skillQuality = 5;
                        if ((playerSkill = player.findSkill(3)) != null && playerSkill.count > 0) {
                            skillQuality = ItemRegistry.findItem(3).quality;
                            skillIndex = playerSkill.count;
                        } else if ((playerSkill = player.findSkill(4)) != null && playerSkill.count > 0) {
                            skillQuality = ItemRegistry.findItem(4).quality;
                            skillIndex = playerSkill.count;
                        } else if ((playerSkill = player.findSkill(5)) != null && playerSkill.count > 0) {
                            skillQuality = ItemRegistry.findItem(5).quality;
                            skillIndex = playerSkill.count;
                        }
                        DrawUtil.drawGlyph(g1, ItemCategory.loadIcon(0), skillIconsY, buffIconY, ItemCategory.loadIcon(0).getWidth() / 14, ItemCategory.loadIcon(0).getHeight(), skillQuality);
                        DrawUtil.drawGlyph(g1, ImageAssets.counterDigits, skillIconsY + 16 + 2, buffIconY + 3, 7, 9, 10);
                        DrawUtil.drawCount(g1, ImageAssets.counterDigits, skillIndex, skillIconsY + 16 + 2 + 7 + 2, buffIconY + 3, 7, 9);
                        Enemy f2f;
                        RoleBase enemy;
                        if (items2 != null && items2.size() > 0) {
                        	// A single enemy gets one bar at height - 45. Several enemies get one
                        	// row each, 15 pixels apart, starting at height - 60. findRole must
                        	// return a role here, because name is read without a null check.
                        	if (items2.size() == 1) {
                        		f2f = (Enemy)items2.elementAt(0);
                        		enemy = f2f;
                        		if (f2f.showHealthBar && enemy.visible) {                			
                        			String cname = RoleBase.findRole(enemy.roleId).name;
                        			BitmapFont.drawText(g1, cname, 20, GameCanvas.height - 50, 0);
                        			g1.setColor(0);
                        			// Outer bar width is width - 44 - 3 * charWidth: with 240 and
                        			// 12 that is 160. The fill is inset 2 pixels on each side, so
                        			// it spans 156 * hp / maxHp.
                        			g1.fillRect(22 + 3 * GameCanvas.charWidth, GameCanvas.height - 45, GameCanvas.width - 44 - 3 * GameCanvas.charWidth, 10);
                        			g1.setColor(0xFFFFFF);
                        			g1.fillRect(22 + 3 * GameCanvas.charWidth + 1, GameCanvas.height - 45 + 1, GameCanvas.width - 44 - 3 * GameCanvas.charWidth - 2, 10 - 2);
                        			g1.setColor(4852246);
                        			g1.fillRect(22 + 3 * GameCanvas.charWidth + 2, GameCanvas.height - 45 + 2, (GameCanvas.width - 44 - 3 * GameCanvas.charWidth - 4) * enemy.hp / enemy.maxHp, 10 - 4);
                                }
                        	} else {
                        		byte f6f = (byte)items2.size();
                                for (byte f5s = 0; f5s < f6f; f5s++) {
                                	f2f = (Enemy)items2.elementAt(f5s);
                                	enemy = f2f;
                                    if (f2f.showHealthBar && enemy.visible) {
                                    	String f4s = RoleBase.findRole(enemy.roleId).name;                        	
                                        BitmapFont.drawText(g1, f4s, 20, GameCanvas.height - 65 + f5s * 15, 0);
                                        g1.setColor(0);
                                        g1.fillRect(22 + 3 * GameCanvas.charWidth, GameCanvas.height - 60 + f5s * 15, GameCanvas.width - 44 - 3 * GameCanvas.charWidth, 10);
                                        g1.setColor(0xFFFFFF);
                                        g1.fillRect(22 + 3 * GameCanvas.charWidth + 1, GameCanvas.height - 60 + f5s * 15 + 1, GameCanvas.width - 44 - 3 * GameCanvas.charWidth - 2, 10 - 2);
                                        g1.setColor(4852246);
                                        g1.fillRect(22 + 3 * GameCanvas.charWidth + 2, GameCanvas.height - 60 + f5s * 15 + 2, (GameCanvas.width - 44 - 3 * GameCanvas.charWidth - 4) * enemy.hp / enemy.maxHp, 10 - 4);
                                    }
                                }
                        	}
                        }
                        // States 28, 18 and 19 hide the corner image and the four skill slots.
                        if (state != 28 && state != 18 && state != 19) {
                            g1.drawImage(ImageAssets.cornerImage, GameCanvas.width - ImageAssets.cornerImage.getWidth(), GameCanvas.height - ImageAssets.cornerImage.getHeight(), 0);
                            short slotIconY = (short)(ImageAssets.slotLabelIcon.getWidth() + 6);
                            short slotY = (short)(GameCanvas.height - ImageAssets.slotImage.getHeight() - 2);
                            // Shift binds looser than minus, so this is (slot width - one frame
                            // width) >> 1, which centres a frame inside the slot.
                            short slotHighlightOffX = (short)(ImageAssets.slotImage.getWidth() - ImageAssets.slotHighlight.getWidth() / 8 >> 1);
                            int slotFrameCount = 4;
                            short slotHighlightOffY = (short)(ImageAssets.slotImage.getHeight() - ImageAssets.slotHighlight.getHeight() >> 1);
                            for (byte f5s = 0; f5s < slotFrameCount; f5s++) {
                                g1.drawImage(ImageAssets.slotImage, slotIconY + (ImageAssets.slotImage.getWidth() + 5) * f5s, slotY, 0);
                                g1.setClip(slotIconY + (ImageAssets.slotImage.getWidth() + 5) * f5s + slotHighlightOffX, slotY + slotHighlightOffY, ImageAssets.slotHighlight.getWidth() / 8, ImageAssets.slotHighlight.getHeight());
                                // The slot sheet holds 8 frames, two per slot. Shifting the image
                                // left by frameWidth * 2i shows frame 2i through the clip.
                                g1.drawImage(ImageAssets.slotHighlight, slotIconY + (ImageAssets.slotImage.getWidth() + 5) * f5s - ImageAssets.slotHighlight.getWidth() / 8 * (f5s<<1) + slotHighlightOffX, slotY + slotHighlightOffY, 0);
                                g1.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                            }
                            for (byte f5s = 0; f5s < slotFrameCount; f5s++) {
                                if (!player.skillCharged[f5s]) {
                                    // When a slot is not charged, the clip top moves down by
                                    // skillCharge[i]. Only the part below it gets the odd frame 2i
                                    // + 1 drawn over the even frame from the first loop.
                                    g1.setClip(slotIconY + (ImageAssets.slotImage.getWidth() + 5) * f5s + slotHighlightOffX, slotY + slotHighlightOffY + player.skillCharge[f5s], ImageAssets.slotHighlight.getWidth() / 8, ImageAssets.slotHighlight.getHeight());
                                    g1.drawImage(ImageAssets.slotHighlight, slotIconY + (ImageAssets.slotImage.getWidth() + 5) * f5s - ImageAssets.slotHighlight.getWidth() / 8 * ((f5s<<1) + 1) + slotHighlightOffX, slotY + slotHighlightOffY, 0);
                                }
                                g1.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                            }
                            for (byte f5s = 0; f5s < slotFrameCount; f5s++) {
                                // The label sheet has 4 cells, one per slot.
                                DrawUtil.drawGlyph(g1, ImageAssets.cursorFrames, slotIconY + (ImageAssets.slotImage.getWidth() + 5) * f5s + ImageAssets.slotImage.getWidth() - 12, GameCanvas.height - ImageAssets.cursorFrames.getHeight(), ImageAssets.cursorFrames.getWidth() >> 2, ImageAssets.cursorFrames.getHeight(), f5s);
                            }
                        }
                    }
                }
                if (this.chatLines != null && this.chatLines.length > 0) {
                    byte textLineTotal = (byte)this.chatLines.length;
                    for (byte textLineCount = 0; textLineCount < textLineTotal; textLineCount++) {
                        // Line i is drawn at height - 40 - lineHeight * (3 - i), so the formula
                        // expects exactly four lines, with the last one at height - 40.
                        DrawUtil.drawText(g1, this.chatLines[textLineCount], 2, (GameCanvas.height - 40) - GameCanvas.lineHeight * (3 - textLineCount), 0xFFFFFF, 997083, 0, GameCanvas.font);
                    }
                }
                if (this.tickerText != null) {
                    // The clip leaves a tickerX margin on both sides. Text starts at the clip's
                    // right edge and moves 10 pixels left per frame.
                    short textClipWidth = (short)(GameCanvas.width - (this.tickerX << 1));
                    short textClipHeight = (short)GameCanvas.lineHeight;
                    g1.setClip(this.tickerX, this.tickerY, textClipWidth, textClipHeight);
                    g1.setColor(0xFF0000);
                    this.currentMapId = MapRenderer.mapId;
                    // the ticker is skipped on the frame in which the map changes
                    boolean bl;
                    if (this.lastMapId == this.currentMapId) {
                        bl = true;
                    } else {
                        // Storing the new id makes the next frame draw again. tickerOffset still
                        // advances on the skipped frame.
                        this.lastMapId = this.currentMapId;
                        bl = false;
                    }
                    if (bl == true) {
                        g1.drawString(this.tickerText, this.tickerX + textClipWidth + this.tickerOffset, this.tickerY, 0);
                    }
                    this.tickerOffset -= 10;
                    // The ticker is dropped once it has moved past by the clip width plus its own
                    // width. With a 200-pixel clip and 100-pixel text, that happens when
                    // tickerOffset drops below -300.
                    if (this.tickerOffset < 0 - (textClipWidth + GameCanvas.font.stringWidth(this.tickerText))) {
                        this.tickerText = null;
                    }
                    DrawUtil.resetClip(g1);
                }
                drawMessage(g1);
            }
        Graphics f1g = g;
        if (GameCanvas.debug) {
            f1g.setColor(0xFF0000);
            if (player != null) {
                f1g.drawString("px = "+player.px, 0, 70, 0);
                f1g.drawString("py = "+player.py, 0, 70 +GameCanvas.lineHeight, 0);
                f1g.drawString("mapId = " + MapRenderer.mapId, 0, 70 + (GameCanvas.lineHeight << 1), 0);
            }
            f1g.setColor(0xFFFF00);
            // The crosshair is in map coordinates, so scroll is subtracted to place it on screen.
            f1g.drawLine(0, GameCanvas.debugY - MapRenderer.scrollY, GameCanvas.width, GameCanvas.debugY - MapRenderer.scrollY);
            f1g.drawLine(GameCanvas.debugX - MapRenderer.scrollX, 0, GameCanvas.debugX - MapRenderer.scrollX, GameCanvas.height);
            f1g.setColor(0xFF0000);
            String line2 = "x = " + GameCanvas.debugX;
            String line3 = "y = " + GameCanvas.debugY;
            // Labels are placed away from the nearest edges: above the point when it is in the
            // lower half, to its left when it is in the right half.
            if (GameCanvas.debugY - MapRenderer.scrollY > GameCanvas.height / 2) {
                if (GameCanvas.debugX - MapRenderer.scrollX > GameCanvas.width / 2) {
                    f1g.drawString(line2, GameCanvas.debugX - MapRenderer.scrollX - 2 - GameCanvas.font.stringWidth(line2), GameCanvas.debugY - MapRenderer.scrollY - 2 - (GameCanvas.lineHeight << 1), 0);
                    f1g.drawString(line3, GameCanvas.debugX - MapRenderer.scrollX - 2 - GameCanvas.font.stringWidth(line3), GameCanvas.debugY - MapRenderer.scrollY - 2 - (GameCanvas.lineHeight << 1) + GameCanvas.lineHeight, 0);
                } else {
                    f1g.drawString(line2, GameCanvas.debugX - MapRenderer.scrollX + 2, GameCanvas.debugY - MapRenderer.scrollY + 2 - (GameCanvas.lineHeight << 1), 0);
                    f1g.drawString(line3, GameCanvas.debugX - MapRenderer.scrollX + 2, GameCanvas.debugY - MapRenderer.scrollY + 2 - (GameCanvas.lineHeight << 1) + GameCanvas.lineHeight, 0);
                }
            } else if (GameCanvas.debugX - MapRenderer.scrollX > GameCanvas.width / 2) {
                f1g.drawString(line2, GameCanvas.debugX - MapRenderer.scrollX - 2 - GameCanvas.font.stringWidth(line2), GameCanvas.debugY - MapRenderer.scrollY + 2, 0);
                f1g.drawString(line3, GameCanvas.debugX - MapRenderer.scrollX - 2 - GameCanvas.font.stringWidth(line3), GameCanvas.debugY - MapRenderer.scrollY + 2 + GameCanvas.lineHeight, 0);
            } else {
                f1g.drawString(line2, GameCanvas.debugX - MapRenderer.scrollX + 2, GameCanvas.debugY - MapRenderer.scrollY + 2, 0);
                f1g.drawString(line3, GameCanvas.debugX - MapRenderer.scrollX + 2, GameCanvas.debugY - MapRenderer.scrollY + 2 + GameCanvas.lineHeight, 0);
            }
        }
        switch (state) {
        
        case 3: {
        	drawTabs(g);
        	return;
        }
        case 4: {
        	drawMainMenu(g);
        	return;
        }
        case 5: { 
            // Anchor 17 elsewhere is TOP | HCENTER. Here, shift binds looser than minus, so this
            // centres a row four list-frames wide.
            short buttonsX = (short)(GameCanvas.width - (ImageAssets.listFrame.getWidth() << 2) >> 1);
            short buttonsY = (short)(GameCanvas.height - (ImageAssets.titleBar.getHeight() >> 1) - ImageAssets.listBox.getHeight() - 2 + ImageAssets.listFooter.getHeight() + 13 + 58);
            short modalW = (short)(ImageAssets.listFrame.getWidth() << 2);
            short itemHeight = (short)((ImageAssets.slotImage.getHeight() << 2) + 10);
            drawButtonRow(g);
            drawItemPanel(g, (short)(scrollIndex + cursorIndex), (short)itemLists[tabIndex].size());
            if (itemLists != null && itemLists[tabIndex].size() >= 0) {
                drawItemList(g, itemLists[tabIndex], scrollIndex, 5, cursorIndex, buttonsX, buttonsY + 3, modalW, itemHeight, ItemCategory.loadIcon(0).getHeight());
                drawDialog(g);
            }
            short modalX = (short)(GameCanvas.width - ImageAssets.listBox.getWidth() >> 1);
            short modalY = (short)(buttonsY + itemHeight + (ImageAssets.listFooter.getHeight() << 1) + 23);
            short catBarH = (short)(ImageAssets.listBox.getWidth() - 30);
            ImageAssets.listFooter.getHeight();
            if (itemLists[tabIndex].size() > 0) {
            	// scrollIndex + cursorIndex must be a valid index into the current tab's list. The
            	// size check above guards only against an empty list.
            	Item itemRef = (Item)itemLists[tabIndex].elementAt(scrollIndex + cursorIndex);
                String divText = ItemRegistry.findItem(itemRef.id).detail;
                String[] buttonRows = DrawUtil.wrapText(divText, GameCanvas.font, catBarH - 10 - (ImageAssets.frameLeft.getWidth() << 1), true);
                // This is (3 * fontHeight - 4) / fontHeight, which is 2 for any font taller than 4
                // pixels: with height 12, 32 / 12 = 2. The description box is therefore two lines
                // plus 12 pixels tall.
                short descHt = (short)((BitmapFont.getFontHeight() * 3 - 4) / BitmapFont.getFontHeight());
                drawScrollingText(g, buttonRows, modalX + ImageAssets.frameLeft.getWidth() + 20, modalY - 20, catBarH - 8 - (ImageAssets.frameLeft.getWidth() << 1), descHt * BitmapFont.getFontHeight() + 12);
            }
            drawSoftKeys(g);
            drawMessage(g);
        	return;
        }
        case 6:
        case 41: { 
        	drawScoreBars(g);
            return;
        }
        case 7:
        case 42: {  
        	drawLabelList(g);
        	return;
        }
        case 8: {
        	break;
        }
        case 13: {
        	paintPanel(g);
            return;
        }
        case 16: {
        	g.setColor(0xFFFF00);
            g.drawString("请稍等...", GameCanvas.width >> 1, GameCanvas.height >> 1, 17);
        	return;
        }
        case 15: {
            // The effect advances on every second tick and stops on the animation's last cell.
            if (GameCanvas.tick % 2 == 0 && this.effectFrame < MapData.cellCount(ImageAssets.effectAnim, effectAction) - 1) {
                ++this.effectFrame;
            }
            DrawUtil.drawSprite(g, ImageAssets.effectAnim, GameCanvas.width - 35, GameCanvas.height - ImageAssets.cornerImage.getHeight() - 3, effectAction, this.effectFrame, false);
            drawMessage(g);
        	return;
        }
        case 37: {
        	DrawUtil.fillBackground(g, 0);
            if (this.pageImage != null) {
                // The page image is centred horizontally, 20 pixels from the top.
                g.drawImage(this.pageImage, GameCanvas.width - this.pageImage.getWidth() >> 1, 20, 0);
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
}
