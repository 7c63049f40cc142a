/*
 * Checks DrawUtil's pure helpers with literal inputs and hand-worked results: extractValue's key
 * matching, getKeyMask's bit table, and the rectangle tests intersects, hitPoint and sideOf. None
 * of these tests reads a resource or needs a screen.
 */
package app.save;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DrawUtilTest
{

	// The item.txt header: @count is a prefix of the two keys after it.
	private static final String HEADER = "@count=3|@countTypeItem=2|@countTypyEquip=1|";

	@Test
	public void keyIsMatchedWithItsEquals()
	{
		// "@count=" first matches at index 0, so the later keys that also start with @count are
		// never reached.
		assertEquals("3", DrawUtil.extractValue(HEADER, "@count", "|"));
		assertEquals("2", DrawUtil.extractValue(HEADER, "@countTypeItem", "|"));
		final String lines = "@countTypeItem=2\r\n@count=5\r\n";
		assertEquals("2", DrawUtil.extractValue(lines, "@countTypeItem", "\r\n"));
		// "@countTypeItem" comes first here, yet "@count=" only matches the second line, because
		// the "=" must follow the key directly.
		assertEquals("5", DrawUtil.extractValue(lines, "@count", "\r\n"));
	}

	@Test
	public void missingKeyGivesEmptyText()
	{
		assertEquals("", DrawUtil.extractValue(HEADER, "@name", "|"));
		assertEquals("", DrawUtil.extractValue("@id=7|@x=3|", "@sid", "|"));
	}

	@Test
	public void valueRunsToTheEndWhenNoTerminatorFollows()
	{
		// No "|" follows the key, so the value runs to the end of the text.
		assertEquals("GOTO_BIG_MAP", DrawUtil.extractValue("@eid=GOTO_BIG_MAP", "@eid", "|"));
		final String init = "@isDebug=false\r\n@startMapId=1000";
		assertEquals("1000", DrawUtil.extractValue(init, "@startMapId", "\r\n"));
	}

	@Test
	public void keyMaskTable()
	{
		// Only odd digits appear here, and each sets the single bit 1 << (code - 48); 53 ('5')
		// gives 32. The arrow digits 2, 4, 6 and 8 are checked in the next test.
		final int[] codes = { 48, 49, 51, 53, 55, 57, -1, -2, -3, -4, -5, -6, -7, 42, 35 };
		final int[] masks = { 1, 2, 8, 32, 128, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
						131072, 262144 };
		for (int i = 0; i < codes.length; i++)
		{
			assertEquals("key " + codes[i], masks[i], DrawUtil.getKeyMask(codes[i]));
		}
		// Neither -8 nor 'a' (97) has a case in the switch, and both fall outside 48..57, so each
		// gives 0.
		assertEquals(0, DrawUtil.getKeyMask(-8));
		assertEquals(0, DrawUtil.getKeyMask('a'));
	}

	@Test
	public void keypadArrowsAlsoSetTheirDirection()
	{
		assertEquals(4 | 1024, DrawUtil.getKeyMask(50));
		assertEquals(16 | 4096, DrawUtil.getKeyMask(52));
		assertEquals(64 | 8192, DrawUtil.getKeyMask(54));
		assertEquals(256 | 2048, DrawUtil.getKeyMask(56));
		// 5 talks and saves; it must not attack as well.
		assertEquals(0, DrawUtil.getKeyMask(53) & 16384);
	}

	@Test
	public void rectanglesIntersectOnlyWhenTheyShareArea()
	{
		final FrameRect hero = new FrameRect(0, 0, 10, 20);
		assertTrue(DrawUtil.intersects(hero, new FrameRect(5, 15, 10, 10)));
		assertTrue(DrawUtil.intersects(hero, new FrameRect(2, 2, 3, 3)));
		// This rectangle touches the hero's right edge at x = 10; the check 10 < 0 + 10 fails, so
		// they do not overlap.
		assertFalse(DrawUtil.intersects(hero, new FrameRect(10, 0, 5, 5)));
		assertFalse(DrawUtil.intersects(hero, new FrameRect(0, 20, 5, 5)));
		assertFalse(DrawUtil.intersects(hero, new FrameRect(30, 30, 5, 5)));
		assertFalse(DrawUtil.intersects(hero, null));
	}

	@Test
	public void hitPointIsTheCentreOfTheSharedArea()
	{
		// The shared area spans x 5..10 and y 15..20; integer halves give (15/2, 35/2) = (7, 17).
		assertArrayEquals(new int[] { 7, 17 },
						DrawUtil.hitPoint(new FrameRect(0, 0, 10, 20), new FrameRect(5, 15, 10, 10)));
	}

	@Test
	public void sideOfComparesCentres()
	{
		final FrameRect self = new FrameRect(100, 0, 20, 40);
		// The centre of self is 110. Centre 70 lies left and gives 0, centre 150 gives 1, and 105
		// + 5 = 110 is level and gives -1.
		assertEquals(0, DrawUtil.sideOf(new FrameRect(60, 0, 20, 40), self));
		assertEquals(1, DrawUtil.sideOf(new FrameRect(140, 0, 20, 40), self));
		assertEquals(-1, DrawUtil.sideOf(new FrameRect(105, 0, 10, 40), self));
	}
}
