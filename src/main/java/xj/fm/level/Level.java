/*
 * Keeps the static stage tables and handles a request to enter a stage. Stage definitions live in
 * chapters[0].stages and their unlock flags in levels[0].stageStates, paired by the same index.
 * enterStage either stores the destination in the pending fields and asks for confirmation, or
 * reports why entry is refused. lockStage and unlockStage flip flags and record sceneId.
 */
package xj.fm.level;

import xj.fm.screen.GameScreen;
import app.game.enemy.Enemy;
import app.game.enemy.Hero;

public final class Level
{
	public static void clearStageName()
	{
		Level.stageName = null;
	}
	
	public static boolean enterStage(final Hero hero, final byte stageIdx)
	{
		if (Level.chapters == null || Level.chapters.length <= 0)
		{
			return false;
		}

		// If chapters exist but the first has no stages, the request counts as handled and true is
		// returned with no message.
		if (Level.chapters.length <= 0 || Level.chapters[0].stages == null
						|| Level.chapters[0].stages.length <= 0)
		{
			return true;
		}

		Level.stageName = Level.chapters[0].stages[stageIdx].name;

		// Entry needs the stage unlocked, no fight running and the stage's own index equal to
		// stageIdx; otherwise false is returned.
		if (Level.levels[0].stageStates[stageIdx].unlocked && !Enemy.fightActive
						&& Level.chapters[0].stages[stageIdx].index == stageIdx)
		{
			hero.setAction((byte) 1);

			Level.pendingSceneId = Level.chapters[0].stages[stageIdx].sceneId;
			Level.pendingMapId = Level.chapters[0].stages[stageIdx].destMapId;
			Level.pendingDir = Level.chapters[0].stages[stageIdx].destDir;
			Level.pendingX = Level.chapters[0].stages[stageIdx].destX;
			Level.pendingY = Level.chapters[0].stages[stageIdx].destY;

			GameScreen.updateInput();

			final StringBuffer buffer = new StringBuffer();
			buffer.append("是否进入");
			buffer.append(Level.stageName);
			// Prompts go through xj.fm.game.GameScreen, a different class from the imported
			// xj.fm.screen.GameScreen.
			xj.fm.game.GameScreen.showMessage(buffer.toString(), true, true,
							(byte) 0);
			Level.stageName = null;
			return true;
		} else
		{
			hero.setAction((byte) 1);

			// A running fight takes precedence: a locked stage gets its message only when no fight
			// is active, and an unlocked stage with a mismatched index gets no message.
			if (!Level.levels[0].stageStates[stageIdx].unlocked
							&& !Enemy.fightActive)
			{
				xj.fm.game.GameScreen
								.showMessage("关卡未开启", false, false,
												(byte) 1);
			} else if (Enemy.fightActive)
			{
				xj.fm.game.GameScreen
								.showMessage("与神将战斗中", false, false,
												(byte) 1);
			}
			return false;
		}
	}

	/**
	 * Only the first level with a matching id is examined. An out-of-range stageIndex returns
	 * without changing anything. sceneId is set only when a stage changed, truncated to a byte.
	 */
	public static void lockStage(final short id, final short stageIndex,
					final short value)
	{
		for (short i = 0; i < Level.levels.length; i++)
		{
			if (Level.levels[i].id != id)
			{
				continue;
			}

			if (stageIndex < Level.levels[i].stageStates.length && stageIndex >= 0)
			{
				Level.levels[i].stageStates[stageIndex].unlocked = false;

				Level.sceneId = (byte) value;
				return;
			} else
			{
				return;
			}
		}
	}

	/**
	 * Mirrors lockStage: only the first matching level is examined, and sceneId changes only on
	 * success.
	 */
	public static void unlockStage(final short id, final short index,
					final short value)
	{
		for (short i = 0; i < Level.levels.length; i++)
		{
			if (Level.levels[i].id != id)
			{
				continue;
			}

			if (index < Level.levels[i].stageStates.length && index >= 0)
			{
				Level.levels[i].stageStates[index].unlocked = true;

				Level.sceneId = (byte) value;
				return;
			} else
			{
				return;
			}
		}
	}
	public short id;
	public static Level[] levels;
	public static Level[] chapters;

	public LevelStage[] stages;
	public LevelStage[] stageStates;

	public static byte sceneId;

	private static String stageName;

	public static short pendingMapId;
	public static short pendingX;
	public static short pendingY;

	public static byte pendingSceneId;
	public static byte pendingDir;
}
