package xj.fm.event;

import java.util.Vector;

import app.save.FrameRect;

public final class SpawnEvent extends Event
{
  public int index = -1;
  public Vector nodes, links;
  public FrameRect params;
  public byte kind;
  
  /**
   * typeCode is ignored and the type is always 1. The event is created already consumed.
   */
  public SpawnEvent(short typeCode, int index, short x, short y, short width, short height, byte kind)
  {
    super((short)1);
    consumed = true;
    this.index = index;
    params = new FrameRect();
    params.x = x;
    params.y = y;
    params.width = width;
    params.height = height;
    this.kind = kind;
  }
}
