/*
 * Runs a mounted gun through its states, driven by update each tick. readFrom loads the position,
 * the range in values[0], the base facing in data[0] and an optional gunner link in values[1], an
 * index into Game.enemies. Enemy-manned states aim at a target that findTarget picks inside the
 * cone around data[0]. In the player-manned state, steerAim moves the aim point and update sweeps
 * a beam along it. setState resets aim, sparks, sound and camera shake on every change. draw
 * renders the gun, the spark points, the white tracer from startTrail and the mount prompt.
 */
package unnamed;

/**
 * Mounted gun: unmanned in state 0, manned by a Creature2 in states 1 and 2 (state 2 fires at a
 * target inside its three-direction cone), manned by the player in state 3, who fires along the
 * aim; positions are fixed point with 8 fractional bits.
 */
public final class Hunter extends Creature {
	/**
	 * Current 8-way facing, which may turn within the cone; data[0] keeps the base facing that
	 * setState(0) restores.
	 */
	public int facing;
	/**
	 * Selects the sprite frame and indexes seatDx and seatDy, so the seat moves with the aim.
	 */
	private int aimDir16;
	public int aimX;
	public int aimY;
	private Entity2 target;
	private SpriteState sparkSprite;
	private SpriteState promptSprite;
	/**
	 * Counts updates; it starts negative to delay the gunner order, and firing happens when it is
	 * a multiple of 5.
	 */
	private int tickCount;
	private boolean pendingStart = false;
	private boolean hasTrail;
	private int trailX1;
	private int trailY1;
	private int trailX2;
	private int trailY2;
	/**
	 * startTrail sets this to 0, so the next update clears hasTrail and each tracer shows until
	 * then.
	 */
	private int trailTimer;
	/**
	 * Eight jittered points along the line to aimX/aimY, redrawn while in states 2 and 3;
	 * sparkAge holds each point's age.
	 */
	private short[] sparkX;
	private short[] sparkY;
	private short[] sparkAge;
	// where the player stood on mounting; the player is put back near it on dismounting
	private int dismountX;
	private int dismountY;
	// per-direction offsets from the gun to the gunner's seat
	static int[] seatDx = null;
	static int[] seatDy = null;

	public Hunter() {
		super(14);
		sparkSprite = new SpriteState();
		sparkSprite.animId = 8;
		promptSprite = new SpriteState();
		promptSprite.animId = 7;
		promptSprite.setFrame(4);
		super.sprite.animId = 3;
		setState(0);
		// Eight entries, matching the loops in initSparks and updateSparks.
		sparkX = new short[8];
		sparkY = new short[8];
		sparkAge = new short[8];
		tickCount = 0;
		trailTimer = 0;
		hasTrail = false;
	}

	/**
	 * Reads x and y as shorts (shifted into fixed point), the range, a facing byte and the gunner
	 * sub-type; an exception is printed and swallowed, leaving the fields read so far in place.
	 */
	public final void readFrom(PackStream stream) {
		try {
			posX = stream.readShort() << 8;
			posY = stream.readShort() << 8;
			super.values[0] = stream.readShort();
			facing = super.data[0] = (byte) stream.read();
			// aimDir16 is a 16-way direction, so twice the 8-way facing keeps the two aligned;
			// e.g. facing 3 gives aimDir16 6.
			aimDir16 = 2 * facing;
			short gunnerSubType;
			// A positive sub-type links this hunter to the first enemy in Game.enemies with that
			// sub-type; otherwise values[1] is -1 for no link.
			if ((gunnerSubType = stream.readShort()) > 0) {
				for (int i = 0; i < Game.enemyCount; i++) {
					if (Game.enemies[i].subType == gunnerSubType) {
						super.values[1] = (short) i;
						pendingStart = true;
						// The negative count makes update return early until tickCount climbs back
						// to 0, delaying the gunner's order by a few ticks.
						tickCount = -MathUtil.nextRandomRange(2, 5);
						break;
					}
				}
			} else {
				super.values[1] = -1;
			}
			super.sprite.setFrame(aimDir16);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * True when the player stands in a box 50 units wide, 15 to 85 units below the gun; draw then
	 * paints the player after the gun so the player overlaps it.
	 */
	private boolean isPlayerNear() {
		if (Game.player != null) {
			int dx = Game.player.posX - posX >> 8;
			int dy = Game.player.posY - posY >> 8;
			if (dx > -25 && dx < 25 && dy > 15 && dy < 85) {
				return true;
			} else {
				return false;
			}

		} else {
			return false;
		}
	}

	public final void draw(Painter painter) {
		final int savedX = posX;
		final int savedY = posY;
		// 30720 is 120 << 8 and 38400 is 150 << 8; the shifted position is only for this draw, and
		// both fields are restored at the end.
		if (Game.busy) {
			posX -= 30720 - savedX + (Camera.viewX << 8);
			posY -= 38400 - savedY + (Camera.viewY << 8);
		}
		if (state == 2 || state == 3) {
			super.sprite.drawWithOffset(painter, posX >> 8, posY >> 8);
			for (int i = 0; i < 8; i++) {
				sparkSprite.drawCell(painter, 0, sparkAge[i], sparkX[i], sparkY[i]);
			}
			// While player-manned, the player is painted over the gun when the gun aims at 16-way
			// direction 0 to 5 or the player's gun aims above 10.
			if (state == 3 && (aimDir16 < 6 || Game.player.gun.aimDir16 > 10)) {
				Game.player.draw(painter);
			} else if (isPlayerNear()) {
				Game.player.draw(painter);
			}
		} else {
			super.sprite.drawCell(painter, aimDir16, 0, posX >> 8, posY >> 8);
			if (isPlayerNear()) {
				Game.player.draw(painter);
			}
		}
		// The prompt appears only on level kind 1 while unmanned: an animated prompt when the
		// player is at the seat, otherwise group 60 of sheet 7 at screen coordinates.
		if (Game.levelKind == 1 && state == 0) {
			if (isPlayerAtSeat()) {
				promptSprite.drawWithOffset(painter, posX >> 8, posY >> 8);
			} else {
				Game.sheets[7].drawGroup(60, (posX >> 8) - Camera.viewX, (posY >> 8) - Camera.viewY, 0);
			}
		}
		if(hasTrail) {
			// 16777215 is 0xFFFFFF (white); the tracer ends are converted from fixed point to
			// screen space by subtracting the camera view.
			painter.setColor(16777215);
			painter.drawLine((trailX1 >> 8) - Camera.viewX, (trailY1 >> 8) - Camera.viewY, (trailX2 >> 8) - Camera.viewX, (trailY2 >> 8) - Camera.viewY);
		}
		posX = savedX;
		posY = savedY;
	}

	public final void update() {
		tickCount++;
		// Once the delay from readFrom runs out, the linked enemy is ordered to this gun exactly
		// once.
		if (pendingStart) {
			if (tickCount < 0) {
				return;
			}
			pendingStart = false;
			if (super.values[1] >= 0) {
				Game.enemies[super.values[1]].orderTo(this);
			}
		}
		if (hasTrail && trailTimer-- <= 0) {
			hasTrail = false;
		}
		switch (state) {
			case 0:
				// An unlinked, unmanned gun that sees a target recruits the first enemy that is
				// free (not in states 1, 17, 14 or 10), carries no gun, has flag 8 and is within
				// 50 units.
				if (super.values[1] == -1 && findTarget()) {
					for (int i = 0; i < Game.enemyCount; i++) {
						Creature2 candidate;
						if ((candidate = Game.enemies[i]).state != 1 && candidate.state != 17 && candidate.state != 14 && candidate.state != 10 && candidate.gun == null && (candidate.flags & 8) != 0) {
							int dist = MathUtil.approxDistance(posX - candidate.posX, posY - candidate.posY);
							if (dist >> 8 < 50) {
								super.values[1] = (short) i;
								candidate.orderTo(this);
								break;
							}
						}
					}
				}
				// Standing at the seat animates the prompt and attaches this gun to the player
				// every tick.
				if (isPlayerAtSeat()) {
					promptSprite.advance();
					Game.player.attachItem(this);
				}
				break;
			case 1:
				if (findTarget()) {
					setState(2);
				}
				break;
			case 2:
				if (findTarget()) {
					// The aim closes 1/32 of the gap per tick; a gap of 3200 (12.5 units) moves it
					// 100.
					aimX += target.posX - aimX >> 5;
					aimY += target.posY - aimY >> 5;
					int facingToTarget;
					// DIR_NONE means the target is outside the three directions around the stored
					// facing; the hunter then neither turns nor advances the sprite.
					if ((facingToTarget = getFacingToward(aimX, aimY)) != Entity2.DIR_NONE) {
						// The animation index is saved because setFrame may reset it; restoring it
						// keeps the firing animation running across direction changes.
						final int savedIndex = super.sprite.index;
						if (facingToTarget != facing) {
							facing = facingToTarget;
						}
						aimDir16 = Game.directionOf16(aimX - posX, aimY - posY);
						super.sprite.setFrame(aimDir16);
						super.sprite.setIndex(savedIndex);
						// Fires only every fifth tick while linked, keeping trail, decoration strike
						// and damage to a fixed rate.
						if (super.values[1] != -1 && tickCount % 5 == 0) {
							Game.playSound(16);
							startTrail(posX, posY, aimX, aimY);
							strikeDecorations();
							// The miss roll uses the gun-to-aim distance; a hit still needs the
							// aim within 50 units of the target.
							if (!Game.enemies[super.values[1]].shotMisses(MathUtil.approxDistance(posX - aimX, posY - aimY))) {
								if (MathUtil.approxDistance(aimX - target.posX, aimY - target.posY) >> 8 < 50) {
									boolean blocked = false;
									// Cover is checked only for a target in cover that is not in
									// state 2 (unless its weapon type is 3) and not in state 7.
									if (target.inCover && (target.state != 2 || target.getWeaponType() == 3)) {
										if (target.state != 7) {
											blocked = Game.isShotCovered(target.posX >> 8, target.posY >> 8, posX >> 8, posY >> 8, true);
										}
									}
									if (!blocked && !Game.isPathBlocked(posX >> 8, posY >> 8, target.posX >> 8, target.posY >> 8)) {
										// The impact effect is added only if health changed, at
										// the target raised by a Y cell offset from its current
										// weapon animation frame.
										final int previousHealth = target.health;
										target.takeDamage(50, posX, posY);
										if (target.health != previousHealth) {
											Animation animation;
											final short frameValue = (animation = Game.sheets[target.weaponAnimator.animId]).spriteCells[animation.frameStarts[target.weaponAnimator.frame]];
											final short offsetValue = animation.cellY[animation.groupStarts[frameValue] + 1];
											Game.addOneShot(target.posX, target.posY + (offsetValue << 8), 8, 16);
										}
									}
								}
							}
						}
						updateSparks();
						super.sprite.advance();
					}
					break;
				}
				// Reached only without a target, because the branch above ends with its own break.
				setState(1);
				break;
			case 3:
				if (tickCount % 5 == 0) {
					Game.playSound(16);
					startTrail(posX, posY, aimX, aimY);
					strikeDecorations();
					// Only enemies closer to the gun than this length and closer to the aim than
					// this length can be hit.
					final int beamLength = MathUtil.approxDistance(aimX - posX, aimY - posY);
					for (int i = 0; i < Game.activeCount; i++) {
						Creature2 candidate;
						if ((candidate = Game.enemies[Game.activeEnemies[i]]).isOnScreen() && candidate.state != 1 && candidate.state != 17) {
							final int candidateDist = MathUtil.approxDistance(candidate.posX - posX, candidate.posY - posY);
							// Idle enemies within range turn to face the gun even if the beam
							// misses them.
							if (candidate.state == 0 && candidateDist >> 8 < super.values[0]) {
								candidate.setFacing(Game.directionOf(posX - candidate.posX, posY - candidate.posY));
							}
							if (candidateDist < beamLength) {
								// opposite signs mean the candidate lies between the two edges of the beam
								final int crossA = (aimX - posX >> 8) * (candidate.posY - posY >> 8) - (aimY - posY >> 8) * (candidate.posX - (posX - 6400) >> 8);
								final int crossB = (aimX - posX >> 8) * (candidate.posY - posY >> 8) - (aimY - posY >> 8) * (candidate.posX - (posX + 6400) >> 8);
								final int distToAim = MathUtil.approxDistance(aimX - candidate.posX, aimY - candidate.posY);
								if (crossA * crossB <= 0 && distToAim < beamLength) {
									boolean blocked = false;
									if (candidate.inCover && !candidate.jumping && (candidate.state != 2 || candidate.state == 2 && candidate.fired)) {
										blocked = Game.isShotCovered(candidate.posX >> 8, candidate.posY >> 8, posX >> 8, posY >> 8, true);
									}
									if (!blocked && !Game.isPathBlocked(posX >> 8, posY >> 8, candidate.posX >> 8, candidate.posY >> 8)) {
										final int previousHealth = candidate.health;
										// The player's beam deals 100 damage, double the 50 of an
										// enemy gunner.
										candidate.applyDamage(100, posX, posY);
										if (candidate.health != previousHealth) {
											Game.addOneShot(aimX, aimY, 8, 16);
										}
										// Kills count toward gunKills and set Game.statsChanged.
										if (candidate.health <= 0) {
											Game.gunKills++;
											Game.statsChanged = true;
										}
									}
								}
							}
						}
					}
				}
				updateSparks();
				super.sprite.advance();
				break;
			default:
				break;
		}
		// Runs after every state: unless player-manned, the gun drops back to state 0 when
		// unlinked or when its gunner is in neither state 10 nor state 11.
		if((super.values[1] == -1 || Game.enemies[super.values[1]].state != 10 && Game.enemies[super.values[1]].state != 11) && state != 3) {
			super.values[1] = -1;
			setState(0);
		}
	}

	private void initSparks() {
		// Each step is 1/15 of the gun-to-aim vector, so spark i sits at step i + 4 (4/15 to 11/15
		// of the way), jittered by up to 25 units; positions are screen units, not fixed point.
		final int dx = (aimX - posX) / 15;
		final int dy = (aimY - posY) / 15;
		for (int i = 0; i < 8; i++) {
			sparkX[i] = (short)((posX >> 8) + (i + 4) * (dx >> 8) + MathUtil.nextRandomRange(-25, 25));
			sparkY[i] = (short)((posY >> 8) + (i + 4) * (dy >> 8) + MathUtil.nextRandomRange(-25, 25));
			sparkAge[i] = (short)MathUtil.nextRandomBelow(5);
		}
	}

	private void updateSparks() {
		final int dx = (aimX - posX) / 15;
		final int dy = (aimY - posY) / 15;
		for (int i = 0; i < 8; i++) {
			// The check uses the age before incrementing, so a spark respawns when its age reaches
			// 6; one starting at 0 lasts seven updates, and it reappears along the current aim.
			if (sparkAge[i]++ > 5) {
				sparkX[i] = (short)((posX >> 8) + (i + 4) * (dx >> 8) + MathUtil.nextRandomRange(-25, 25));
				sparkY[i] = (short)((posY >> 8) + (i + 4) * (dy >> 8) + MathUtil.nextRandomRange(-25, 25));
				sparkAge[i] = 0;
			}
		}
	}

	private void strikeDecorations() {
		for (int i = 0; i < Game.decorationCount; ++i) {
			Sprite decoration;
			// Setting values[1] to 1 makes each building within 50 units of the aim struck only
			// once.
			if ((decoration = Game.decorations[i]).type == TYPE_BUILDING && decoration.values[1] != 1 && MathUtil.approxDistance(decoration.posX - aimX, decoration.posY - aimY) >> 8 < 50) {
				decoration.values[1] = 1;
				Game.strike(decoration.posX, decoration.posY, 9, MathUtil.nextRandomBelow(1), 106, 100, (byte) 0);
			}
		}
	}

	public final void setState(int newState) {
		// Stops the sound and camera shake on every call out of states 2 or 3, even when the
		// state stays the same.
		if (state == 2 || state == 3) {
			Game.sound.stop();
		}
		if (state == 3) {
			Camera.setShaking(false);
		}
		if (state == newState) {
			return;
		}
		switch (newState) {
			case 0:
				// Going idle restores the base facing and aim, clears the gunner's gun reference
				// and unlinks it.
				super.sprite.setFrame(2 * super.data[0]);
				facing = super.data[0];
				aimDir16 = 2 * facing;
				if (super.values[1] != -1) {
					Game.enemies[super.values[1]].gun = null;
				}
				super.values[1] = -1;
				break;
			case 1:
				super.sprite.setFrame(2 * super.data[0]);
				break;
			case 2:
				Game.playMusic(16);
				// The aim starts a quarter of the way from the gun toward the player; a gun at x
				// 100 and player at 140 gives 110.
				aimX = Game.player.posX + 3 * posX >> 2;
				aimY = Game.player.posY + 3 * posY >> 2;
				aimDir16 = Game.directionOf16(aimX - posX, aimY - posY);
				super.sprite.setFrame(aimDir16);
				initSparks();
				break;
			case 3:
				Game.playMusic(16);
				// The aim starts at full range (values[0] units) along the current facing.
				aimX = posX + Game.dirDx[facing] * (super.values[0] << 8);
				aimY = posY + Game.dirDy[facing] * (super.values[0] << 8);
				aimDir16 = Game.directionOf16(aimX - posX, aimY - posY);
				super.sprite.setFrame(aimDir16);
				initSparks();
				Camera.setShaking(true);
				break;
			default:
				break;
		}
		// Assigned last so the checks at the top of this method see the previous state.
		state = newState;
	}

	public final boolean isPlayerAtSeat() {
		// True when the player is within 25 units of the point three quarters of the way from the
		// gun to its seat.
		if (MathUtil.approxDistance(Game.player.posX - (3 * getSeatX() + posX >> 2), Game.player.posY - (3 * getSeatY() + posY >> 2)) >> 8 < 25) {
			return true;
		}
		return false;
	}

	public final void acceptGunner() {
		setState(1);
	}

	/**
	 * Mounting works only from state 0 and records where the player stood; dismounting always
	 * succeeds and returns the gun to state 0.
	 */
	public final boolean setPlayerMounted(boolean mounting) {
		if (mounting) {
			if (state == 0) {
				dismountX = Game.player.posX;
				dismountY = Game.player.posY;
				setState(3);
				return true;
			}
			return false;
		} else {
			int tile;
			// The tile result holds the column in its low byte and the row from bit 16; both are
			// scaled by cell size into fixed point.
			if ((tile = Game.findTileOfType(dismountX >> 8, dismountY >> 8, 4, 15)) != -1) {
				Game.player.posX = Settings.cellWidth * (tile & 255) << 8;
				Game.player.posY = Settings.cellHeight * (tile >> 16) << 8;
			} else {
				Game.player.posX = dismountX;
				Game.player.posY = dismountY;
			}
			setState(0);
			return true;
		}
	}

	public final int getSeatX() {
		if (Game.levelKind == 1) {
			// Level kind 1 uses the full direction offset; other kinds use half of it.
			return posX + (seatDx[aimDir16] << 8);
		}
		return posX + (seatDx[aimDir16] << 7);
	}

	public final int getSeatY() {
		if (Game.levelKind == 1) {
			return posY + (seatDy[aimDir16] << 8);
		}
		return posY + (seatDy[aimDir16] << 7);
	}

	/**
	 * Hit box is 24x24 units centred on the gun, with the pointer moved into world space by the
	 * camera view; ignored while the player is chaining or engaged.
	 */
	public final boolean isPointerOver() {
		if (!Game.player.chaining && !Game.player.engaged && MathUtil.pointInRect(Camera.viewX + Game.lastPointerX, Camera.viewY + Game.lastPointerY, (posX >> 8) - 12, (posY >> 8) - 12, 24, 24)) {
			return true;
		}
		return false;
	}

	public final boolean findTarget() {
		target = null;
		// The player takes priority over allies; the target must be within values[0] units and
		// inside the facing cone.
		if (Game.player.state != 6 && MathUtil.approxDistance(Game.player.posX - posX, Game.player.posY - posY) >> 8 < super.values[0] && getFacingToward(Game.player.posX, Game.player.posY) != Entity2.DIR_NONE) {
			target = Game.player;
			return true;
		}
		for (int i = 0; i < Game.allyCount; i++) {
			Monster monster;
			// Allies in states 6, 8 or 9 are skipped; the first qualifying ally wins.
			if ((monster = Game.allies[i]).state != 6 && monster.state != 9 && monster.state != 8 && MathUtil.approxDistance(monster.posX - posX, monster.posY - posY) >> 8 < super.values[0] && getFacingToward(monster.posX, monster.posY) != Entity2.DIR_NONE) {
				target = monster;
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts the base facing or one step either side, so base 0 accepts 7, 0 and 1; using data[0]
	 * rather than facing keeps the cone from drifting as the gun turns.
	 */
	private int getFacingToward(final int x, final int y) {
		final int direction = Game.directionOf(x - posX, y - posY);
		int left = (super.data[0] + 7) % 8;
		int right = (super.data[0] + 1) % 8;
		if (direction != left && direction != right && direction != super.data[0]) {
			return Entity2.DIR_NONE;
		}
		return direction;
	}

	public final void steerAim() {
		int desired = Entity2.DIR_NONE;
		// Each row is key, from and to: a held key whose from matches the current result replaces
		// it, so later rows can build on earlier ones; a held pad overrides the keys.
		for (int j = 0; j < Game.keyTransitions.length; j++) {
			if (GameScreen.isHeld(Game.keyTransitions[j][0]) && desired == Game.keyTransitions[j][1]) {
				desired = Game.keyTransitions[j][2];
			}
		}
		int dir;
		if ((dir = Game.padHeld ? Game.padFacing - 1 : desired) != Entity2.DIR_NONE) {
			int goalX = aimX + Game.sinTable[dir] * 7;
			int goalY = aimY + Game.cosTable[dir] * 7;
			// If the step would carry the aim past the range, it is redirected toward the range
			// point in the same direction, clamped to 1792 (7 units), and only when that point is
			// over 3 units away.
			if (MathUtil.approxDistance(posX - goalX, posY - goalY) >> 8 > super.values[0]) {
				final int offsetX = posX + super.values[0] * Game.sinTable[dir] - aimX;
				final int offsetY = posY + super.values[0] * Game.cosTable[dir] - aimY;
				int offsetDist;
				if ((offsetDist = MathUtil.approxDistance(offsetX, offsetY)) >> 8 > 3) {
					goalX = aimX + offsetX * 1792 / offsetDist;
					goalY = aimY + offsetY * 1792 / offsetDist;
				}
			}
			int moveDir = Game.directionOf16(goalX - posX, goalY - posY);
			// Seven accepted 16-way slots: the base direction and three either side; base 0 gives
			// 13, 14, 15, 0, 1, 2 and 3. Anything else becomes 16 and the aim stays put.
			int slotA = ((super.data[0] << 1) + 15) % 16;
			int slotB = ((super.data[0] << 1) + 1) % 16;
			int slotC = ((super.data[0] << 1) + 14) % 16;
			int slotD = ((super.data[0] << 1) + 2) % 16;
			int slotE = ((super.data[0] << 1) + 13) % 16;
			int slotF = ((super.data[0] << 1) + 3) % 16;
			int slotG = super.data[0] << 1;
			int chosen;
			if ((chosen = (moveDir != slotA && moveDir != slotB && moveDir != slotC && moveDir != slotD && moveDir != slotE && moveDir != slotF && moveDir != slotG) ? 16 : moveDir) != 16) {
				final int savedIndex = super.sprite.index;
				aimX = goalX;
				aimY = goalY;
				aimDir16 = chosen;
				super.sprite.setFrame(aimDir16);
				super.sprite.setIndex(savedIndex);
				int dirToGoal = Game.directionOf(aimX - posX, aimY - posY);
				if (facing != dirToGoal) {
					facing = dirToGoal;
				}
			}
		}
	}

	private void startTrail(final int x1, final int y1, final int x2, final int y2) {
		final int scaled;
		final int dist = MathUtil.approxDistance(x2 - x1, y1 - y2);
		// scaled is 0.625 of the distance, offsetA a random streak length and offsetB a random
		// start; both become fractions of the distance in 1/256ths. For distance 25600, a factor
		// of 128 and a random 4000, the streak runs from 120/256 to 200/256 of the way.
		int offsetA = (scaled = dist * 160 >> 8) * MathUtil.nextRandomRange(50, 200) >> 8;
		int offsetB = (MathUtil.nextRandomBelow(scaled - offsetA) << 8) / dist;
		offsetA = (offsetA << 8) / dist;
		trailX1 = x1 - ((offsetB + 80) * (x1 - x2) >> 8);
		trailX2 = x1 - ((offsetB + 80 + offsetA) * (x1 - x2) >> 8);
		trailY1 = y1 - ((offsetB + 80) * (y1 - y2) >> 8);
		trailY2 = y1 - ((offsetB + 80 + offsetA) * (y1 - y2) >> 8);
		trailTimer = 0;
		hasTrail = true;
	}
}
