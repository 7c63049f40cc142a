/*
 * Draws text with either the platform font or a monospaced bitmap font that is loaded once from a
 * packed resource. In bitmap mode, drawText rasterises each character into an ARGB buffer, finding
 * its glyph by binary search, and hands only the clipped part to drawRGB. measureWidth and
 * getFontHeight check the same flag, so measured sizes match what is drawn.
 */
package app.save;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import xj.fm.screen.GameScreen;

public final class BitmapFont
{

	static
	{
		final int[] gradient = { 12320512, 11206417, 10092322, 8978227,
						7864132, 6750037, 5635942, 4521847, 3407752, 2293657,
						1179562, 65467 };
	}

	/**
	 * In bitmap mode every character takes a square cell, so the width is length times fontSize:
	 * five characters at size 12 give 60.
	 */
	private static int measureWidth(final String text)
	{
		int width = 0;
		if (!GameScreen.useBitmapFont)
		{
			width = GameScreen.font.stringWidth(text);
		} else
		{
			if (text == null || text.length() == 0)
			{
				return 0;
			}
			width = (width + text.length() * BitmapFont.fontSize);
		}
		return width;
	}

	public static int getFontHeight()
	{

		if (GameScreen.useBitmapFont)
		{
			return BitmapFont.fontSize;
		}
		return GameScreen.font.getHeight();

	}

	public static void drawText(final Graphics g, final String text, final int x,
					final int y, final int color)
	{

		if (!GameScreen.useBitmapFont)
		{
			g.setColor(color);
			g.drawString(text, x, y, 0);
			return;
		}

		if (BitmapFont.glyphBits == null && GameScreen.useBitmapFont)
		{
			try
			{
				InputStream inputStream = BitmapFont.class
								.getResourceAsStream("/textHouse/myFont.bin");

				final DataInputStream dis = new DataInputStream(inputStream);

				// Resource layout is one signed byte fontSize, an int glyph count, that many int
				// codes in ascending order for findGlyph, then the packed glyph bits.
				BitmapFont.fontSize = dis.readByte();

				BitmapFont.glyphCount = dis.readInt();
				BitmapFont.glyphCodes = new int[BitmapFont.glyphCount];
				for (int i = 0; i < BitmapFont.glyphCount; i++)
				{
					BitmapFont.glyphCodes[i] = dis.readInt();
				}

				// Each row is padded to whole bytes: size 12 needs (11 >> 3) + 1 = 2 bytes per
				// row, so 24 bytes per glyph.
				final int bytesPerGlyph = BitmapFont.fontSize
								* ((BitmapFont.fontSize - 1 >> 3) + 1);
				BitmapFont.glyphBits = new byte[bytesPerGlyph * BitmapFont.glyphCount];
				dis.readFully(BitmapFont.glyphBits, 0, bytesPerGlyph
								* BitmapFont.glyphCount);
				dis.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		int previousCharWidth = 0;
		int fontHeight = BitmapFont.fontSize;
		final int textWidth = BitmapFont.measureWidth(text);

		// The buffer starts all zero, which is fully transparent, so only set bits show once
		// drawRGB blends with alpha.
		final int[] imageData = new int[textWidth * fontHeight];

		int argb = color;

		// An RGB value with no alpha, such as 0xffffff, would draw invisibly; colours that already
		// carry alpha keep it.
		if ((argb & 0xff000000) == 0)
		{
			argb |= 0xff000000;
		}
		final int bytesPerRow = (BitmapFont.fontSize - 1) / 8 + 1;
		for (int charIndex = 0; charIndex < text.length(); charIndex++)
		{
			if (charIndex == 0)
			{
				previousCharWidth = 0;
			} else
			{
				// Adds one cell per preceding character, so character k starts at column k *
				// fontSize; a character with no glyph still keeps its blank cell.
				previousCharWidth += BitmapFont.measureWidth(text.substring(
								charIndex - 1, charIndex));
			}

			final int glyphOffset;
			if ((glyphOffset = BitmapFont.findGlyph(text.charAt(charIndex))) == -1)
			{
				continue;
			}
			for (int row = 0; row < BitmapFont.fontSize; row++)
			{
				for (int byteColumn = 0; byteColumn < bytesPerRow; byteColumn++)
				{
					final int srcOffset = glyphOffset + row * bytesPerRow
									+ byteColumn;
					final int dstOffset = row * textWidth + previousCharWidth
									+ (byteColumn << 3);
					// Bits run most significant first, and the bound stops at fontSize so padding
					// bits are ignored: at size 12 the second byte of a row contributes only bits
					// 0 to 3.
					for (int bitIndex = 0; bitIndex < 8
									&& (byteColumn << 3) + bitIndex < BitmapFont.fontSize; bitIndex++)
					{
						if ((BitmapFont.glyphBits[srcOffset]
										& 128 >> bitIndex) != 0)
						{
							imageData[dstOffset + bitIndex] = argb;
						}
					}
				}
			}
		}

		// MIDP clips drawRGB, but the emulator host throws outside its screen, so only the part
		// inside the clip is handed on.
		final int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
		final int right = Math.min(x + textWidth, g.getClipX() + g.getClipWidth());
		final int bottom = Math.min(y + fontHeight, g.getClipY() + g.getClipHeight());
		if (left < right && top < bottom)
		{
			// The source offset skips rows and columns cut off at the top and left: with x = -5
			// and clip x 0, reading starts 5 pixels into each row.
			g.drawRGB(imageData, (top - y) * textWidth + left - x, textWidth, left, top,
							right - left, bottom - top, true);
		}
	}

	/**
	 * Binary search over glyphCodes, which must be sorted ascending; returns the glyph's first
	 * byte in glyphBits, or -1 when the code is absent.
	 */
	private static int findGlyph(final char character)
	{
		int low = 0;
		int high = BitmapFont.glyphCodes.length - 1;
		int middle = 0;

		while (true)
		{
			// 未找到字符
			if (low > high)
			{
				middle = -1;
				break;
			}
			middle = low + high >> 1;
			if (BitmapFont.glyphCodes[middle] == character)
			{
				break;
			}
			if (BitmapFont.glyphCodes[middle] > character)
			{
				high = middle - 1;
				continue;
			}
			if (BitmapFont.glyphCodes[middle] < character)
			{
				low = middle + 1;
			}
		}
		if (middle == -1)
		{
			return -1;
		}
		return middle * (BitmapFont.fontSize * ((BitmapFont.fontSize - 1) / 8 + 1));
	}
	private static int[] glyphCodes;
	private static byte[] glyphBits;
	private static byte fontSize;
	private static int glyphCount;
}
