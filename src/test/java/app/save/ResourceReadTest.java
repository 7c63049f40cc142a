package app.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import app.model.MapRenderer;
import app.model.SpriteData;
import xj.fm.screen.GameDriver;

/**
 * A map file and an .ani file read from the classpath by the classes the game reads them with:
 * MapData for animations, SpriteData through MapRenderer.loadMap for maps.
 */
public class ResourceReadTest {

	@BeforeClass
	public static void play() {
		GameDriver.newGame();
		GameDriver.pause();
	}

	/**
	 * The hero's animation: its sheet, one frame group per action, the body box, and the attack
	 * box, which turns with the facing.
	 */
	@Test
	public void aniFileRead() {
		MapData ani = new MapData("/main/zhujue.ani");
		assertNotNull("the sheet, found next to the .ani", ani.images[0]);
		assertEquals(24, ani.images[0].getWidth());
		assertEquals(60, ani.images[0].getHeight());
		assertEquals("frame groups", 22, ani.layout.length);
		assertEquals("standing frames", 4, MapData.cellCount(ani, 0));
		assertEquals("frames of the last combo swing", 8, MapData.cellCount(ani, 7));
		assertRect(-12, -60, 24, 60, MapData.getFrameBox(ani, 0, 0, false, false));
		assertRect(0, -50, 40, 40, MapData.getFrameRect(ani, 3, 0, false));
		assertRect(-40, -50, 40, 40, MapData.getFrameRect(ani, 3, 0, true));

		assertNull("a missing file leaves no frames, and throws nothing", new MapData("/main/none.ani").layout);
	}

	/**
	 * The start map as the new game loaded it: its size and its hit boxes sorted by type (1 the
	 * floor, 5 the drop-through platform). Map 5 read the same way.
	 */
	@Test
	public void mapFileRead() {
		assertEquals(1, MapRenderer.mapId);
		assertEquals(1920, MapRenderer.mapWidth);
		assertEquals(320, MapRenderer.mapHeight);
		assertEquals(2, MapRenderer.solidSprites.length);
		assertRect(64, 288, 1856, 32, MapRenderer.solidSprites[0]);
		assertEquals(1, MapRenderer.solidSprites[0].type);
		assertRect(672, 224, 96, 16, MapRenderer.solidSprites[1]);
		assertEquals(5, MapRenderer.solidSprites[1].type);
		assertEquals(0, MapRenderer.wallSprites.length);

		SpriteData map = new SpriteData();
		map.setResourcePath("/maps/5.map");
		map.load();
		assertEquals(1280, map.width);
		assertEquals(320, map.height);
		assertEquals("tiles of the floor", 38, map.frameParts[0].length);
		assertRect(64, 288, 1216, 32, map.hitBoxes[0][0]);

		SpriteData none = new SpriteData();
		none.setResourcePath("/maps/none.map");
		none.load();
		assertNull("a missing map leaves no hit boxes, and throws nothing", none.hitBoxes);
	}

	private static void assertRect(int x, int y, int width, int height, FrameRect r) {
		assertEquals("x", x, r.x);
		assertEquals("y", y, r.y);
		assertEquals("width", width, r.width);
		assertEquals("height", height, r.height);
	}
}
