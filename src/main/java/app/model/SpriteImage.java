/*
 * Holds an image entry's kind byte and resolved path from SpriteData.parseImages.
 */
package app.model;

import javax.microedition.lcdui.Image;

public final class SpriteImage
{
  public byte kind;
  public String path;
  public Image image;
}
