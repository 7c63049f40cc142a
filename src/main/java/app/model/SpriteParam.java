package app.model;

/**
 * One per event param. Only the type survives loading.
 */
public final class SpriteParam
{
  // Used by SpriteData.parseEvents to store the parsed param type while iterating the event section.
  public short type;
}
