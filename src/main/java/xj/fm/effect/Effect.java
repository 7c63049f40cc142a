/*
 * Keeps one shared static list of short-lived screen effects: rising damage numbers, one-shot
 * sprite animations, floating text and full-screen frames. The constructors create them and add
 * puts them in the list. Each call to update(hero) advances every active effect by its type code.
 * Rising types count a delay down and then increase step. Animation types move step through the
 * cells of an ImageAssets sprite, paced by GameScreen.frameCounter. Finished effects are flagged
 * inactive and removed at the end of the same call, and render(graphics) draws the rest at map
 * position minus the MapRenderer scroll offsets.
 */
package xj.fm.effect;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.model.MapRenderer;
import app.game.enemy.Hero;
import xj.fm.screen.GameScreen;
import app.save.DrawUtil;
import app.save.ImageAssets;
import app.save.MapData;

// Short-lived on-screen effects: floating numbers, animations and floating text
public final class Effect
{
  /**
   * Cleared when an effect finishes; both loops skip inactive effects, and update removes them
   * before it returns.
   */
  private boolean active = true;
  private boolean flipped;
  /**
   * Picks both the update rule and the drawing: 1 and 2 are numbers, 3 to 7 sprite animations, 8
   * to 10 text, 13 full-screen frames.
   */
  private byte type;
  private byte action;
  /**
   * For animation types this is the cell index drawn; for types 1 and 10 it is the upward pixel
   * offset subtracted from y.
   */
  private byte step;
  /**
   * Cell index into critBackAnim, used only by type 5.
   */
  private byte bannerFrame;
  private byte maxStep;
  /**
   * Frames waited before types 1 and 10 rise, and the whole lifetime of type 2; type 13 treats the
   * value 100 as its switch to play and draw.
   */
  private byte delay;
  private int value;
  /**
   * Digit count of value, used by render to centre the number on x.
   */
  private short digitCount;
  private short x;
  private short y;
  /**
   * Per-tick rise, grown by one each tick so the text accelerates.
   */
  private short speed;
  /**
   * One list shared by every effect; add, clear, update and render all work on it.
   */
  private static Vector effects = new Vector();
  private String text;
  private boolean bannerDone;
  
  /**
   * The action byte picks the animation row for types 4 and 5. Type 4 takes
   * DrawUtil.randomInt(4) into originHitAnim and type 5 takes DrawUtil.randomInt(3) into
   * critAnim. Every other type uses row 0.
   */
  public Effect(byte type, short x, short y, boolean flipped)
  {
    this.flipped = flipped;
    this.type = type;
    this.x = x;
    this.y = y;
    step = 0;
    bannerFrame = 0;
    if (type == 4) {
      action = ((byte)DrawUtil.randomInt(4));
    } else if (type == 5) {
      action = ((byte)DrawUtil.randomInt(3));
    } else {
      action = 0;
    }
  }
  
  /**
   * Runs the first constructor with flipped false, so types 4 and 5 still get a random row, then
   * sets a 25-pixel rise after a 6-tick wait.
   */
  public Effect(byte type, short x, short y, int value, boolean flag)
  {
    this(type, x, y, false);
    
    this.value = value;
    maxStep = 25;
    delay = 6;
    speed = 0;
    
    // digitCount is the size of the vector splitDigits fills from value; render uses it to centre
    // the number.
    Vector digits = new Vector();
    DrawUtil.splitDigits(this.value, digits);
    digitCount = ((short)digits.size());
  }
  
  public Effect(byte kind, short x, short y, String text)
  {
    // The type is 10 whatever kind is passed; active stays true from its initialiser and action
    // keeps its default 0.
    type = 10;
    this.x = x;
    this.y = y;
    this.text = text;
    // Text rises 80 pixels after a 5-tick wait.
    maxStep = 80;
    delay = 5;
    speed = 0;
    step = 0;
  }
  
  /**
   * Appends to the shared list, so the effect is updated and drawn from the next call on.
   */
  public static void add(Effect effect)
  {
    if (effects == null) {
      effects = new Vector();
    } else {
      effects.addElement(effect);
    }
  }
  
  /**
   * Empties the shared list, dropping all effects at once.
   */
  public static void clear()
  {
    if ((effects != null) && (effects.size() > 0)) {
      effects.removeAllElements();
    }
  }
  
  /**
   * hero is read only for types 3, 4 and 5, which play faster while hero.action is 19.
   */
  public static void update(Hero hero)
  {
    if ((effects != null) && (effects.size() > 0))
    {
      int count;
      if ((count = effects.size()) <= 0) {
        return;
      }
      // count is read before the loop, so only the effects present at the start are advanced.
      for (int index = 0; index < count; index++)
      {
        Effect effect = (Effect)effects.elementAt(index);
        if (effect.active)
        {
          switch (effect.type)
          {
          case 1: 
            // floating number: wait, then rise faster each frame until maxStep
            if (effect.delay > 0)
            {
              effect.delay = ((byte)(effect.delay - 1));
            }
            // Worked example with delay 6: the rise starts on the sixth call, speed goes 1, 2, 3
            // and so on, step runs 1, 3, 6, 10, 15, 21, 28, and the effect ends on the seventh
            // rising tick when 28 ≥ 25.
            if ((effect.delay <= 0) && (effect.step < effect.maxStep))
            {
              effect.speed = ((short)(effect.speed + 1));
              effect.step += effect.speed;
              if (effect.step >= effect.maxStep) {
                effect.active = false;
              }
            }
            break;
          case 2: 
            // With delay 6 from the number constructor, the number stays still for 6 calls and
            // ends on the seventh; step stays 0, so it never rises.
            if (effect.delay > 0)
            {
              effect.delay = ((byte)(effect.delay - 1));
            }
            else
            {
              effect.active = false;
            }
            break;
          case 3: 
            // hero action 19 plays the animation every frame
            if (hero.action == 19)
            {
              // The % 1 test always holds, so with action 19 the cell advances on every call.
              if (GameScreen.frameCounter % 1 == 0) {
                // cellCount − 1 is the last cell index; once step reaches it, the next tick ends
                // the effect instead of stepping past the end.
                if (effect.step < MapData.cellCount(ImageAssets.selfHitAnim, 0) - 1)
                {
                  effect.step = ((byte)(effect.step + 1));
                }
                else
                {
                  effect.active = false;
                }
              }
            }
            else if (GameScreen.frameCounter % 2 == 0) {
              if (effect.step < MapData.cellCount(ImageAssets.selfHitAnim, 0) - 1)
              {
                effect.step = ((byte)(effect.step + 1));
              }
              else
              {
                effect.active = false;
              }
            }
            break;
          case 4: 
            if (hero.action == 19)
            {
              if (GameScreen.frameCounter % 1 == 0) {
                // The cell count is taken from the random row held in action, so each row ends at
                // its own length.
                if (effect.step < MapData.cellCount(ImageAssets.originHitAnim, effect.action) - 1)
                {
                  effect.step = ((byte)(effect.step + 1));
                }
                else
                {
                  effect.active = false;
                }
              }
            }
            else if (GameScreen.frameCounter % 2 == 0) {
              if (effect.step < MapData.cellCount(ImageAssets.originHitAnim, effect.action) - 1)
              {
                effect.step = ((byte)(effect.step + 1));
              }
              else
              {
                effect.active = false;
              }
            }
            break;
          case 5: 
            if (hero.action == 19)
            {
              if (GameScreen.frameCounter % 1 == 0) {
                if (effect.step < MapData.cellCount(ImageAssets.critAnim, effect.action) - 1) {
                  effect.step += 1;
                } else {
                  effect.active = false;
                }
              }
              // The banner runs on its own counter. When its last cell is reached it resets to 0
              // and stops being drawn. The effect ends only when critAnim finishes.
              if ((!effect.bannerDone) && (GameScreen.frameCounter % 2 == 0)) {
                if (effect.bannerFrame < MapData.cellCount(ImageAssets.critBackAnim, 0) - 1)
                {
                  effect.bannerFrame = ((byte)(effect.bannerFrame + 1));
                }
                else
                {
                  effect.bannerFrame = 0;
                  effect.bannerDone = true;
                }
              }
            }
            else
            {
              if (GameScreen.frameCounter % 2 == 0) {
                if (effect.step < MapData.cellCount(ImageAssets.critAnim, effect.action) - 1) {
                  effect.step += 1;
                } else {
                  effect.active = false;
                }
              }
              // Without action 19 the banner slows to every third frame; if critAnim finishes
              // first, the effect is removed with the banner unfinished.
              if ((!effect.bannerDone) && (GameScreen.frameCounter % 3 == 0)) {
                if (effect.bannerFrame < MapData.cellCount(ImageAssets.critBackAnim, 0) - 1)
                {
                  effect.bannerFrame = ((byte)(effect.bannerFrame + 1));
                }
                else
                {
                  effect.bannerFrame = 0;
                  effect.bannerDone = true;
                }
              }
            }
            break;
          case 6: 
            // Types 6 and 7 ignore the hero and always advance on even frames.
            if (GameScreen.frameCounter % 2 == 0) {
              if (effect.step < MapData.cellCount(ImageAssets.backHitAnim, 0) - 1)
              {
                effect.step = ((byte)(effect.step + 1));
              }
              else
              {
                effect.active = false;
              }
            }
            break;
          case 7: 
            if (GameScreen.frameCounter % 2 == 0) {
              if (effect.step < MapData.cellCount(ImageAssets.deathAnim, 0) - 1)
              {
                effect.step = ((byte)(effect.step + 1));
              }
              else
              {
                effect.active = false;
              }
            }
            break;
          case 10: 
            // floating text: rise with speed capped at 3 until maxStep
            if (effect.delay > 0)
            {
              effect.delay = ((byte)(effect.delay - 1));
            }
            // Worked example with delay 5: speed runs 1, 2, 3, 3 and so on, so step goes 1, 3, 6,
            // 9 and on up to 81 ≥ 80 after 28 rising ticks.
            if ((effect.delay <= 0) && (effect.step < effect.maxStep))
            {
              effect.speed = ((short)(effect.speed + 1));
              effect.speed = effect.speed > 3 ? (short)3 : effect.speed;
              effect.step += effect.speed;
              if (effect.step >= effect.maxStep) {
                effect.active = false;
              }
            }
            break;
          case 13: 
            // While delay is not 100, step climbs every fourth frame with no end check and nothing
            // is drawn; with delay 100 it advances each tick through screenFrames and ends at the
            // last index.
            if (effect.delay != 100)
            {
              if (GameScreen.frameCounter % 4 == 0)
              {
                effect.step = ((byte)(effect.step + 1));
              }
            }
            else if (effect.step >= ImageAssets.screenFrames.length - 1) {
              effect.active = false;
            } else {
              if (GameScreen.frameCounter % 1 == 0)
              {
                effect.step = ((byte)(effect.step + 1));
              }
            }
            break;
          default: 
            break;
          }
        }
      }
      // drop finished effects
      if ((effects != null) && (effects.size() > 0))
      {
        // After a removal the next element shifts into index, so index is stepped back to check it
        // as well.
        for (int index = 0; index < effects.size(); index++) {
          if (!((Effect)effects.elementAt(index)).active)
          {
            effects.removeElementAt(index);
            index--;
          }
        }
      }
    }
  }
  
  /**
   * Draws each active effect at x, y minus MapRenderer.scrollX and scrollY; numbers and text are
   * also lifted by step.
   */
  public static void render(Graphics graphics)
  {
    if ((effects != null) && (effects.size() > 0))
    {
      int count;
      if ((count = effects.size()) <= 0) {
        return;
      }
      for (int index = 0; index < count; index++)
      {
        Effect effect;
        if ((effect = (Effect)effects.elementAt(index)).active)
        {
          switch (effect.type)
          {
          case 1: 
            // The offset is half of digitCount × 14, e.g. 3 digits give (3>>1)*14+7 = 21 and 4
            // digits give (4>>1)*14 = 28.
            DrawUtil.drawNumber(graphics, ImageAssets.smallDigits, effect.value, effect.x - (effect.digitCount % 2 == 0 ? (effect.digitCount >> 1) * 14 : (effect.digitCount >> 1) * 14 + 7) - MapRenderer.scrollX, effect.y - effect.step - MapRenderer.scrollY, ImageAssets.smallDigits.getWidth() / 10, ImageAssets.smallDigits.getHeight());
            break;
          case 2: 
            // Same centring with 18 per digit, e.g. 27 for 3 digits.
            DrawUtil.drawNumber(graphics, ImageAssets.critNumber, effect.value, effect.x - (effect.digitCount % 2 == 0 ? (effect.digitCount >> 1) * 18 : (effect.digitCount >> 1) * 18 + 9) - MapRenderer.scrollX, effect.y - effect.step - MapRenderer.scrollY, ImageAssets.critNumber.getWidth() / 10, ImageAssets.critNumber.getHeight());
            break;
          case 3: 
            // Only types 3 and 6 pass flipped; types 4, 5 and 7 always draw unflipped.
            DrawUtil.drawSprite(graphics, ImageAssets.selfHitAnim, effect.x - MapRenderer.scrollX, effect.y - MapRenderer.scrollY, 0, effect.step, effect.flipped);
            break;
          case 4: 
            DrawUtil.drawSprite(graphics, ImageAssets.originHitAnim, effect.x - MapRenderer.scrollX, effect.y - MapRenderer.scrollY, effect.action, effect.step, false);
            break;
          case 5: 
            DrawUtil.drawSprite(graphics, ImageAssets.critAnim, effect.x - MapRenderer.scrollX, effect.y - MapRenderer.scrollY, effect.action, effect.step, false);
            if (!effect.bannerDone) {
              // The banner sits at fixed screen position 140,180 and is not shifted by scroll.
              DrawUtil.drawSprite(graphics, ImageAssets.critBackAnim, 140, 180, 0, effect.bannerFrame, false);
            }
            break;
          case 6: 
            DrawUtil.drawSprite(graphics, ImageAssets.backHitAnim, effect.x - MapRenderer.scrollX, effect.y - MapRenderer.scrollY, 0, effect.step, effect.flipped);
            break;
          case 7: 
            DrawUtil.drawSprite(graphics, ImageAssets.deathAnim, effect.x - MapRenderer.scrollX, effect.y - MapRenderer.scrollY, 0, effect.step, false);
            break;
          case 10: 
            // The text is centred on x by subtracting half its stringWidth in GameScreen.font.
            DrawUtil.drawOutlinedString(graphics, effect.text, effect.x - (GameScreen.font.stringWidth(effect.text) >> 1) - MapRenderer.scrollX, effect.y - effect.step - MapRenderer.scrollY, 16777215, 9831827, 0, GameScreen.font);
            break;
          case 8: 
            DrawUtil.drawOutlinedString(graphics, effect.text, effect.x - (GameScreen.font.stringWidth(effect.text) >> 1) - MapRenderer.scrollX, effect.y - effect.step - MapRenderer.scrollY, 16777215, 997083, 0, GameScreen.font);
            break;
          case 9: 
            DrawUtil.drawOutlinedString(graphics, effect.text, effect.x - (GameScreen.font.stringWidth(effect.text) >> 1) - MapRenderer.scrollX, effect.y - effect.step - MapRenderer.scrollY, 16777215, 9831827, 0, GameScreen.font);
            break;
          case 13: 
            if (effect.delay == 100) {
              // Anchor 3 is HCENTER|VCENTER in MIDP Graphics, so the frame is centred on the
              // screen.
              graphics.drawImage(ImageAssets.screenFrames[effect.step], GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);
            }
            break;
          // Types 11 and 12 draw nothing.
          case 11: 
          case 12: 
          }
        }
      }
    }
  }
}
