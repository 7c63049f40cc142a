/*
 * Event whose type is always 4, ignoring typeCode; it carries a speed and a destination point.
 */
package xj.fm.event;

public final class PointEvent extends Event
{
  public short speed;
  public short destX;
  public short destY;
  
  public PointEvent(short typeCode, short speed, short destX, short destY)
  {
    super((short)4);
    this.speed = speed;
    this.destX = destX;
    this.destY = destY;
  }
}
