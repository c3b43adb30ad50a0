/*
 * Runs a unit as a per-tick state machine. update advances the current state, setState does entry
 * work such as cover, facing and death scripts, and draw picks the picture by state. readFrom
 * loads stats and a waypoint table of x, y, flags and script per entry. An idle monster follows
 * these waypoints in turn unless an enemy in range pulls it into an attack.
 */
package unnamed;

import java.io.IOException;

public final class Monster extends Entity2 {
	public int waypointIndex = -1;

	public int[] waypoints;
	public short[] waypointFlags;
	public short[] waypointScripts;
	public byte type2,  // unit type
		flags,  // unit flags (bit 0 - does not look for targets)
		damage,
		hitChance;
	private byte attackDuration;
	public int waypointCount; // number of waypoints
	private boolean busy; // do we currently do something?
	private int deathScriptId = -1;

	// draw the monster
	public final void draw(Painter g) {
		if (state == 13) {
			return;
		}
		int drawX = posX >> 8;
		int drawY = posY >> 8;

		if (Game.busy) {
			// Under Game.busy, the screen position becomes twice the normal one less 120 (x) or
			// 150 (y); for example, drawX 100 with viewX 40 is drawn at 2*60 - 120 = 0.
			drawX = drawX - (120 - drawX + Camera.viewX);
			drawY = drawY - (150 - drawY + Camera.viewY);
		}
		if (state == 11) {
			Game.sheets[0].drawGroup(297, drawX - Camera.viewX, drawY - Camera.viewY, 0);
		}
		else if (state == 12) {
			animator.drawAt(g, drawX, drawY);
			weaponAnimator.drawAt(g, drawX, drawY);
		}
		else {
			super.draw(g);
		}
	}

	public final void setState(int state) {
		// Cover is recomputed on every state change, before the new state is applied.
		setInCover(Game.isCoverAhead(posX >> 8, posY >> 8, super.facing, inCover));
		// Ending a walk turns the monster toward the highest set bit among bits 1 to 8 of the
		// current waypoint's flags; flags 16 shift to 8 and count to index 3.
		if (this.state == 5) {
			if (state == 0) {
				if (waypointFlags != null && waypointIndex < waypointCount) {
					int index = -1;
					for (short dir = (short)((waypointFlags[waypointIndex] & 510) >> 1); dir != 0; dir = (short)(dir >> 1)) {
						index++;
					}
					if (index != -1) {
						setDirection(index);
					}
				}
			}
		}

		if (state == 6) {
			if (deathScriptId != -1) {
				Game.scripts.spawnInstance(deathScriptId, -1);
			}
		}

		super.setState(state);
	}	

	public final void update() {
		if (state == 13) {
			return;
		}

		tickCount++;
		tickMessages();
		// The current slot's reserve is refilled to 10 every tick, so it never runs out.
		reserves[currentSlot] = 10;

		// State 9 keeps message handling and the refill, but stops healing, animation and the
		// final battle.update.
		if (state == 9) {
			return;
		}
		// Heals healRate every healInterval ticks, capped at maxHealth; starting an attack resets
		// tickCount, which restarts this count.
		if (tickCount % healInterval == 0) {
			super.health += healRate;
			if (super.health > maxHealth) {
				super.health = maxHealth;
			}
		}	
		animator.advance();
		switch (state) {
			case 0: {
				Creature2 enemy;
				battle.target = null;
				refreshFrame();
				weaponAnimator.advance();
				battle.mode = 0;
				if ((flags & 1) == 0 && Game.activeCount > 0) {
					for (int i = 0; i < Game.activeCount; i++) {
						enemy = Game.enemies[Game.activeEnemies[i]];
						if (enemy.state != 1 && enemy.state != 17 && enemy.state != 14) {
							// Positions carry 8 fractional bits (readFrom shifts them left by 8),
							// so >>8 gives whole units to compare against 200.
							int dist = MathUtil.approxDistance(posX - enemy.posX, posY - enemy.posY) >> 8;
							if (Game.levelKind == 3) {
								// In level kind 3 distances are doubled, halving detection range.
								dist <<= 1;
							}
							if (dist < 200 && !Game.isPathBlocked(posX >> 8, posY >> 8, enemy.posX >> 8, enemy.posY >> 8)) {
								battle.target = enemy;
								battle.mode = 2;
								battle.update();
								setDirection(currentDirection());
								// Only the first enemy that passes both checks becomes the target.
								setState(2);
								break;
							}
						}
					}
				}
				// An enemy found above has started an attack, which the route must not replace.
				if (state == 0 && waypoints != null && waypointFlags != null) {
					if (waypointIndex < waypointCount && pathIndex < pathLength - 1) {
						setState(5);
					}	
					// Bit 0 of a waypoint's flags keeps the monster at that waypoint; otherwise it
					// moves to the next.
					if (waypointIndex >= waypointCount || !((waypointFlags[waypointIndex] & 1) != 0)) {
						waypointIndex++;
						if (waypointIndex < waypointCount) {
							findPath(waypoints[waypointIndex * 2], waypoints[waypointIndex * 2 + 1]);
						} else {
							// Clamps to waypointCount so later checks treat the table as finished.
							waypointIndex = waypointCount;
						}
					}
				}
			}
			break;

			case 1: {
				refreshFrame();
				weaponAnimator.advance();
			}
			break;

			case 2: {
				// An attack starts only when none is running and the weapon animation has
				// finished; tickCount then times it against attackDuration.
				if (!(!busy && weaponAnimator.isFinished())) {
				} else {
					tickCount = 0;
					busy = true;
					battle.mode = 2;
					setDirection(currentDirection());
					refreshFrame();
					weaponAnimator.advance();
					fireOrReload();
				}
				if (!(tickCount > attackDuration && busy)) {
				} else {
					busy = false;
					setState(waypointIndex < waypointCount && pathIndex < pathLength - 1 ? 5 : 0);
				}
				if (!busy) {
					refreshFrame();
					weaponAnimator.advance();
				}
			}
			break;

			case 3: {
				if (weaponAnimator.isFinished()) {
					reload();
					setState(0);
				}
				battle.update();
				refreshFrame();
				weaponAnimator.advance();
			}
			break;

			case 5: {
				refreshFrame();
				// While walking, the weapon animation is held on the run frame for the current
				// facing.
				if (weaponAnimator.frame != runFrames[super.facing]) {
					weaponAnimator.setFrame(runFrames[super.facing]);
				}
				weaponAnimator.advance();
				walkPath();
			}	
			break;

			case 6: {
				if (animator.isFinished()) {
					setState(9);
				}
				weaponAnimator.advance();
			}	
			break;

			case 7: {
				if (animator.isFinished()) {
					setInCover(false);
					if (pendingDeath) {
						setState(6);
					} else {
						posX = goalX;
						posY = goalY;
						setState(0);
					}
				} else if (animator.index > 3) {
					// From frame 4 on, each frame covers the remaining share of the distance, so
					// the goal is reached on the last frame; with rem 2 and 1000 to go it moves
					// 500, then the rest.
					int rem = animator.frameCount() - animator.index - 1;
					if (rem > 0) {
						posX = posX + (goalX - posX) / rem;
						posY = posY + (goalY - posY) / rem;
					} else {
						posX = goalX;
						posY = goalY;
					}
				}
			}
			break;

			case 12: {
				weaponAnimator.advance();
			}
			break;

			default:
		}
		battle.update();
	}

	public final void updateSprites() {
		super.updateSprites();

		// Recomputes the path to the current waypoint, except while dying or in state 13.
		if (waypointCount > 0 && waypointIndex < waypointCount) {
			if (state != 6 && state != 13) {
				findPath(waypoints[2 * waypointIndex], waypoints[2 * waypointIndex + 1]);
			}
		}
	}

	// read from file
	public final void readFrom(PackStream dis) {
		try {
			super.load(dis);
			type2 = (byte)dis.read();
			flags = (byte)dis.read();
			damage = (byte)dis.read();
			hitChance = (byte)dis.read();
			attackDuration = (byte)dis.read();
			deathScriptId = dis.readShort();
			posX = dis.readShort() << 8;
			posY = dis.readShort() << 8;

			waypointCount = dis.read();
			if (waypointCount > 0) {
				waypoints = new int[waypointCount * 2];
				waypointFlags = new short[waypointCount];
				waypointScripts = new short[waypointCount];

				for (int i = 0; i < waypointCount; i++) {
					waypoints[i * 2] = dis.readShort();
					waypoints[i * 2 + 1] = dis.readShort();
					waypointFlags[i] = dis.readShort();
					waypointScripts[i] = dis.readShort();
				}
			}
		}
		catch (IOException e) {
			// A read error stops loading, but fields already read keep their values and the
			// defaults below are still set.
			e.printStackTrace();
		}
		// Type 16 is the value isAlly checks.
		type = 16;
		setPalette(basePalette);
		waypointIndex = 0;
		currentSlot = 0;
		super.facing = 0;
	}

	// checker for the ally type (16)
	public static boolean isAlly(Sprite c) {
		return c.type == 16;
	}
}
