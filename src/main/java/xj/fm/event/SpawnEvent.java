/*
 * Event of fixed type 1 that starts out consumed; it records an id, a direction and a rectangle
 * built from x, y, width and height, and leaves nodes and links null.
 */
package xj.fm.event;

import java.util.Vector;

import app.save.FrameRect;

public final class SpawnEvent extends Event
{
  public int id = -1;
  public Vector nodes, links;
  public FrameRect bounds;
  public byte dir;
  
  public SpawnEvent(short typeCode, int id, short x, short y, short width, short height, byte dir)
  {
    super((short)1);
    consumed = true;
    this.id = id;
    bounds = new FrameRect();
    bounds.x = x;
    bounds.y = y;
    bounds.width = width;
    bounds.height = height;
    this.dir = dir;
  }
}
