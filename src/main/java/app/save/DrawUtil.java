package app.save;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import xj.fm.screen.GameScreen;

/**
 * Static helpers shared by every screen: text resources and their "@key=value" format, image
 * loading, frame and strip drawing, outlined text, rectangle tests, random numbers and key masks.
 */
public final class DrawUtil
{

	private static final Random random = new Random();

	/**
	 * For each MIDP transform (Sprite.TRANS_NONE ... TRANS_MIRROR_ROT90), the transform that also
	 * mirrors the result horizontally.
	 */
	private static final int[] MIRRORED = { 2, 3, 0, 1, 5, 4, 7, 6 };

	// ---- Text resources ----

	/**
	 * Reads a whole resource as UTF-8 text. A leading byte order mark is dropped. A missing or
	 * unreadable resource gives "".
	 */
	public static String readText(final String path)
	{
		try
		{
			final InputStream inputStream = DrawUtil.class.getResourceAsStream(path);
			if (inputStream == null)
			{
				return "";
			}
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
			final byte[] chunk = new byte[256];
			int read;
			while ((read = inputStream.read(chunk)) != -1)
			{
				buffer.write(chunk, 0, read);
			}
			inputStream.close();

			final byte[] bytes = buffer.toByteArray();
			int start = 0;
			if (bytes.length >= 3 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB
							&& bytes[2] == (byte) 0xBF)
			{
				start = 3;
			}
			return new String(bytes, start, bytes.length - start, "UTF-8");
		} catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Returns the value of "key=" in text: from just after the "=" up to the next end marker, or
	 * to the end of the text when no marker follows. The "=" is part of the match, so "@count"
	 * does not find "@countTypeItem=". A missing key gives "".
	 */
	public static String extractValue(final String text, final String key, final String end)
	{
		final String match = key + "=";
		final int keyIndex = text.indexOf(match);
		if (keyIndex == -1)
		{
			return "";
		}
		final int start = keyIndex + match.length();
		int stop = text.indexOf(end, start);
		if (stop == -1)
		{
			stop = text.length();
		}
		return text.substring(start, stop);
	}

	/**
	 * Reads one "key=value" line of a resource.
	 */
	public static String readValue(final String path, final String key)
	{
		return extractValue(readText(path), key, "\r\n");
	}

	/**
	 * Breaks text into lines no wider than width, one character at a time. "\n" always breaks
	 * and "\r" is dropped. With markup, "&" also breaks and "#" (the title marks) is not shown.
	 */
	public static String[] wrapText(final String text, final Font font, final int width,
					final boolean markup)
	{
		final Vector lines = new Vector();
		final StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++)
		{
			final char c = text.charAt(i);
			if (c == '\r' || markup && c == '#')
			{
				continue;
			}
			if (c == '\n' || markup && c == '&')
			{
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
				continue;
			}
			final int charWidth = font.charWidth(c);
			if (line.length() > 0 && lineWidth + charWidth > width)
			{
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
			}
			line.append(c);
			lineWidth += charWidth;
		}
		if (line.length() > 0)
		{
			lines.addElement(line.toString());
		}
		final String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// ---- Images ----

	/**
	 * Loads an image, or returns null when it is missing or cannot be decoded. "//" in the path
	 * (a folder prefix ending in "/" joined to a name starting with "/") is read as "/".
	 */
	public static Image loadImage(final String path)
	{
		String resource = path;
		int index;
		while ((index = resource.indexOf("//")) != -1)
		{
			resource = resource.substring(0, index) + resource.substring(index + 1);
		}
		try
		{
			return Image.createImage(resource);
		} catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Loads the image only when nothing is held yet: a held image is returned as it is.
	 */
	public static Image loadImage(final Image cached, final String path)
	{
		if (cached != null)
		{
			return cached;
		}
		return loadImage(path);
	}

	/**
	 * The folder part of a resource path, with its trailing "/": "/main/zhujue.ani" gives
	 * "/main/" and "/baoji.ani" gives "/".
	 */
	public static String getPathPrefix(final String path)
	{
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	// ---- Drawing ----

	/**
	 * Draws one frame of an animation with (x, y) as its origin. An out-of-range group or frame
	 * falls back to 0, as in MapData.getFrameRect. Mirrored frames are flipped about x. Null or
	 * released data draws nothing.
	 */
	public static void drawSprite(final Graphics g, final MapData anim, final int x, final int y,
					final int group, final int frame, final boolean mirror)
	{
		if (anim == null || anim.layout == null)
		{
			return;
		}
		final int actualGroup = group >= anim.layout.length ? 0 : group;
		final int actualFrame = frame >= anim.layout[actualGroup].length ? 0 : frame;
		final short[][] parts = anim.frameParts[anim.layout[actualGroup][actualFrame]];
		for (int i = 0; i < parts.length; i++)
		{
			final short[] part = parts[i];
			final short[] sprite = anim.sprites[part[0]];
			final Image image = anim.images[sprite[4]];
			if (image == null)
			{
				continue;
			}
			int transform = part[3];
			int partX = x + part[1];
			if (mirror)
			{
				// Transforms 4 to 7 turn the region by 90 degrees, so its drawn width is the
				// source height.
				final int drawnWidth = transform >= 4 ? sprite[3] : sprite[2];
				partX = x - part[1] - drawnWidth;
				transform = MIRRORED[transform];
			}
			drawRegion(g, image, sprite[0], sprite[1], sprite[2], sprite[3], transform, partX,
							y + part[2], Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Graphics.drawRegion with the region cut to the image, so a region running past an edge
	 * draws the part inside. An empty region or a null image draws nothing; anchor 0 is
	 * TOP|LEFT.
	 */
	public static void drawRegion(final Graphics g, final Image img, int srcX, int srcY, int w,
					int h, final int transform, final int dstX, final int dstY, int anchor)
	{
		if (img == null)
		{
			return;
		}
		if (srcX < 0)
		{
			w += srcX;
			srcX = 0;
		}
		if (srcY < 0)
		{
			h += srcY;
			srcY = 0;
		}
		if (srcX + w > img.getWidth())
		{
			w = img.getWidth() - srcX;
		}
		if (srcY + h > img.getHeight())
		{
			h = img.getHeight() - srcY;
		}
		if (w <= 0 || h <= 0)
		{
			return;
		}
		if (anchor == 0)
		{
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		g.drawRegion(img, srcX, srcY, w, h, transform, dstX, dstY, anchor);
	}

	/**
	 * Draws cell index of a sheet of cellW x cellH cells, counted left to right, then top to
	 * bottom. A one-row strip or a one-column strip are the usual cases.
	 */
	public static void drawGlyph(final Graphics g, final Image img, final int x, final int y,
					final int cellW, final int cellH, final int index)
	{
		if (img == null || cellW <= 0 || cellH <= 0)
		{
			return;
		}
		int columns = img.getWidth() / cellW;
		if (columns < 1)
		{
			columns = 1;
		}
		drawRegion(g, img, index % columns * cellW, index / columns * cellH, cellW, cellH, 0, x,
						y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the left w pixels of row `row` of an image cut into rows h high, for bars filled
	 * partly and for the first column of a sheet.
	 */
	public static void drawBar(final Graphics g, final Image img, final int x, final int y,
					final int w, final int h, final int row)
	{
		drawRegion(g, img, 0, row * h, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws value in decimal from a sheet whose cell d is digit d, left to right from x with no
	 * gap. Returns the width drawn.
	 */
	public static short drawNumber(final Graphics g, final Image digits, final int value,
					final int x, final int y, final int digitW, final int digitH)
	{
		final String text = String.valueOf(value);
		int count = 0;
		for (int i = 0; i < text.length(); i++)
		{
			final char c = text.charAt(i);
			if (c >= '0' && c <= '9')
			{
				drawGlyph(g, digits, x + count * digitW, y, digitW, digitH, c - '0');
				count++;
			}
		}
		return (short) (count * digitW);
	}

	/**
	 * The number of decimal digits of value; 0 has one.
	 */
	public static int numberWidth(final int value)
	{
		int count = 1;
		for (int rest = Math.abs(value / 10); rest > 0; rest /= 10)
		{
			count++;
		}
		return count;
	}

	/**
	 * Appends the decimal digits of value to out as Integers, most significant first.
	 */
	public static void splitDigits(final int value, final Vector out)
	{
		final String text = String.valueOf(value);
		for (int i = 0; i < text.length(); i++)
		{
			final char c = text.charAt(i);
			if (c >= '0' && c <= '9')
			{
				out.addElement(new Integer(c - '0'));
			}
		}
	}

	/**
	 * Draws s with its top-left at (x, y) through BitmapFont, first in outlineColor one pixel
	 * left, right, up and down, then in color.
	 */
	public static void drawText(final Graphics g, final String s, final int x, final int y,
					final int color, final int outlineColor)
	{
		BitmapFont.drawText(g, s, x - 1, y, outlineColor);
		BitmapFont.drawText(g, s, x + 1, y, outlineColor);
		BitmapFont.drawText(g, s, x, y - 1, outlineColor);
		BitmapFont.drawText(g, s, x, y + 1, outlineColor);
		BitmapFont.drawText(g, s, x, y, color);
	}

	/**
	 * Draws s in font, first in outlineColor one pixel left, right, up and down, then in color.
	 */
	public static void drawOutlinedString(final Graphics g, final String s, final int x,
					final int y, final int color, final int outlineColor, final int anchor,
					final Font font)
	{
		g.setFont(font);
		g.setColor(outlineColor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Sets the system font at the canvas size in the given style (Font.STYLE_*).
	 */
	public static void setTextStyle(final Graphics g, final int style)
	{
		g.setFont(Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL));
	}

	// ---- Screen and clip ----

	/**
	 * Called first in Canvas.paint: puts the origin back at the screen's top-left corner and
	 * the clip over the whole screen, whatever the last frame left.
	 */
	public static void bindGraphics(final Graphics g)
	{
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		resetClip(g);
	}

	/**
	 * Fills the whole screen with rgb.
	 */
	public static void fillBackground(final Graphics g, final int rgb)
	{
		resetClip(g);
		g.setColor(rgb);
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	/**
	 * Restores the full-screen clip.
	 */
	public static void resetClip(final Graphics g)
	{
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	/**
	 * Outlines r in rgb, shifted by the scroll offset. A null rectangle draws nothing.
	 */
	public static void drawFrameRect(final Graphics g, final int rgb, final FrameRect r,
					final int scrollX, final int scrollY)
	{
		if (r == null)
		{
			return;
		}
		g.setColor(rgb);
		g.drawRect(r.x - scrollX, r.y - scrollY, r.width, r.height);
	}

	// ---- Rectangles ----

	/**
	 * True when the two rectangles share an area. Rectangles that only touch along an edge do
	 * not overlap: a rectangle covers x up to, but not including, x + width. Null never
	 * overlaps.
	 */
	public static boolean intersects(final FrameRect a, final FrameRect b)
	{
		if (a == null || b == null)
		{
			return false;
		}
		return a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height
						&& b.y < a.y + a.height;
	}

	/**
	 * The centre {x, y} of the area two overlapping rectangles share.
	 */
	public static int[] hitPoint(final FrameRect a, final FrameRect b)
	{
		final int left = Math.max(a.x, b.x);
		final int right = Math.min(a.x + a.width, b.x + b.width);
		final int top = Math.max(a.y, b.y);
		final int bottom = Math.min(a.y + a.height, b.y + b.height);
		return new int[] { (left + right) / 2, (top + bottom) / 2 };
	}

	/**
	 * 0 when from's centre lies left of self's centre, 1 when it lies right, -1 when they are
	 * level.
	 */
	public static byte sideOf(final FrameRect from, final FrameRect self)
	{
		final int fromCentre = from.x + from.width / 2;
		final int selfCentre = self.x + self.width / 2;
		if (fromCentre < selfCentre)
		{
			return 0;
		}
		if (fromCentre > selfCentre)
		{
			return 1;
		}
		return -1;
	}

	// ---- Numbers ----

	/**
	 * A random value from 0 to n - 1.
	 */
	public static int randomInt(final int n)
	{
		return Math.abs(random.nextInt() % n);
	}

	/**
	 * A random value from -(n - 1) to n - 1.
	 */
	public static int randomOffset(final int n)
	{
		return random.nextInt() % n;
	}

	/**
	 * A random value from base to base + count - 1.
	 */
	public static int randomRange(final int count, final int base)
	{
		return base + randomInt(count);
	}

	/**
	 * speed * cos(angle) in 8.8 fixed point; angle is in degrees.
	 */
	public static int lookupStepX(final int speed, final int angle)
	{
		return (int) (speed * Math.cos(Math.toRadians(angle)) * 256);
	}

	/**
	 * speed * sin(angle) in 8.8 fixed point; angle is in degrees.
	 */
	public static int lookupStepY(final int speed, final int angle)
	{
		return (int) (speed * Math.sin(Math.toRadians(angle)) * 256);
	}

	/**
	 * 2 / tan(angle), rounded and at least 1, for a launch angle in degrees. Callers divide a
	 * distance by it and halve the result, which gives the peak of a throw at that angle,
	 * distance * tan(angle) / 4: 45 degrees gives 2, so a distance of 100 peaks at 25.
	 */
	public static int angleFactor(final int angle)
	{
		final int factor = (int) (2 / Math.tan(Math.toRadians(angle)) + 0.5);
		return factor < 1 ? 1 : factor;
	}

	// ---- Keys ----

	/**
	 * The bit a key sets in the canvas key masks: digits 0-9 bits 0-9, up, down, left, right
	 * and fire bits 10-14, the left and right soft keys bits 15 and 16, '*' bit 17 and '#'
	 * bit 18. 2, 4, 6 and 8 also set up, left, right and down, as the hero and the menus only
	 * poll the direction bits; 5 keeps its own bit, which talks and saves apart from fire.
	 * Other keys give 0.
	 */
	public static int getKeyMask(final int keyCode)
	{
		switch (keyCode)
		{
			case Canvas.KEY_NUM2:
				return 1 << 2 | 1 << 10;
			case Canvas.KEY_NUM4:
				return 1 << 4 | 1 << 12;
			case Canvas.KEY_NUM6:
				return 1 << 6 | 1 << 13;
			case Canvas.KEY_NUM8:
				return 1 << 8 | 1 << 11;
			case -1:
				return 1 << 10;
			case -2:
				return 1 << 11;
			case -3:
				return 1 << 12;
			case -4:
				return 1 << 13;
			case -5:
				return 1 << 14;
			case -6:
				return 1 << 15;
			case -7:
				return 1 << 16;
			case Canvas.KEY_STAR:
				return 1 << 17;
			case Canvas.KEY_POUND:
				return 1 << 18;
			default:
				if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
				{
					return 1 << keyCode - Canvas.KEY_NUM0;
				}
				return 0;
		}
	}
}
