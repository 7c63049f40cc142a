/*
 * Holds one frame rectangle that SpriteData.parseFrames reads from a 12-byte record.
 */
package app.model;

public final class SpriteFrame
{
  public short frameIndex;
  public byte layer;
  public short offsetX;
  public short offsetY;
  public byte flipX;
  public byte flipY;
  public short width;
  public short height;
}
