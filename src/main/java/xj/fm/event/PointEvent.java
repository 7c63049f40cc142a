package xj.fm.event;

public final class PointEvent extends Event
{
  public short posX;
  public short posY;
  public short level;
  
  /**
   * typeCode is ignored and the type is always 4.
   */
  public PointEvent(short typeCode, short posX, short posY, short level)
  {
    super((short)4);
    this.posX = posX;
    this.posY = posY;
    this.level = level;
  }
}
