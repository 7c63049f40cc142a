/*
 * An instance is one skill effect whose type code selects an animation shared by all instances of
 * that type. The constructor loads that animation once, and releaseAnimations frees every type's
 * animation. Callers set position, range, angle, direction and state, then call update, which
 * waits out delay, moves or steps the type's phases using GameScreen.frameCounter, and runs hit
 * checks for the given screen. render draws the current cell. For types 24, 25, 27 and 28, state 0
 * plays until done is set, and the finishing phase runs only after setState(1).
 */
package xj.fm.skill;

import javax.microedition.lcdui.Graphics;

import app.config.GameConfig;
import app.game.enemy.Enemy;
import app.game.enemy.Hero;
import app.game.enemy.Monster;
import app.game.enemy.RoleBase;
import app.model.MapRenderer;
import app.save.DrawUtil;
import app.save.FrameRect;
import app.save.MapData;
import xj.fm.screen.GameScreen;

/**
 * 技能效果
 * <p>
 * 管理各类技能效果的动画加载、帧循环、移动、碰撞判定与绘制
 */
public final class SkillEffect extends SkillBase {
	/**
	 * Gates render and, except for types 11, 12 and 13, update. The movement and phase branches
	 * clear it when the effect leaves the view or finishes.
	 */
	public boolean active = false;
	/**
	 * Passed to every frame lookup and draw call to mirror the sprite; moving types also take
	 * their horizontal direction from it.
	 */
	public boolean flipped = false;
	/**
	 * Ticks to wait before update acts or render draws; each update call lowers it by one.
	 */
	private short delay;
	/**
	 * World coordinates; render subtracts the map scroll to get the screen position.
	 */
	private short posX;
    private short posY;
	/**
	 * Animation row used for lookups; setState also rewinds frame.
	 */
	public byte state;
	public short frame;
	/**
	 * Direction index passed to the step lookup tables by the moving types.
	 */
	public short angle;
	/**
	 * Whole-pixel step per tick, recomputed from angle on every move.
	 */
	private short stepX;
    private short stepY;
    /**
     * The order of startY and endY picks the vertical direction for moving types; endY is also the
     * landing Y for types 24 and 27.
     */
    private short startY;
    private short endY;
	/**
	 * Rectangle from the last updateSprite call, already offset into world space.
	 */
	private FrameRect sprite;
	/**
	 * These caches are loaded by the first constructor of their type and kept until
	 * releaseAnimations.
	 */
	private static MapData ballOneAnim;
	private static MapData fireBallAnim; // 火球
	private static MapData windAnim;
	private static MapData haloAnim;
	private static MapData pagodaAnim;
	private static MapData shopAnim;
	private static MapData nazhaAnim;
	private static MapData cgtwAnim;
	private static MapData zztwAnim;
	private static MapData shopAnim2; 
	private static MapData iceAnim;
	private static MapData xieyangAnim;
	/**
	 * Set when the first phase of a multi-phase type ends, and cleared when the effect finishes.
	 */
	public boolean done;
	/**
	 * Cells shown by the second and third layers of type 14.
	 */
	private byte layerOne;
	private byte layerTwo;
	/**
	 * Type 14 step count; reaching 2 starts the second layer and reaching 4 starts the third.
	 */
	private byte stage;
	/**
	 * While false, type 14 draws nothing.
	 */
	private boolean layersShown;
	/**
	 * Counts waits or completed passes for types 24, 25, 27 and 28; each phase end resets it to 0.
	 */
	private byte counter;

	/**
	 * Loads this type's file only when its cache is empty, so later instances reuse it; types
	 * without a case load nothing. Types 25 and 28 read the same file into separate caches.
	 */
	public SkillEffect(byte skillType) {
		this.skillType = skillType;
		switch (skillType) {
		case 2:
			if (ballOneAnim == null) {
				ballOneAnim = new MapData("/monster/ballOneAni.ani");
			}
			break;
		case 3:
			if (fireBallAnim == null) {
				fireBallAnim = new MapData("/monster/huoqiou.ani");
			}
			break;
		case 4:
			if (windAnim == null) {
				windAnim = new MapData("/monster/feng.ani");
			}
			break;
		case 23:
			if (haloAnim == null) {
				haloAnim = new MapData("/monster/xiaotianquan.ani");
			}
			break;
		case 20:
			if (nazhaAnim == null) {
				nazhaAnim = new MapData("/monster/nazhaSkill.ani");
			}
			break;
		case 24:
			if (pagodaAnim == null) {
				pagodaAnim = new MapData("/monster/baota.ani");
			}
			break;
		case 25:
			if (shopAnim == null) {
				shopAnim = new MapData("/monster/shangdian.ani");
			}
			break;
		case 26:
			if (cgtwAnim == null) {
				cgtwAnim = new MapData("/monster/cgtwSkill.ani");
			}
			break;
		case 27:
			if (zztwAnim == null) {
				zztwAnim = new MapData("/monster/zztwSkill.ani");
			}
			break;
		case 28:
			if (shopAnim2 == null) {
				shopAnim2 = new MapData("/monster/shangdian.ani");
			}
			break;
		case 13:
			if (iceAnim == null) {
				iceAnim = new MapData("/main/bingjineng.ani");
			}
			break;
		case 14:
			if (xieyangAnim == null) {
				xieyangAnim = new MapData("/main/xieyang.ani");
			}
			break;
		}
	}

	/**
	 * After this, the next constructor of each type reloads its file.
	 */
	public static void releaseAnimations() {
		MapData.release(ballOneAnim);
		ballOneAnim = null;
		MapData.release(fireBallAnim);
		fireBallAnim = null;
		MapData.release(windAnim);
		windAnim = null;
		MapData.release(haloAnim);
		haloAnim = null;
		MapData.release(nazhaAnim);
		nazhaAnim = null;
		MapData.release(pagodaAnim);
		pagodaAnim = null;
		MapData.release(shopAnim);
		shopAnim = null;
		MapData.release(cgtwAnim);
		cgtwAnim = null;
		MapData.release(zztwAnim);
		zztwAnim = null;
		MapData.release(shopAnim2);
		shopAnim2 = null;
		MapData.release(iceAnim);
		iceAnim = null;
		MapData.release(xieyangAnim);
		xieyangAnim = null;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	public final void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}

	

	/**
	 * Rewinding frame makes the new row start from its first cell.
	 */
	public final void setState(byte state) {
		this.state = state;
		this.frame = 0;
	}

	public final void setRange(short startY, short endY) {
		this.startY = startY;
		this.endY = endY;
	}

	public final boolean isDone() {
		return done;
	}

	public final void setPosition(short x, short y) {
		this.posX = x;
		this.posY = y;
	}

	/**
	 * Fetches this type's cell for state, frame and flipped, then places it in world space for
	 * collision tests.
	 */
	private FrameRect updateSprite() {
		switch (skillType) {
		case 2:
			sprite = MapData.getFrameRect(ballOneAnim, state, frame,
					flipped);
			break;
		case 3:
			sprite = MapData.getFrameRect(fireBallAnim, state, frame,
					flipped);
			break;
		case 4:
			sprite = MapData.getFrameRect(windAnim, state, frame, flipped);
			break;
		case 13:
			sprite = MapData.getFrameRect(iceAnim, state, frame, flipped);
			break;
		case 14:
			sprite = MapData.getFrameRect(xieyangAnim, state, frame, flipped);
			break;
		case 20:
			sprite = MapData.getFrameRect(nazhaAnim, state, frame, flipped);
			break;
		case 23:
			sprite = MapData.getFrameRect(haloAnim, state, frame, flipped);
			break;
		case 24:
			sprite = MapData
					.getFrameRect(pagodaAnim, state, frame, flipped);
			break;
		case 25:
			sprite = MapData.getFrameRect(shopAnim, state, frame, flipped);
			break;
		case 26:
			sprite = MapData.getFrameRect(cgtwAnim, state, frame, flipped);
			break;
		case 27:
			sprite = MapData.getFrameRect(zztwAnim, state, frame, flipped);
			break;
		case 28:
			sprite = MapData.getFrameRect(shopAnim2, state, frame, flipped);
			break;
		}
		// Adds the world position to the cell's offset; a cell at (-8, -16) with a position of
		// (100, 200) lands at (92, 184).
		this.sprite.setPosition(this.posX + this.sprite.x,
				this.posY + this.sprite.y);
		return this.sprite;
	}
	/**
	 * Each call returns early while delay runs down, then moves or steps this type's animation,
	 * then runs the hit checks chosen by screenId using skillDamage.
	 */
	public final void update(Hero hero, int skillDamage, byte screenId,
			RoleBase monster, GameConfig config) {
		// 11、12、13 号技能不需要处于激活状态也会更新
		if (skillType == 11 || skillType == 12 ||
			skillType == 13 || active) {
			// A delayed effect neither moves nor checks hits until delay reaches 0.
			if (this.delay > 0) {
				this.delay--;
				return;
			}
			switch (skillType) {
			case 2:
			case 3:
			case 4:
				// Table values are shifted right by 8 to whole pixels, e.g. 1152 >> 8 = 4; the
				// signs come from flipped and the Y range instead.
				stepX = (short) (DrawUtil.lookupStepX(5, angle) >> 8);
				stepY = (short) (DrawUtil.lookupStepY(5, angle) >> 8);
				// flipped moves toward larger X.
				if (flipped) {
					posX = (short) (posX + stepX);
				} else {
					posX = (short) (posX - stepX);
				}
				// Vertical direction comes from the range order: startY 200 with endY 100 moves up
				// by stepY each tick.
				if (startY > endY) {
					posY = (short) (posY - stepY);
				} else {
					posY = (short) (posY + stepY);
				}
				// Deactivates outside the view plus margins. With scrollX 0 and screenWidth 240, X
				// stays valid from -20 to 220, because the right-hand test adds 20 to posX. Y may
				// go 20 above the view but not past its bottom.
				if (posX < MapRenderer.scrollX - 20
						|| posX + 20 > MapRenderer.scrollX + GameScreen.screenWidth
						|| posY > MapRenderer.scrollY + GameScreen.screenHeight
						|| posY < MapRenderer.scrollY - 20) {
					active = false;
				}
				// Types 2 and 4 step one cell every third tick; type 3 steps every tick.
				switch (skillType) {
				case 2:
					advanceFrame(ballOneAnim, 3);
					break;
				case 3:
					advanceFrame(fireBallAnim, 1);
					break;
				case 4:
					advanceFrame(windAnim, 3);
					break;
				}
				break;
			// On each even tick the three layers advance in sequence, and stage rises by one per
			// layer step. Stage therefore goes 1, then 3, then 6, so each layer starts one even
			// tick after the previous one. Once the third layer sits on its last cell, layersShown
			// is cleared.
			case 14:
				if (GameScreen.frameCounter % 2 == 0) {
					if (stage >= 0
							&& frame < MapData.cellCount(xieyangAnim, 0) - 1) {
						frame++;
						stage = (byte) (stage + 1);
						layersShown = true;
					}
					if (stage >= 2
							&& layerOne < MapData.cellCount(xieyangAnim, 0) - 1) {
						layerOne++;
						stage = (byte) (stage + 1);
					}
					if (stage >= 4) {
						if (layerTwo < MapData.cellCount(xieyangAnim, 0) - 1) {
							layerTwo++;
							stage = (byte) (stage + 1);
						} else {
							layersShown = false;
						}
					}
				}
				break;
			// Moves a fixed 10 px per tick with Y unchanged, and deactivates 20 px beyond either
			// horizontal edge of the view.
			case 20:
				if (flipped) {
					posX = (short) (posX + 10);
				} else {
					posX = (short) (posX - 10);
				}
				if (posX < MapRenderer.scrollX - 20
						|| posX > MapRenderer.scrollX + GameScreen.screenWidth
								+ 20) {
					active = false;
				}
				advanceFrame(nazhaAnim, 1);
				break;
			// Same motion as type 20, using its own animation.
			case 23:
				if (flipped) {
					posX = (short) (posX + 10);
				} else {
					posX = (short) (posX - 10);
				}
				if (posX < MapRenderer.scrollX - 20
						|| posX > MapRenderer.scrollX + GameScreen.screenWidth
								+ 20) {
					active = false;
				}
				advanceFrame(haloAnim, 1);
				break;
			// Phase 0 holds frame 0 for three counts taken on every third tick. It then shows
			// frame 1 and drops 20 px per tick until posY reaches endY. For example, posY 100 with
			// endY 150 goes 120, 140, 160, then lands on the next tick, overshooting by 10.
			case 24:
				if (state == 0 && !done) {
					if (GameScreen.frameCounter % 3 == 0) {
						if (counter < 3) {
							frame = 0;
							counter = (byte) (counter + 1);
						}
					}
					if (counter >= 3) {
						frame = 1;
						if (posY < endY) {
							posY = (short) (posY + 20);
						} else {
							// On landing the sprite is tested against each solid sprite. done is
							// set either way, but an overlap returns at once and skips this tick's
							// hit checks.
							for (int i = 0; i < MapRenderer.solidSprites.length; i++) {
								if (DrawUtil.intersects(updateSprite(),
										MapRenderer.solidSprites[i])) {
									done = true;
									counter = 0;
									return;
								}
							}
							done = true;
							counter = 0;
						}
					}
				} else if (state == 1 && done) {
					if (GameScreen.frameCounter % 2 == 0) {
						if (frame < MapData.cellCount(pagodaAnim, state) - 1) {
							frame++;
						} else {
							frame = 0;
							active = false;
							done = false;
						}
					}
				}
				break;
			// Phase 0 plays once, one cell every third tick. Phase 1 plays three passes, one cell
			// every second tick, shifting posX 6 px per cell: right on even passes, left on odd
			// ones. With 4 cells, X shifts +18, -18, +18.
			case 25:
				if (state == 0 && !done) {
					if (GameScreen.frameCounter % 3 == 0) {
						if (frame < MapData.cellCount(shopAnim, state) - 1) {
							frame++;
						} else {
							frame = 0;
							done = true;
						}
					}
				} else if (state == 1 && done) {
					if (GameScreen.frameCounter % 2 == 0) {
						if (frame < MapData.cellCount(shopAnim, state) - 1) {
							frame++;
							if (counter % 2 == 0) {
								posX += 6;
							} else {
								posX -= 6;
							}
						} else {
							frame = 0;
							counter++;
							// counter reaches 3 after the third pass, which ends the effect and
							// resets its phase fields.
							if (counter > 2) {
								active = false;
								counter = 0;
								done = false;
							}
						}
					}
				}
				break;
			// Ignores state. It plays the current row once, then flies like types 2 to 4 until it
			// leaves the view; leaving also clears done, so a reactivated instance plays the intro
			// again.
			case 26:
				if (!done) {
					if (GameScreen.frameCounter % 3 == 0) {
						if (frame < MapData.cellCount(cgtwAnim, state) - 1) {
							frame++;
						} else {
							frame = 0;
							done = true;
						}
					}
				} else {
					stepX = (short) (DrawUtil.lookupStepX(5, angle) >> 8);
					stepY = (short) (DrawUtil.lookupStepY(5, angle) >> 8);
					if (flipped) {
						posX = (short) (posX + stepX);
					} else {
						posX = (short) (posX - stepX);
					}
					if (startY > endY) {
						posY = (short) (posY - stepY);
					} else {
						posY = (short) (posY + stepY);
					}
					if (posX < MapRenderer.scrollX - 20
							|| posX + 20 > MapRenderer.scrollX + GameScreen.screenWidth
							|| posY > MapRenderer.scrollY + GameScreen.screenHeight
							|| posY < MapRenderer.scrollY - 20) {
						active = false;
						done = false;
					}
					advanceFrame(cgtwAnim, 3);
				}
				break;
			// Phase 0 loops the row twice, one cell every second tick, before setting done. Phase
			// 1 drops 20 px per tick and cycles cells until posY reaches endY, then ends.
			case 27:
				if (state == 0 && !done) {
					if (GameScreen.frameCounter % 2 == 0) {
						if (frame < MapData.cellCount(zztwAnim, state) - 1) {
							frame++;
						} else {
							frame = 0;
							counter++;
							if (counter > 1) {
								done = true;
								counter = 0;
							}
						}
					}
				} else if (state == 1 && done) {
					if (posY < endY) {
						posY = (short) (posY + 20);
					} else {
						active = false;
						done = false;
					}
					if (GameScreen.frameCounter % 2 == 0) {
						if (frame < MapData.cellCount(zztwAnim, state) - 1) {
							frame++;
						} else {
							frame = 0;
						}
					}
				}
				break;
			// Phase 0 plays once, one cell every fourth tick; phase 1 plays twice, one cell every
			// third tick, then ends.
			case 28:
				if (state == 0 && !done) {
					if (GameScreen.frameCounter % 4 == 0) {
						if (frame < MapData.cellCount(shopAnim2, state) - 1) {
							frame++;
						} else {
							frame = 0;
							done = true;
						}
					}
				} else if (state == 1 && done) {
					if (GameScreen.frameCounter % 3 == 0) {
						if (frame < MapData.cellCount(shopAnim2, state) - 1) {
							frame++;
						} else {
							frame = 0;
							counter++;
							if (counter > 1) {
								active = false;
								counter = 0;
								done = false;
							}
						}
					}
				}
				break;
			}
			// Hit checks run on every tick past the delay, including a tick on which a branch
			// above cleared active. Screen 0 gives this effect's world rectangle to the hero.
			// Screen 1 passes the hero's frames to every monster, spawned monster, enemy and
			// non-null enemy projectile.
			switch (screenId) {
			case 0:
				hero.onHit(monster, this.updateSprite(), this.updateSprite(),
						skillDamage, (byte) 20);
				break;
			case 1:
				if (xj.fm.game.GameScreen.monsters != null) {
					int monsterCount = xj.fm.game.GameScreen.monsters.length;
					for (int j = 0; j < monsterCount; j++) {
						final Monster monsterEntry = xj.fm.game.GameScreen.monsters[j];
						monsterEntry.onHit(hero,
								hero.getBaseFrame(), hero.currentFrame,
								skillDamage, (byte) 10, config);
					}
				}
				// The spawned and enemy collections are skipped when null or empty.
				if (xj.fm.game.GameScreen.spawnedMonsters != null && xj.fm.game.GameScreen.spawnedMonsters.size() > 0) {
					final int pendingCount = xj.fm.game.GameScreen.spawnedMonsters.size();
					for (int k = 0; k < pendingCount; k++) {
						final Monster pendingMonster = (Monster) xj.fm.game.GameScreen.spawnedMonsters
								.elementAt(k);
						pendingMonster.onHit(hero,
								hero.getBaseFrame(), hero.currentFrame,
								skillDamage, (byte) 10, config);
					}
				}
				if (xj.fm.game.GameScreen.enemies != null && xj.fm.game.GameScreen.enemies.size() > 0) {
					final int enemyCount = xj.fm.game.GameScreen.enemies.size();
					for (byte b = 0; b < enemyCount; b++) {
						final Enemy enemy = (Enemy) xj.fm.game.GameScreen.enemies
								.elementAt(b);
						enemy.onHit(hero, hero.getBaseFrame(),
								hero.currentFrame, skillDamage, (byte) 20,
								config);
						if (enemy.projectiles != null) {
							final byte projectileCount = (byte) enemy.projectiles.length;
							for (int m = 0; m < projectileCount; m++) {
								if (enemy.projectiles[m] != null) {
									final Monster projectile = enemy.projectiles[m];
									projectile.onHit(hero,
											hero.getBaseFrame(),
											hero.currentFrame, skillDamage,
											(byte) 10, config);
								}
							}
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Steps frame only when the global counter is a multiple of divisor, and wraps to 0 after the
	 * row's last cell. With divisor 3 and 4 cells, the frame runs 0, 1, 2, 3, 0, changing every
	 * third tick.
	 */
	private void advanceFrame(MapData anim, int divisor) {
		if (GameScreen.frameCounter % divisor == 0) {
			if (frame < MapData.cellCount(anim, state) - 1) {
				frame++;
			} else {
				frame = 0;
			}
		}
	}
	/**
	 * Draws nothing while inactive or delayed; all types except 14 draw at world position minus
	 * the map scroll.
	 */
	public final void render(Graphics g) {
		if (!active) {
			return;
		}
		if (this.delay > 0) {
			return;
		}
		switch (skillType) {
		case 2:
			DrawUtil.drawSprite(g, ballOneAnim,
					this.posX - MapRenderer.scrollX,
					this.posY - MapRenderer.scrollY, this.state,
					frame, flipped);
			break;
		case 3:
			DrawUtil.drawSprite(g, fireBallAnim,
					this.posX - MapRenderer.scrollX,
					this.posY - MapRenderer.scrollY, this.state,
					frame, flipped);
			break;
		case 4:
			DrawUtil.drawSprite(g, windAnim,
					this.posX - MapRenderer.scrollX,
					this.posY - MapRenderer.scrollY, this.state,
					frame, flipped);
			break;
		case 13:
			DrawUtil.drawSprite(g, iceAnim, this.posX
					- MapRenderer.scrollX, this.posY
					- MapRenderer.scrollY, this.state, frame, flipped);
			break;
		// Type 14 ignores scroll and draws up to three pairs, one pair for each layer its stage
		// has reached. Each pair is placed symmetric about (120, 160), for example (70, 40) and
		// (170, 280).
		case 14:
			if (layersShown) {
				if (stage >= 0) {
					DrawUtil.drawSprite(g, xieyangAnim, 70, 40, 0, frame,
							flipped);
					DrawUtil.drawSprite(g, xieyangAnim, 170, 280, 0, frame,
							flipped);
				}
				if (stage >= 2) {
					DrawUtil.drawSprite(g, xieyangAnim, 170, 40, 0, layerOne,
							flipped);
					DrawUtil.drawSprite(g, xieyangAnim, 70, 280, 0, layerOne,
							flipped);
				}
				if (stage >= 4) {
					DrawUtil.drawSprite(g, xieyangAnim, 40, 160, 0, layerTwo,
							flipped);
					DrawUtil.drawSprite(g, xieyangAnim, 200, 160, 0, layerTwo,
							flipped);
				}
			}
			break;
		case 20:
			DrawUtil.drawSprite(g, nazhaAnim,
					this.posX - MapRenderer.scrollX,
					this.posY - MapRenderer.scrollY, this.state,
					frame, flipped);
			break;
		case 23:
			DrawUtil.drawSprite(g, haloAnim,
					this.posX - MapRenderer.scrollX,
					this.posY - MapRenderer.scrollY, this.state,
					frame, flipped);
			break;
		case 24:
			DrawUtil.drawSprite(g, pagodaAnim,
					this.posX - MapRenderer.scrollX,
					this.posY - MapRenderer.scrollY, this.state,
					frame, flipped);
			break;
		case 25:
			DrawUtil.drawSprite(g, shopAnim,
					this.posX - MapRenderer.scrollX,
					this.posY - MapRenderer.scrollY, this.state,
					frame, flipped);
			break;
		case 26:
			DrawUtil.drawSprite(g, cgtwAnim,
					this.posX - MapRenderer.scrollX,
					this.posY - MapRenderer.scrollY, this.state,
					frame, flipped);
			break;
		case 27:
			DrawUtil.drawSprite(g, zztwAnim,
					this.posX - MapRenderer.scrollX,
					this.posY - MapRenderer.scrollY, this.state,
					this.frame, this.flipped);
			break;
		case 28:
			DrawUtil.drawSprite(g, shopAnim2,
					this.posX - MapRenderer.scrollX,
					this.posY - MapRenderer.scrollY, this.state,
					this.frame, this.flipped);
			break;
		}
	}
}
