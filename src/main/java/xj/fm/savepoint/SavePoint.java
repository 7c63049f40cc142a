/*
 * Holds the save points read from a text resource and draws the one on the current map. loadPoints
 * must run first to fill points and the animation path. selectPoint then picks the point for a map
 * and loads its MapData and position into static fields. drawMarker renders it with a label and,
 * when showMarker is set, a looping arrow.
 */
package xj.fm.savepoint;

import javax.microedition.lcdui.Graphics;

import xj.fm.screen.GameScreen;
import app.model.MapRenderer;
import app.save.BitmapFont;
import app.save.DrawUtil;
import app.save.FrameRect;
import app.save.ImageAssets;
import app.save.MapData;

public final class SavePoint
{

	/**
	 * Only the first point on the map is used, and a new MapData is loaded from savePath on each
	 * match; with no match the previous data is released and -1 returned.
	 */
	public static int selectPoint(final int mapId)
	{
		for (int i = 0, num = points.length; i < num; i++)
		{
			if (points[i].mapId == mapId)
			{
				// 更新当前选择的存档的参数
				SavePoint.posX = points[i].x;
				SavePoint.posY = points[i].y;
				SavePoint.mapData = new MapData(savePath);

				return mapId;
			}
		}

		MapData.release(SavePoint.mapData);
		SavePoint.mapData = null;

		return -1;
	}

	public static void drawMarker(Graphics g)
	{
		// 还未选择有效的存档地点
		if (SavePoint.mapData == null)
		{
			return;
		} else
		{
			// Positions are in map coordinates, and subtracting the scroll offset converts them to
			// screen space.
			DrawUtil.drawSprite(g, SavePoint.mapData, SavePoint.posX - MapRenderer.scrollX, SavePoint.posY - MapRenderer.scrollY, 0, SavePoint.frame, false);
			// The label sits 18 pixels to the left, raised by the frame box height plus one font
			// line plus 3 pixels.
			DrawUtil.drawText(g, "存档点", SavePoint.posX - MapRenderer.scrollX - 18, SavePoint.posY - MapRenderer.scrollY - MapData.getFrameBox(SavePoint.mapData, 0, SavePoint.frame, false, false).height - BitmapFont.getFontHeight() - 3, 0xffffff, 997083 );
			if (SavePoint.showMarker)
			{
				// The arrow advances every second frame and wraps to cell 0 after the last cell of
				// group 0.
				if (GameScreen.frameCounter % 2 == 0)
				{
					if (SavePoint.aniFrame < MapData.cellCount(ImageAssets.arrowAnim, 0) - 1)
					{
						SavePoint.aniFrame++;
					} else
					{
						SavePoint.aniFrame = 0;
					}
				}

				// frameBounds must be set before showMarker is turned on, since its height places
				// the arrow.
				DrawUtil.drawSprite(g, ImageAssets.arrowAnim, SavePoint.posX - MapRenderer.scrollX - 28, SavePoint.posY - MapRenderer.scrollY - SavePoint.frameBounds.height - 3, 0, SavePoint.aniFrame, false);
				System.out.println(SavePoint.aniFrame);
			}
		}

	}

	public static void loadPoints()
	{
		String data = DrawUtil.readText("/provide/savepoint.txt");

		// The file needs @saveAniPath and @count, then at least count lines that each start at
		// @map and end with CRLF, with fields separated by |.
		SavePoint.savePath = DrawUtil.extractValue(data, "@saveAniPath", "\r\n");
		int pointNum = Integer.parseInt(DrawUtil.extractValue(data, "@count", "\r\n"));
		SavePoint.points = new SavePoint[pointNum];

		int startOffset = 0, endOffset = 0;
		for (int i = 0; i < pointNum; i++)
		{
			startOffset = data.indexOf("@map", endOffset);
			endOffset = data.indexOf("\r\n", startOffset);
			String entry = data.substring(startOffset, endOffset);

			// Absent fields default to mapId -1, isAuto false, and x and y 0.
			int mapId = -1;
			String mapIdStr = DrawUtil.extractValue(entry, "@mapId", "|");
			if (mapIdStr != null && !mapIdStr.equals(""))
			{
				mapId = Integer.parseInt(mapIdStr);
			}

			boolean isAuto = false;
			String isAutoStr = DrawUtil.extractValue(entry, "@isAuto", "|");
			if (isAutoStr != null && !isAutoStr.equals(""))
			{
				if (isAutoStr.equals("true"))
				{
					isAuto = true;
				} else if (isAutoStr.equals("false"))
				{
					isAuto = false;
				}
			}

			short pointX = 0, pointY = 0;
			String pointXStr = DrawUtil.extractValue(entry, "@x", "|");
			if (pointXStr != null && !pointXStr.equals(""))
			{
				pointX = Short.parseShort(pointXStr);
			}
			String pointYStr = DrawUtil.extractValue(entry, "@y", "|");
			if (pointYStr != null && !pointYStr.equals(""))
			{
				pointY = Short.parseShort(pointYStr);
			}

			SavePoint.points[i] = new SavePoint();
			SavePoint.points[i].mapId = mapId;
			SavePoint.points[i].isAuto = isAuto;
			SavePoint.points[i].x = pointX;
			SavePoint.points[i].y = pointY;
		}
	}
	private int mapId;
	private boolean isAuto;
	private short x;
	private short y;

	public static MapData mapData;
	public static short frame;
	public static short posX;
	public static short posY;
	public static FrameRect frameBounds;

	private static SavePoint[] points;
	private static String savePath;

	public static boolean showMarker;
	private static byte aniFrame;
	
}
