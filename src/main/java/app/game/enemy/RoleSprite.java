/*
 * Builds a kind 2 role that takes its animation from the shared cache through
 * RoleBase.loadAnimation and rebuilds its current frame box from that animation for collision
 * checks. buildFrame must run before computeSideOffset, which reads currentFrame.
 */
package app.game.enemy;

import xj.fm.game.GameScreen;
import app.save.FrameRect;
import app.save.MapData;

/**
 * 角色精灵 — 按角色 ID 加载动画数据。
 */
public final class RoleSprite extends RoleBase
{
	/** 动画数据 */
	public MapData animation;

	/**
	 * 按角色 ID 创建精灵。
	 * 初始化为可见、翻转，动作为 0。
	 */
	public RoleSprite(byte roleKind, int id, short x, short y)
	{
		// Kind 2, not 0, so setOffset below skips MapRenderer.updateCamera.
		super((byte) 2);
		visible = true;
		roleId = id;
		animation = RoleBase.loadAnimation(id);
		setOffset(x, y);
		// Starts flipped with direction 1; the following setAction(0) returns early because action
		// already defaults to 0.
		setFlipped(true);
		setAction((byte) 0);
	}

	/** 清除活动状态、计时器归零，并通知游戏界面切换状态、推进序列 */
	public final void reset()
	{
		active = false;
		timer = 0;
		GameScreen game = GameScreen.instance;
		game.clearCurrent(game.current);
		game.advanceSequence();
	}
	
	/** 以右朝向设置动作（始终重置朝向为右） */
	public final void faceRight()
	{
		setAction((byte) 0);
		// Ends with flipped false and direction 2; setAction restarts the frame only when the
		// action changes.
		flipped = flipped ? false : flipped;
		direction = flipped ? (byte) 1 : (byte) 2;
	}

	/** 以左朝向设置动作（始终重置朝向为左） */
	public final void faceLeft()
	{
		setAction((byte) 0);
		flipped = flipped ? flipped : true;
		direction = flipped ? (byte) 1 : (byte) 2;
	}

	/**
	 * 取当前动作与帧的矩形，按偏移平移后返回。
	 *
	 * @return 平移后的当前帧矩形
	 */
	public final FrameRect buildFrame()
	{
		// getFrameBox picks the box by action, frameIndex and flipped; translate then shifts that
		// same box by the offset before it is kept as currentFrame.
		currentFrame = MapData.getFrameBox(animation, action, frameIndex, flipped, false);
		currentFrame.translate(offsetX, offsetY);
		return currentFrame;
	}
}
