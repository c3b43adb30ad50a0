/*
 * Moves an aim point for its host unit each frame and draws it. In mode 0, update looks for the
 * nearest on-screen enemy in front of the host within range; if there is none, it parks the point
 * ahead of the host. Finding one switches to mode 1, which halves the gap to a spot 20 px above
 * the target each frame and locks on (mode 2) within 7 px. In mode 2 with phase 0, the point
 * sweeps up and down the target between limits read from its sprite cells, and isHeadShot compares
 * it with the middle limit. updatePhase picks the phase from the host's weapon type.
 */
package unnamed;

/**
 * Aim point tied to a host unit, in 8.8 fixed point. Mode 0 is free, 1 homes on a target, 2 locks
 * on. Phase 1 (weapon type 3) draws a dotted arc instead.
 */
public final class Chaser {
	int mode, phase;
	private Entity2 host;
	Creature2 target;
	int posX, posY;
	SpriteState aimAnim;
	private SpriteState attackAnim;
	/**
	 * Sign of the sweep step: -1 or 1 while sweeping, 0 while paused by setSweepPaused.
	 */
	private int dirStep = -1;
	/**
	 * Sweep speeds in 8.8 units per frame. The A pair serves weapon type 1 and the B pair every
	 * other type; run speed applies at or below rangeThreshold, walk speed above it.
	 */
	public int runSpeedA, walkSpeedA, runSpeedB, walkSpeedB;
	private boolean spreadReduced;
	/**
	 * Vertical offset, in 8.8, from the target's position to the aim point during the mode 2
	 * sweep.
	 */
	private int orbitOffset;
	public int currentSpeed;
	private int savedDirStep = -1;
	/**
	 * The three range limits are in whole pixels, taken from sprite cell Y values; the jitter
	 * values are in 8.8.
	 */
	private int rangeMin = 0, rangeThreshold = 0, rangeMax = 0, jitterX, jitterY;
	/**
	 * Only weapon type 3 maps to phase 1, the arc.
	 */
	private static int[] phaseByWeaponType = { 0, 0, 0, 1, 0 };

	Chaser(Entity2 host) {
		aimAnim = new SpriteState();
		aimAnim.animId = 5;
		attackAnim = new SpriteState();
		attackAnim.animId = 7;
		this.host = host;
		posX = this.host.posX;
		posY = this.host.posY;
		spreadReduced = false;
		target = null;
		setMode(0);
		setPhase(0);
	}

	public final void update() {
		// In host state 6 nothing advances, not even the animations.
		if (host.state == 6) {
			return;
		}
		// The jitter set by randomizeJitter halves every frame, so 7168 becomes 3584, then 1792.
		jitterX >>= 1;
		jitterY >>= 1;
		aimAnim.advance();
		attackAnim.advance();
		switch (mode) {
			case 0: {
				if (!findNearestTarget()) {
					posX = host.posX + 60 * Game.sinTable[host.facing];
					posY = host.posY + 60 * Game.cosTable[host.facing];
				}
				return;
			}
			case 1: {
				// 5120 is 20 << 8, so homing heads for a point 20 px above the target's position.
				int dist = MathUtil.approxDistance(this.target.posX - posX, this.target.posY - 5120 - posY);
				if (dist >> 8 <= 7) {
					setMode(2);
					return;
				}
				// Homing continues only while the target stays in front, on screen and out of
				// states 1 and 17; otherwise the search starts over in mode 0.
				if (Game.isInFront(host.posX, host.posY, host.facing, this.target.posX, this.target.posY) && this.target.state != 1 && this.target.state != 17 && this.target.isOnScreen()) {
					moveToward(this.target.posX, this.target.posY - 5120);
					return;
				}
				setMode(0);
				return;
			}
			case 2: {
				if (phase == 0) {
					if (Game.isInFront(host.posX, host.posY, host.facing, this.target.posX, this.target.posY) && MathUtil.approxDistance((this.target.posX >> 8) - (host.posX >> 8), (this.target.posY >> 8) - (host.posY >> 8)) <= host.getRange() && this.target.state != 1 && this.target.isOnScreen()) {
						// The offset bounces between rangeMin and rangeMax. For example, with
						// limits 10 and 40, stepping past 40 px clamps it to 40 << 8 and flips
						// dirStep.
						orbitOffset += dirStep * currentSpeed;
						if (orbitOffset >> 8 <= rangeMin || orbitOffset >> 8 >= rangeMax) {
							orbitOffset = (dirStep > 0 ? rangeMax : rangeMin) << 8;
							dirStep = -dirStep;
						}
						// The speed chosen here applies to the next frame's step.
						if (orbitOffset >> 8 <= rangeThreshold) {
							currentSpeed = host.getWeaponType() == 1 ? runSpeedA : runSpeedB;
						} else {
							currentSpeed = host.getWeaponType() == 1 ? walkSpeedA : walkSpeedB;
						}
						posX = this.target.posX;
						posY = this.target.posY + orbitOffset;
					} else if (!findNearestTarget()) {
						setMode(0);
					}
				}
				// In phase 1, mode 2 leaves the point where it is; only handleInput or setPhase
				// move it.
				break;
			}
		}
	}

	public final boolean isHeadShot() {
		// True when the aim point is at or above (smaller Y) the target's Y plus rangeThreshold
		// pixels; target must be set.
		if (posY <= target.posY + (rangeThreshold << 8)) {
			return true;
		}
		return false;
	}

	public final int getDamageMultiplier() {
		int multiplier = 1;
		if (isHeadShot()) {
			multiplier = 30;
		}
		return multiplier;
	}

	public final void updateAnimation() {
		// Engaged holds the attack animation on frame 7; chaining resets it to frame 0.
		if (host.engaged) {
			if (attackAnim.frame != 7) {
				attackAnim.setFrame(7);
			}
		} else if (host.chaining && attackAnim.frame != 0) {
			attackAnim.setFrame(0);
		}
	}

	public final void render(Painter painter) {
		// Nothing is drawn in host states 6 and 8 or on the menu.
		if (host.state != 6 && host.state != 8 && Game.mode != Game.MODE_MENU) {
			if (phase == 1) {
				aimAnim.drawWithOffset(painter, posX >> 8, posY >> 8);
				// Arc height starts at minus muzzleY/2 pixels. Each step adds rise, and rise
				// drops by 7030/steps, so the height ends near where it started.
				int height = -(Game.player.muzzleY << 7);
				int dx = posX - host.posX;
				int dy = posY - (host.posY - height);
				int dist = MathUtil.approxDistance(dx, dy);
				int steps;
				// One dot per 3000 units of distance, at least one. For example, a distance of
				// 30000 gives 10 steps and a riseDrop of 703.
				if ((steps = dist / 3000) <= 0) steps = 1;
				int rise = 3515;
				int riseDrop = 7030 / steps;
				int prevX = 0; 
				int prevY = 0;
				// dotted arc from the host to the aim point
				for (int step = 0; step <= steps; step++) {
					height += rise;
					rise -= riseDrop;
					int px = host.posX + dx * step / steps;
					int py = (host.posY + dy * step / steps) - height;
					// Step 0 lies at the host, so no dot is drawn there.
					if (step != 0) {
						painter.setColor(15728655);
						painter.fillRect((px >> 8) - Camera.viewX, (py >> 8) - Camera.viewY, 2, 2);
					}
				}
				return;
			}
			// Stays false unless the path check below runs, so the lock marker then uses group 15.
			boolean pathClear = false;
			if (target != null) {
				// The crosshair is skipped for weapon type 2 and on levels with flag 2; the jitter
				// is halved when spreadReduced is set.
				if (host.getWeaponType() != 2 && !MathUtil.hasFlag(Game.levels[Game.currentLevel][6], 2)) {
					if (mode != 0 && !host.chaining && !host.engaged && host.state != 13 && !MathUtil.hasFlag(Game.levels[Game.currentLevel][6], 2)) {
						if (pathClear = Creature2.isPathClear(host.posX >> 8, host.posY >> 8, target.posX >> 8, target.posY >> 8, target)) {
							aimAnim.drawGroup(painter, isHeadShot() ? 26 : 0, posX + (spreadReduced ? jitterX >> 1 : jitterX) >> 8, posY + (spreadReduced ? jitterY >> 1 : jitterY) >> 8);
						}
					}
					if (mode == 2) {
						aimAnim.drawGroup(painter, pathClear && host.state != 13 ? 14 : 15, target.posX >> 8, target.posY >> 8);
					}
				}
				// The attack marker goes 70 px above the target while the host chains, is engaged,
				// or is in state 13 against this same target.
				if (target.state != 1 && (host.chaining || host.engaged || target == host.target && host.state == 13)) {
					if (host.getWeaponType() == 2 || MathUtil.hasFlag(Game.levels[Game.currentLevel][6], 2)) {
						aimAnim.drawGroup(painter, 14, target.posX >> 8, target.posY >> 8);
					}
					attackAnim.drawWithOffset(painter, (target.posX >> 8) - 6, (target.posY >> 8) - 70);
				}
			}
		}
	}

	public final void randomizeJitter() {
		// Offsets of up to 7168, about 28 px, in each axis.
		jitterX = MathUtil.nextRandomRange(-7168, 7168);
		jitterY = MathUtil.nextRandomRange(-7168, 7168);
	}

	public final void resetRange() {
		Animation anim;
		// Reads the cells of the target's current frame. When the aux sprite shows, rangeMax comes
		// from the main sprite and the lower two limits from the alt sprite.
		short frame = (anim = Game.sheets[target.sprite.animId]).spriteCells[anim.frameStarts[target.sprite.frame]];
		if (target.isAuxVisible()) {
			rangeMax = anim.cellY[anim.groupStarts[frame]];
			Animation anim2;
			short frame2 = (anim2 = Game.sheets[target.altSprite.animId]).spriteCells[anim2.frameStarts[target.altSprite.frame]];
			rangeMin = anim2.cellY[anim2.groupStarts[frame2]];
			rangeThreshold = anim2.cellY[anim2.groupStarts[frame2] + 1];
		} else {
			rangeMin = anim.cellY[anim.groupStarts[frame]];
			rangeThreshold = anim.cellY[anim.groupStarts[frame] + 1];
			rangeMax = anim.cellY[anim.groupStarts[frame] + 2];
		}
		// Starts the sweep midway between rangeMax and rangeThreshold: limits 40 and 20 give 60 <<
		// 7, that is 30 px.
		orbitOffset = rangeMax + rangeThreshold << 7;
	}

	public final void setMode(int newMode) {
		switch(newMode) {
			case 0:{
				orbitOffset = 0;
				break;
			}
			case 2:{
				// Phase 1 needs no target; it only restarts the aim animation.
				if (phase == 1) {
					aimAnim.setFrame(0);
					break;
				}
				// Phase 0 needs target set: it first halves the gap to the target, then reloads
				// the limits as resetRange does and restarts the sweep upward at speed 0.
				moveToward(target.posX, target.posY);
				Animation anim;
				short frame = (anim = Game.sheets[target.sprite.animId]).spriteCells[anim.frameStarts[target.sprite.frame]];
				if (target.isAuxVisible()) {
					rangeMax = anim.cellY[anim.groupStarts[frame]];
					Animation anim2;
					short frame2 = (anim2 = Game.sheets[target.altSprite.animId]).spriteCells[anim2.frameStarts[target.altSprite.frame]];
					rangeMin = anim2.cellY[anim2.groupStarts[frame2]];
					rangeThreshold = anim2.cellY[anim2.groupStarts[frame2] + 1];
				} else {
					rangeMin = anim.cellY[anim.groupStarts[frame]];
					rangeThreshold = anim.cellY[anim.groupStarts[frame] + 1];
					rangeMax = anim.cellY[anim.groupStarts[frame] + 2];
				}
				orbitOffset = rangeMax + rangeThreshold << 7;
				dirStep = -1;
				currentSpeed = 0;
				break;
			}
		}
		mode = newMode;
	}

	/**
	 * Covers half the remaining gap, in whole pixels: with dx 40, dy 0 and a distance of 40 it
	 * moves 20 px. A zero distance snaps the point exactly onto the target.
	 */
	private void moveToward(int targetX, int targetY) {
		int dx = targetX - this.posX >> 8;
		int dy = targetY - this.posY >> 8;
		int dist;
		if ((dist = MathUtil.approxDistance(dx, dy)) != 0) {
			int half = dist >> 1;
			this.posX += half * dx / dist << 8;
			this.posY += half * dy / dist << 8;
			return;
		}
		this.posX = targetX;
		this.posY = targetY;
	}

	private boolean findNearestTarget() {
		// On levels with flag 2 the search radius is 80 pixels, not the host's range. Each hit
		// shrinks the limit, so the nearest wins.
		int limit = (MathUtil.hasFlag(Game.levels[Game.currentLevel][6], 2) ? 80 : host.getRange()) << 8;
		int bestIndex = -1;
		for (int idx = 0; idx < Game.activeCount; idx++) {
			Creature2 cand = Game.enemies[Game.activeEnemies[idx]];
			int dist;
			if (Game.isInFront(host.posX, host.posY, host.facing, cand.posX, cand.posY) && cand.state != 1 && cand.state != 17 && cand.isOnScreen() && (dist = MathUtil.approxDistance(cand.posX - host.posX, cand.posY - host.posY)) < limit) {
				bestIndex = idx;
				limit = dist;
			}
		}
		if (bestIndex != -1) {
			target = Game.enemies[Game.activeEnemies[bestIndex]];
			setMode(1);
			return true;
		}
		return false;
	}

	public final boolean isAttacking() {
		if (mode == 2) {
			return true;
		}
		return false;
	}

	public final void updatePhase() {
		int weaponType;
		// Weapon types past phaseByWeaponType fall back to phase 0.
		if ((weaponType = host.getWeaponType()) >= phaseByWeaponType.length) {
			setPhase(0);
			return;
		}
		setPhase(phaseByWeaponType[weaponType]);
	}

	private void setPhase(int phase) {
		if (phase != this.phase) {
			this.phase = phase;
			if (phase == 1) {
				// Entering phase 1 moves the point halfway toward the spot ahead of the host and
				// locks mode 2; every other phase drops to mode 0.
				moveToward(host.posX + 60 * Game.sinTable[host.facing], host.posY + 60 * Game.cosTable[host.facing]);
				setMode(2);
				return;
			}
			setMode(0);
		}
	}

	public final void handleInput() {
		// 8 means no direction. A keyDirections row applies only while dir equals its second
		// column, so rows can chain to combine held keys.
		int dir = 8;
		for (int idx = 0; idx < Game.keyDirections.length; idx++) {
			if (GameScreen.isHeld(Game.keyDirections[idx][0]) && dir == Game.keyDirections[idx][1]) {
				dir = Game.keyDirections[idx][2];
			}
		}
		// A tap inside the 240 by 300 area overrides the keys, with its direction taken from the
		// centre (120, 150), and is consumed.
		if (Game.pendingTapX >= 0 && Game.pendingTapX <= 240 && Game.pendingTapY >= 0 && Game.pendingTapY <= 300) {
			Game.padHeld = false;
			dir = Game.directionOf(Game.pendingTapX - (240 >> 1), Game.pendingTapY - (300 >> 1));
			Game.pendingTapX = -1;
			Game.pendingTapY = -1;
		}
		if (dir != 8) {
			int nextX = posX + (Game.sinTable[dir] << 3);
			int nextY = posY + (Game.cosTable[dir] << 3);
			// The point moves 8 times the table entry only while it stays within the host's range.
			if (MathUtil.approxDistance(host.posX - nextX, host.posY - nextY) >> 8 < host.getRange()) {
				posX = nextX;
				posY = nextY;
				return;
			}
			int dx = host.posX + host.getRange() * Game.sinTable[dir] - posX;
			int dy = host.posY + host.getRange() * Game.cosTable[dir] - posY;
			int dist;
			if ((dist = MathUtil.approxDistance(dx, dy)) >> 8 > 4) {
				// Outside range, it is pulled 8 px (2048 in 8.8) toward the point at full range
				// along dir, unless it is already within 4 px of it.
				posX += (dx << 11) / dist;
				posY += (dy << 11) / dist;
			}
		}
	}

	public final void setSpreadReduced(boolean spreadReduced) {
		if (spreadReduced != this.spreadReduced) {
			this.spreadReduced = spreadReduced;
		}
	}

	/**
	 * Pausing freezes the orbit sweep (the host pauses it while firing); resuming restores the
	 * saved direction.
	 */
	public final void setSweepPaused(boolean paused) {
		if (paused) {
			savedDirStep = dirStep;
			dirStep = 0;
			return;
		}
		dirStep = savedDirStep;
	}

	public final int getAimDirection() {
		int dx;
		int dy;
		// While locked in phase 0, the host aims at the target itself rather than at the swept
		// point.
		if (target != null && mode == 2 && phase == 0) {
			dx = target.posX - host.posX;
			dy = target.posY - host.posY;
		} else {
			dx = posX - host.posX;
			dy = posY - host.posY;
		}
		return Game.directionOf(dx, dy);
	}
}
