/*
 * Loads a binary sprite-sheet description from a resource and answers geometry queries on it. The
 * constructor calls load, which checks a seven-byte header and then fills images, sprite
 * rectangles, frames with their parts, and layout groups that list frame indices, before deriving
 * per-frame sizes. The static getters resolve a group and cell through layout to a frame and
 * return one of its two stored boxes.
 */
package app.save;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class MapData
{

	/**
	 * The result of load is ignored, so the object is built even when the header or a read fails.
	 */
	public MapData(final String fileName)
	{
		images = null;
		imageCount = 1;
		imagePaths = null;
		sprites = null;
		frames = null;
		frameParts = null;
		layout = null;
		frameSizes = null;
		MapData.load(this, fileName);
	}

	/**
	 * Null is accepted; otherwise this object's references to the images and tables are dropped.
	 */
	public static void release(final MapData mapData)
	{
		if (mapData == null)
		{
			return;
		}

		mapData.images = null;
		mapData.imagePaths = null;
		mapData.sprites = null;
		mapData.frames = null;
		mapData.frameParts = null;
		mapData.layout = null;
	}

	/**
	 * Returns the number of frames in layout group group, or 0 for null data. group must
	 * be in range.
	 */
	public static int cellCount(final MapData data, final int group)
	{
		if (data == null)
		{
			return 0;
		}

		return data.layout[group].length;
	}

	private static boolean load(final MapData mapData, final String fileName)
	{
		try
		{
			final InputStream inputStream = MapData.class.getResourceAsStream(fileName);
			final DataInputStream dis = new DataInputStream(inputStream);

			// Image names in the file are relative to the prefix DrawUtil derives from this
			// resource path.
			final String pathPrefix = DrawUtil.getPathPrefix(fileName);

			int i = 0, j = 0;

			// 校验文件头标识与格式版本
			final byte[] fileHead = { 74, 65, 67, 75 };
			final byte[] fileVersion = { 48, 49, 48 };
			final byte[] headerBytes = new byte[fileHead.length
							+ fileVersion.length];
			dis.readFully(headerBytes);
			boolean fileHeaderOK = true;
			for (i = 0; i < fileHead.length; i++)
			{
				if (fileHead[i] != headerBytes[i])
				{
					fileHeaderOK = false;
				}

			}
			for (i = 0; i < fileVersion.length; i++)
			{
				if (fileVersion[i] != headerBytes[i + fileHead.length])
				{
					fileHeaderOK = false;
				}

			}
			// Every header byte is compared before rejecting; on a mismatch all tables stay null.
			if (!fileHeaderOK)
			{
				return false;
			}

			mapData.imageCount = dis.readByte();
			mapData.images = new Image[mapData.imageCount];
			mapData.imagePaths = new String[mapData.imageCount];

			for (i = 0; i < mapData.imageCount; i++)
			{
				final String imageName = dis.readUTF();
				mapData.imagePaths[i] = pathPrefix + imageName;
				mapData.images[i] = DrawUtil
								.loadImage(mapData.images[i], mapData.imagePaths[i]);
			}
			// Each sprite record is a byte stored at index 4 followed by four shorts at 0 to 3;
			// computeSizes reads 2 and 3 as width and height.
			mapData.sprites = new short[dis.readShort()][5];
			for (i = 0; i < mapData.sprites.length; i++)
			{
				mapData.sprites[i][4] = dis.readByte();
				mapData.sprites[i][0] = dis.readShort();
				mapData.sprites[i][1] = dis.readShort();
				mapData.sprites[i][2] = dis.readShort();
				mapData.sprites[i][3] = dis.readShort();
			}

			mapData.frames = new short[dis.readShort()][8];
			mapData.frameParts = new short[mapData.frames.length][][];
			for (i = 0; i < mapData.frames.length; i++)
			{
				mapData.frames[i][0] = dis.readShort();
				mapData.frames[i][1] = dis.readShort();
				mapData.frames[i][2] = dis.readShort();
				mapData.frames[i][3] = dis.readShort();
				mapData.frames[i][4] = dis.readShort();
				mapData.frames[i][5] = dis.readShort();
				mapData.frames[i][6] = dis.readShort();
				mapData.frames[i][7] = dis.readShort();

				// Part counts and the layout counts below use read(), an unsigned byte from 0 to
				// 255; each part is a sprite index, x, y and a transform byte.
				mapData.frameParts[i] = new short[dis.read()][4];
				for (j = 0; j < mapData.frameParts[i].length; j++)
				{
					mapData.frameParts[i][j][0] = dis.readShort();
					mapData.frameParts[i][j][1] = dis.readShort();
					mapData.frameParts[i][j][2] = dis.readShort();
					mapData.frameParts[i][j][3] = dis.readByte();
				}
			}

			// Each layout group is a list of frame indices, addressed by group and cell in the
			// getters.
			mapData.layout = new short[dis.read()][];
			for (i = 0; i < mapData.layout.length; i++)
			{
				mapData.layout[i] = new short[dis.read()];
				for (j = 0; j < mapData.layout[i].length; j++)
				{
					mapData.layout[i][j] = dis.readShort();
				}
			}
			MapData.computeSizes(mapData);

			dis.close();
			inputStream.close();
			System.gc();
		} catch (Exception e)
		{
			// Any exception, including running out of data, makes load return false.
			return false;
		}
		return true;
	}

	/**
	 * Sizes each frame as the bounding box of its parts, starting from 999 and -999; a frame with
	 * no parts ends up -1998 by -1998.
	 */
	private static void computeSizes(final MapData mapData)
	{
		mapData.frameSizes = new int[mapData.frameParts.length][2];

		for (int i = 0; i < mapData.frameSizes.length; i++)
		{
			short left = 999;
			short top = 999;
			int right = -999;
			int bottom = -999;
			for (int j = 0; j < mapData.frameParts[i].length; j++)
			{
				final short[] part = mapData.frameParts[i][j];

				int rotateOffsetX = 0;
				int rotateOffsetY = 0;
				final short[] sprite = mapData.sprites[part[0]];

				// Transform codes pull the far edge back by the sprite's width or height; code 2
				// falls through to 6 and so applies both offsets.
				switch (part[3])
				{
					case 1:
						rotateOffsetX = -sprite[3];
						break;
					case 2:
						rotateOffsetX = -sprite[2];
						// 继续执行下一分支
					case 6:
						rotateOffsetY = -sprite[3];
						break;
					case 3:
						rotateOffsetY = -sprite[2];
						break;
					case 4:
						rotateOffsetX = -sprite[2];
						break;
					case 5:
						rotateOffsetX = -sprite[3];
						rotateOffsetY = -sprite[2];
						break;
					default:
						break;
				}

				if (part[1] < left)
				{
					left = part[1];
				}
				if (part[2] < top)
				{
					top = part[2];
				}
				// The test uses the unshifted edge, but the stored edge includes the offset: a
				// part at x 10 with width 20 under code 4 stores 10.
				if (part[1] + sprite[2] > right)
				{
					right = part[1] + sprite[2] + rotateOffsetX;
				}
				if (part[2] + sprite[3] > bottom)
				{
					bottom = part[2] + sprite[3] + rotateOffsetY;
				}
			}

			mapData.frameSizes[i][0] = right - left;
			mapData.frameSizes[i][1] = bottom - top;
		}
	}

	/**
	 * Resolves group and cell through layout to a frame and returns its box from shorts 4 to 7 as
	 * left, top, right, bottom. Indices at or past the end fall back to 0. mirror flips the box
	 * about x = 0: left -10 and right 30 give x -30, and the width is 40 either way.
	 */
	public static FrameRect getFrameRect(final MapData data,
					final int group, final int frameIndex, final boolean mirror)
	{
		if (data == null)
		{
			return null;
		}

		int actualGroup = group;
		int actualFrame = frameIndex;

		if (actualGroup >= data.layout.length)
		{
			actualGroup = 0;
		}

		if (actualFrame >= data.layout[actualGroup].length)
		{
			actualFrame = 0;
		}

		final short actualFrameIndex = data.layout[actualGroup][actualFrame];

		final int x = mirror ? -data.frames[actualFrameIndex][6]
						: data.frames[actualFrameIndex][4];

		final int y = data.frames[actualFrameIndex][5];

		final int width = data.frames[actualFrameIndex][6]
						- data.frames[actualFrameIndex][4];
		final int height = data.frames[actualFrameIndex][7]
						- data.frames[actualFrameIndex][5];

		return new FrameRect(x, y, width, height);
	}

	/**
	 * Same lookup as getFrameRect but on shorts 0 to 3, with isLeftHand doing the mirroring.
	 */
	public static FrameRect getFrameBox(final MapData data,
					final int group, final int frameIndex, final boolean isLeftHand,
					final boolean isRightHand)
	{
		int x = 0;
		int y = 0;
		int width = 0;
		int height = 0;

		if (data == null)
		{
			return null;
		}

		int actualGroup = group;
		int actualFrame = frameIndex;

		if (actualGroup >= data.layout.length)
		{
			actualGroup = 0;
		}

		if (actualFrame >= data.layout[actualGroup].length)
		{
			actualFrame = 0;
		}

		final short frameIndexActual = data.layout[actualGroup][actualFrame];

		x = isLeftHand ? -data.frames[frameIndexActual][2]
						: data.frames[frameIndexActual][0];

		y = data.frames[frameIndexActual][1];

		width = data.frames[frameIndexActual][2]
						- data.frames[frameIndexActual][0];
		height = data.frames[frameIndexActual][3]
						- data.frames[frameIndexActual][1];

		return new FrameRect(x, y, width, height);
	}
	public Image[] images;
	private int imageCount;
	public String[] imagePaths;
	public short[][] sprites;
	public short[][] frames;
	public short[][][] frameParts;
	public short[][] layout;
	private int[][] frameSizes;
}
