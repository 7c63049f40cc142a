package app.model;

public final class SpriteEvent
{
  public short eventId;    // the event identifier stored in the sprite data

  /**
   * layoutFrame adds data.frames[0] to these to place hit boxes.
   */
  short posX;
  short posY;
  SpriteParam[] params;
}
