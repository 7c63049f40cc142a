/*
 * Keeps the sprite instances of a stage, read from a text resource, and draws them or lays out
 * their hit boxes by instance id. loadInstances fills the static instances array that findInstance
 * scans, so it must run before draw or layoutFrame. Both resolve the sheet through
 * SpriteSheetEntry.findSheet, and draw subtracts the map scroll from the position. Sprites 12, 18,
 * 47 and 14 use static offsets and flags shared by every instance: tickShake and tickSway move the
 * offsets, draw steps the animation and hold cycles, and layoutFrame applies the same offsets so a
 * hit box follows the drawn image.
 */
package app.model;

import app.game.enemy.Hero;
import app.game.enemy.RoleBase;
import app.save.DrawUtil;
import app.save.FrameRect;
import app.save.MapData;
import javax.microedition.lcdui.Graphics;
import xj.fm.screen.GameScreen;

public final class MapSprite
{
  public static MapSprite[]  instances;// array of animation instances for sprites in a stage

  private int  instanceId;   // ID of this instance, matched by findInstance
  public int  spriteId;     // ID of the animation
  public byte action;       // animation action ID
  /**
   * draw shows this fixed cell for sprites 12, 18 and 47 in every action but 3, and for sprite 14
   * in action 0; layoutFrame always uses it to pick the box.
   */
  private short frame;      // animation frame ID

  /**
   * Static, so every instance in action 3 shares one cycle: while active, cell 0 of action 3 stays
   * until animationDone is true, then action 4 plays once; active false starts the 60-tick wait.
   */
  public static boolean animationDone = false;
  public static boolean active        = true;


  /**
   * Linear scan returning the first instance whose instanceId matches, or null; instances must
   * already be loaded.
   */
  private static MapSprite findInstance( int instanceId )
  { for ( int count = instances.length, index = 0; index < count; index++ )
      if ( instanceId == instances[index].instanceId )
        return instances[index];

    return null;
  }


  /**
   * tickShake walks this signed offset one unit per call; sprites 12, 18 and 47 add it to x in
   * action 1 and to y in action 2, and subtract it in actions 5 and 6, in both draw and
   * layoutFrame.
   */
  private static short shakeOffset;
  public static boolean shakeReverse;
  /**
   * Sway offset for sprite 14, moved by tickSway; added to x in action 1 and subtracted in action
   * 4.
   */
  private static short swayOffset;
  private static boolean swayReverse;

  /**
   * animFrame is the playing cell of the action-3 cycle and waitTicks counts the pause after it
   * ends.
   */
  private static byte animFrame;
  private static byte waitTicks;
  /**
   * Hold cycle of sprite 14: engaged is set by tickSway at either end of the sway, holding marks
   * that the grab stage may run, released marks the let-go stage, stepIndex is the cell within
   * that stage and counter counts calls spent on or past cell 3.
   */
  private static boolean holding;
  private static boolean released;
  private static byte counter;
  private static byte stepIndex;
  private static boolean engaged;


  /**
   * The shared counters change on every call, so two instances of the same sprite drawn in one
   * tick advance them twice.
   */
  public static void draw( Graphics g, short posX, short posY, int instanceId, Hero hero )
  { MapSprite instance = MapSprite.findInstance(instanceId);
    MapData data = SpriteSheetEntry.findSheet(instance.spriteId);

    switch ( instance.spriteId )
    { default:
        DrawUtil.drawSprite( g, data, posX - MapRenderer.scrollX, posY - MapRenderer.scrollY, instance.action, GameScreen.frameCounter /2 % MapData.cellCount(data, 0), false ); // 2-tick interval animation
        break;
      case 9:
      {
        // Draws as the default branch does, again with the cell count of action 0.
        DrawUtil.drawSprite( g, data, posX - MapRenderer.scrollX, posY - MapRenderer.scrollY, instance.action, GameScreen.frameCounter /2 % MapData.cellCount(SpriteSheetEntry.findSheet(instance.spriteId), 0), false ); // 2-tick interval animation
      }
      break;

      case 47:
      case 18:
      case 12:
      {
        // Action 0 stays put; 1 and 5 shift along x and 2 and 6 along y by shakeOffset, in
        // opposite directions, each with the fixed cell from frame.
        switch ( instance.action )
        { case 0 : DrawUtil.drawSprite( g, data, posX - MapRenderer.scrollX, posY - MapRenderer.scrollY, 0, instance.frame, false );
          break;
          case 1 : DrawUtil.drawSprite( g, data, posX - MapRenderer.scrollX + shakeOffset, posY - MapRenderer.scrollY, 1, instance.frame, false );
          break;
          case 2 : DrawUtil.drawSprite( g, data, posX - MapRenderer.scrollX, posY - MapRenderer.scrollY + shakeOffset, 2, instance.frame, false );
          break;
          case 3 :
          {
            if ( active == true )
            {
              if ( animationDone == false )
              {
                // Until animationDone is true only the still cell 0 of action 3 is drawn.
                DrawUtil.drawSprite( g, data, posX - MapRenderer.scrollX, posY - MapRenderer.scrollY, 3, 0, false );
              }
              else
              {
                DrawUtil.drawSprite( g, data, posX - MapRenderer.scrollX, posY - MapRenderer.scrollY, instance.action + 1, animFrame, false );
                // animFrame advances on ticks divisible by 3 and stops at the last cell of action
                // 4; with 5 cells it goes from 0 to 4 in about 12 ticks.
                if ( GameScreen.frameCounter %3 == 0 )
                {
                  if ( animFrame < MapData.cellCount(data, 4) - 1 )
                    animFrame++;
                }

                // On the last cell the cycle ends and RoleBase.hitCount is reset to 0; nothing of
                // action 3 is drawn until the wait ends.
                if ( animFrame >= MapData.cellCount(data, 4) - 1 )
                {
                  active = false;
                  RoleBase.hitCount = 0;
                }
              }
            }
            else
            {
              // wait 60 ticks before the animation can start again
              if ( waitTicks < 60 )
              {
                waitTicks++;
              }
              else
              {
                // After 60 counting calls this one restarts the cycle from the still cell.
                waitTicks = 0;
                active = true;
                animationDone = false;
                animFrame = 0;
              }
            }
          }
          break;
          case 5 : DrawUtil.drawSprite( g, data, posX - MapRenderer.scrollX - shakeOffset, posY - MapRenderer.scrollY, 5, instance.frame, false );
          break;
          case 6 : DrawUtil.drawSprite( g, data, posX - MapRenderer.scrollX, posY - MapRenderer.scrollY - shakeOffset, 6, instance.frame, false );
          break;
        }
      }
      break;

      case 14:
      {
        // Sprite 14 is always drawn 20 pixels above posY, matching the -20 in layoutFrame.
        switch ( instance.action )
        { case 0 : DrawUtil.drawSprite( g, data, posX - MapRenderer.scrollX, posY - 20 - MapRenderer.scrollY, instance.action, instance.frame, false );
          break;
          case 1 :
          {
            // While not engaged, the idle animation plays at the sway offset and holding is armed,
            // so once tickSway sets engaged the grab stage runs next.
            if ( engaged == false )
            {
              DrawUtil.drawSprite( g, SpriteSheetEntry.findSheet(instance.spriteId), posX - MapRenderer.scrollX + swayOffset, posY - 20 - MapRenderer.scrollY, 1, GameScreen.frameCounter/2% MapData.cellCount(SpriteSheetEntry.findSheet(instance.spriteId), 1), false );
              holding = true;
            }
            else if ( engaged == true && holding )
            {
              // While engaged, a hero in action 22 whose hookIndex maps to 5 in hookCodes is killed.
              if ( hero.action == 22 && hero.hookIndex != -1 )
              {
                if ( MapRenderer.hookCodes[hero.hookIndex] == 5 )
                  hero.startDeath();
              }

              engaged = true;
              // Action 2 shows the grab stage at stepIndex, which advanceStep moves on after this
              // draw.
              DrawUtil.drawSprite( g, SpriteSheetEntry.findSheet(instance.spriteId), posX - MapRenderer.scrollX + swayOffset, posY - 20 - MapRenderer.scrollY, 2, stepIndex, false );

              advanceStep( 3, SpriteSheetEntry.findSheet(instance.spriteId), (byte)2 );
              // counter only grows once stepIndex reaches 3, which needs at least four cells in
              // action 2; at ten it switches to the release stage with stepIndex and counter
              // zeroed.
              if ( stepIndex >= 3 ) { counter++; }
              if ( counter >= 10 )
              {
                released = true;
                holding =  false;
                stepIndex = 0;
                counter = 0;
              }
            }
            else if ( engaged == true && released == true )
            {
              if ( hero.action == 22 && hero.hookIndex != -1 )
              {
                if ( MapRenderer.hookCodes[hero.hookIndex] == 5 )
                  hero.startDeath();
              }

              // The release stage plays action 3 cells from 0 in the same way.
              DrawUtil.drawSprite( g, SpriteSheetEntry.findSheet(instance.spriteId), posX - MapRenderer.scrollX + swayOffset, posY - 20 - MapRenderer.scrollY, 3, stepIndex, false );

              advanceStep( 3, SpriteSheetEntry.findSheet(instance.spriteId), (byte)3 );
              if ( stepIndex >= 3 ) { counter++; }
              // After three calls on cell 3 or later every flag is cleared, engaged included, so
              // tickSway may reverse again.
              if ( counter >= 3 )
              {
                released = false;
                holding =  false;
                engaged =  false;
                stepIndex = 0;
                counter = 0;
              }
            }
          }
          break;
          case 4 :
          {
            // Mirror of action 1 with the sway offset subtracted; the same shared flags drive it.
            if ( engaged == false )
            {
              DrawUtil.drawSprite( g, SpriteSheetEntry.findSheet(instance.spriteId), posX - MapRenderer.scrollX - swayOffset, posY - 20 - MapRenderer.scrollY, 4, GameScreen.frameCounter/2% MapData.cellCount(SpriteSheetEntry.findSheet(instance.spriteId), 4), false );
              holding = true;
            }
            else if ( engaged == true && holding )
            {
              if ( hero.action == 22 && hero.hookIndex != -1 )
              {
                if ( MapRenderer.hookCodes[hero.hookIndex] == 5 )
                  hero.startDeath();
              }

              engaged = true;

              // Here the step advances before drawing, so a new cell shows on the tick it is
              // reached.
              advanceStep( 3, SpriteSheetEntry.findSheet(instance.spriteId), (byte)2 );
              DrawUtil.drawSprite( g, SpriteSheetEntry.findSheet(instance.spriteId), posX - MapRenderer.scrollX - swayOffset, posY - 20 - MapRenderer.scrollY, 2, stepIndex, false );

              if ( stepIndex >= 3 ) { counter++; }
              if ( counter >= 10 )
              {
                released = true;
                holding =  false;
                stepIndex = 0;
                counter = 0;
              }
            }
            else if ( engaged == true && released == true )
            {
              if ( hero.action == 22 && hero.hookIndex != -1 )
              {
                if ( MapRenderer.hookCodes[hero.hookIndex] == 5 )
                  hero.startDeath();
              }

              advanceStep( 3, SpriteSheetEntry.findSheet(instance.spriteId), (byte)3 );
              DrawUtil.drawSprite( g, SpriteSheetEntry.findSheet(instance.spriteId), posX - MapRenderer.scrollX - swayOffset, posY - 20 - MapRenderer.scrollY, 3, stepIndex, false );

              if ( stepIndex >= 3 ) { counter++; }
              // Unlike action 1, the release stage here lasts ten counted calls before all flags
              // clear.
              if ( counter >= 10 )
              {
                released = false;
                holding =  false;
                engaged =  false;
                stepIndex = 0;
                counter = 0;
              }
            }
          }
          break;
        }
      }
      break;
    }
  }

  /**
   * Moves stepIndex on by one on ticks divisible by 3, stopping at the last cell of the given
   * action; with 4 cells it stops at 3.
   */
  private static void advanceStep( int intervalInFrames, MapData data, byte action )
  { if ( GameScreen.frameCounter %3 == 0 ) // change frame interval
      if ( stepIndex < MapData.cellCount(data, action) - 1 )
        stepIndex++;
  }

  /**
   * Returns null when there is no instance or the box has zero width. When the event id differs
   * from the instance id, the box is returned unmoved.
   */
  public static FrameRect layoutFrame( byte instanceId, SpriteEvent e )
  { // Instance ID Condition
    MapSprite instance;
    if ((instance = MapSprite.findInstance(instanceId)) == null)
      return null;

    // Body
    MapData data = SpriteSheetEntry.findSheet(instance.spriteId);
    // The box comes from the instance's fixed action and frame, not the timed cell that draw
    // shows.
    FrameRect hb = MapData.getFrameBox(data, instance.action, instance.frame, false, false);
    if (hb.width == 0)
      return null;

    if (e.eventId != instance.instanceId)
      return hb;

    switch (instance.spriteId) {
      default:
        // The event position plus the first two values of data.frames[0] places the box; no scroll
        // is applied here.
        hb.setPosition(e.posX + data.frames[0][0], e.posY + data.frames[0][1]);
        break;

      case 12:
      case 18:
      case 47:
      {
        // Offsets mirror draw for each action; action 3 gets none, and any unlisted action leaves
        // the box where getFrameBox put it.
        switch ( instance.action )
        {
          default:
            break;

          case 0 : hb.setPosition( e.posX + data.frames[0][0], e.posY + data.frames[0][1] ); break;
          case 1 : hb.setPosition( e.posX + data.frames[0][0] + shakeOffset, e.posY + data.frames[0][1] ); break;
          case 2 : hb.setPosition( e.posX + data.frames[0][0], e.posY + data.frames[0][1] + shakeOffset ); break;
          case 3 : hb.setPosition( e.posX + data.frames[0][0], e.posY + data.frames[0][1] );break;
          case 5 : hb.setPosition( e.posX + data.frames[0][0] - shakeOffset, e.posY + data.frames[0][1] ); break;
          case 6 : hb.setPosition( e.posX + data.frames[0][0], e.posY + data.frames[0][1] - shakeOffset ); break;
        }
      }
      break;

      case 14:
      {
        switch ( instance.action )
        {
          default:
            break;

          // The -20 matches the lift applied in draw.
          case 0	 : hb.setPosition( e.posX + data.frames[0][0], e.posY - 20 + data.frames[0][1] );break;
          case 1 : hb.setPosition( e.posX + data.frames[0][0] + swayOffset, e.posY - 20 + data.frames[0][1] );break;
          case 4 : hb.setPosition( e.posX + data.frames[0][0] - swayOffset, e.posY - 20 + data.frames[0][1] );break;
        }
      }
      break;
    }
    return hb;
  }

  // Moves the shake offset back and forth between -96 and 96 on stage 47.
  public static void tickShake()
  {
    // Runs only while state is 47; elsewhere shakeOffset keeps its value. A full sweep takes 192
    // calls, and the call after reaching an end only flips direction without moving.
    if ( xj.fm.game.GameScreen.state == 47 )
    {
      if ( shakeReverse )
      {
        if ( shakeOffset >= 96 )
          shakeReverse = !shakeReverse;
        else
          shakeOffset++;
      }
      else
      {
        if ( shakeOffset <= -96 )
          shakeReverse = !shakeReverse;
        else
          shakeOffset--;
      }
    }
  }

  // Moves the sway offset between -48 and 48 on stage 47; reaching an end engages the sprite.
  public static void tickSway()
  {
    if ( xj.fm.game.GameScreen.state == 47 )
    {
      // Reaching 48 or -48 sets engaged, and the direction flips only after draw's release stage
      // clears engaged, so the sprite holds at that end meanwhile.
      if ( swayReverse )
      {   if ( swayOffset >= 48 )
      { if ( engaged == false ) swayReverse = !swayReverse;
      } else {
        if ( ++swayOffset == 48 ) engaged = true;
      }
      } else {
        if ( swayOffset <= -48 )
        {
          if ( engaged == false )
            swayReverse = !swayReverse;
        }
        else
        {
          if ( --swayOffset == -48 )
            engaged = true;
        }
      }
    }
  }


  public static void loadInstances()
  {
    // Missing or empty text leaves instances as it was.
    String text = DrawUtil.readText( "/provide/mapsprite.txt" );
    if ( text == null || text.equals("") )
      return;

    // count
    String instanceCount = DrawUtil.extractValue( text, "@count", "\r\n" );
    // @count sets the array size; Integer.parseInt throws NumberFormatException on non-numeric
    // text, which propagates from here.
    instances = new MapSprite[Integer.parseInt(instanceCount)];

    // records:
    int index, scanIndex, temp, beginIndex, endIndex;
    for ( index = 0, endIndex = 0, scanIndex = 0; index < instances.length; index++, scanIndex = endIndex )
    {
      // Each record runs from the next "@sprite" to the following line break, searching on from
      // the end of the previous record, so records are taken in file order.
      beginIndex = text.indexOf("@sprite",scanIndex);
      endIndex = text.indexOf("\r\n",beginIndex);

      // Starting one character in drops the leading @ of the tag.
      String record = text.substring(beginIndex+1, endIndex);

      // A missing @id or @aniId leaves -1; a missing @action or @frame leaves 0.
      temp = -1;
      String idText = DrawUtil.extractValue(record, "@id", "|");
      if ( idText != null && !idText.equals("") )
        temp = Integer.parseInt(idText);
      int instanceId = temp;

      temp = -1;
      String aniIdText = DrawUtil.extractValue(record, "@aniId", "|");
      if ( aniIdText != null && !aniIdText.equals("") )
        temp = Integer.parseInt(aniIdText);
      int spriteId = temp;

      temp = 0;
      String actionText = DrawUtil.extractValue(record, "@action", "|");
      if ( actionText != null && !actionText.equals("") )
        temp = Byte.parseByte(actionText);

      // Byte.parseByte accepts only -128 to 127; other values throw NumberFormatException.
      byte action = (byte)temp;

      temp = 0;
      String frameText = DrawUtil.extractValue(record, "@frame", "|");
      if ( frameText != null && !frameText.equals("") )
        temp = Short.parseShort(frameText);

      short frame = (short)temp;

      MapSprite instance = new MapSprite();
      instances[index] = instance;
      instances[index].instanceId  = instanceId; // instanceId
      instances[index].spriteId    = spriteId; // spriteId
      instances[index].action      = action; // action
      instances[index].frame       = frame;  // frame setting
    }

  }
}
