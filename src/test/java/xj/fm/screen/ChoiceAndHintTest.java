package xj.fm.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import xj.fm.game.GameScreen;

/**
 * A choice box (SELECT_OPERATE_EVENT, state 21) and a tutorial hint (AUTO_HINT_EVENT, state 22)
 * on the start map. The shopkeeper (x=352) asks 购买 / 离开; the old man (老者, x=288) shows a hint
 * that waits for RIGHT or 6. The checks run in one game, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChoiceAndHintTest {

	@BeforeClass
	public static void play() {
		GameDriver.newGame();
	}

	static int option() {
		return ((Byte) GameDriver.gameField("optionIndex")).intValue();
	}

	@Test
	public void a_choiceBoxRunsTheChosenBranch() {
		GameDriver.walkTo(352);
		GameDriver.press(53);
		assertTrue(GameDriver.untilState(13, 10));
		assertTrue("his choice box", GameDriver.pageDialog(21));
		String[] options = (String[]) GameDriver.gameField("dialogOptions");
		assertEquals("购买", options[0]);
		assertEquals("离开", options[1]);
		GameDriver.frames(6);
		assertEquals(0, option());
		// DOWN and UP move the cursor and wrap at both ends.
		GameDriver.press(GameDriver.DOWN);
		assertEquals(1, option());
		GameDriver.press(GameDriver.DOWN);
		assertEquals(0, option());
		GameDriver.press(GameDriver.UP);
		assertEquals(1, option());
		// Confirming 离开 runs its branch (group 13): his farewell, not the shop.
		GameDriver.press(GameDriver.FIRE);
		ScriptSceneTest.closeDialog("掌柜：客官慢走。");
	}

	@Test
	public void b_hintWaitsForItsKey() {
		GameDriver.walkTo(288);
		GameDriver.press(53);
		assertTrue("the old man's hint: 按右键或6键继续", GameDriver.untilState(22, 10));
		assertEquals(6, ((Byte) GameDriver.gameField("dialogStyle")).intValue());
		GameDriver.frames(6);
		// Other keys leave the hint up.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(53);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.frames(3);
		assertEquals(22, GameScreen.state);
		// RIGHT is its key: the script goes on.
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.frames(2);
		assertTrue(GameScreen.state != 22);
		assertTrue(GameScreen.sequenceRunning);
	}
}
