package xj.fm.event;

public final class MoveEvent extends Event
{
  public byte dir;
  public short mapId;
  public short x;
  public short y;
  
  /**
   * typeCode is ignored and the type is always 3. dir sits between mapId and x in the argument
   * list.
   */
  public MoveEvent(short typeCode, short mapId, byte dir, short x, short y)
  {
    super((short)3);
    this.mapId = mapId;
    this.dir = dir;
    this.x = x;
    this.y = y;
  }
}
