package xj.fm.event;

public final class MoveEvent extends Event
{
  public byte kind;
  public short posX;
  public short posY;
  public short posZ;
  
  /**
   * typeCode is ignored and the type is always 3. kind sits between posX and posY in the argument
   * list.
   */
  public MoveEvent(short typeCode, short posX, byte kind, short posY, short posZ)
  {
    super((short)3);
    this.posX = posX;
    this.kind = kind;
    this.posY = posY;
    this.posZ = posZ;
  }
}
