package unnamed;

/**
 * Enemy that sweeps a three-direction view cone, chases a target in sight (state 2) or fires a
 * long beam along its facing (state 3); positions are fixed point with 8 fractional bits.
 */
public final class Hunter extends Creature {
	public int facing;
	private int stepSize;
	public int targetX;
	public int targetY;
	private Entity2 target;
	private SpriteState idleSprite;
	private SpriteState chaseSprite;
	private int tickCount;
	private boolean pendingStart = false;
	private boolean hasTrail;
	private int trailX1;
	private int trailY1;
	private int trailX2;
	private int trailY2;
	private int trailTimer;
	/**
	 * Eight jittered points along the line to targetX/targetY, redrawn while in states 2 and 3;
	 * pathTimer holds each point's age.
	 */
	private short[] pathX;
	private short[] pathY;
	private short[] pathTimer;
	private int homeX;
	private int homeY;
	// per-direction offsets used to find the far end of the hunter's span
	static int[] directionDx = null;
	static int[] directionDy = null;

	public Hunter() {
		super(14);
		idleSprite = new SpriteState();
		idleSprite.animId = 8;
		chaseSprite = new SpriteState();
		chaseSprite.animId = 7;
		chaseSprite.setFrame(4);
		super.sprite.animId = 3;
		setState(0);
		pathX = new short[8];
		pathY = new short[8];
		pathTimer = new short[8];
		tickCount = 0;
		trailTimer = 0;
		hasTrail = false;
	}

	public final void readFrom(PackStream stream) {
		try {
			posX = stream.readShort() << 8;
			posY = stream.readShort() << 8;
			super.values[0] = stream.readShort();
			facing = super.data[0] = (byte) stream.read();
			// stepSize is a 16-way direction, so twice the 8-way facing keeps the two aligned;
			// e.g. facing 3 gives stepSize 6.
			stepSize = 2 * facing;
			short targetSubType;
			// A positive sub-type links this hunter to the first object in Game.objects with that
			// sub-type; otherwise values[1] is -1 for no link.
			if ((targetSubType = stream.readShort()) > 0) {
				for (int i = 0; i < Game.enemyCount; i++) {
					if (Game.objects[i].subType == targetSubType) {
						super.values[1] = (short) i;
						pendingStart = true;
						// A negative tick count holds off the first order for 2 to 5 ticks, since
						// update() returns early until tickCount reaches 0.
						tickCount = -MathUtil.nextRandomRange(2, 5);
						break;
					}
				}
			} else {
				super.values[1] = -1;
			}
			super.sprite.setFrame(stepSize);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private boolean isPlayerNear() {
		if (Game.player != null) {
			int dx = Game.player.posX - posX >> 8;
			int dy = Game.player.posY - posY >> 8;
			// The zone is asymmetric: within 24 units left or right, but only 16 to 84 units below
			// the hunter.
			if (dx > -25 && dx < 25 && dy > 15 && dy < 85) {
				return true;
			} else {
				return false;
			}

		} else {
			return false;
		}
	}

	public final void onEvent(Painter painter) {
		// posX/posY may be shifted for drawing while busy and must be put back at the end, or the
		// hunter would drift in world space.
		final int savedX = posX;
		final int savedY = posY;
		if (Game.busy) {
			posX -= 30720 - savedX + (Camera.cameraTileX << 8);
			posY -= 38400 - savedY + (Camera.cameraTileY << 8);
		}
		if (state == 2 || state == 3) {
			super.sprite.drawWithOffset(painter, posX >> 8, posY >> 8);
			for (int i = 0; i < 8; i++) {
				idleSprite.drawInRect(painter, 0, pathTimer[i], pathX[i], pathY[i]);
			}
			if (state == 3 && (stepSize < 6 || Game.player.pendingItem.stepSize > 10)) {
				Game.player.onEvent(painter);
			} else if (isPlayerNear()) {
				Game.player.onEvent(painter);
			}
		} else {
			super.sprite.drawInRect(painter, stepSize, 0, posX >> 8, posY >> 8);
			if (isPlayerNear()) {
				Game.player.onEvent(painter);
			}
		}
		if (Game.phase == 1 && state == 0) {
			if (restorePlayerState()) {
				chaseSprite.drawWithOffset(painter, posX >> 8, posY >> 8);
			} else {
				Game.canvases[7].drawGroup(60, (posX >> 8) - Camera.cameraTileX, (posY >> 8) - Camera.cameraTileY, 0);
			}
		}
		if(hasTrail) {
			painter.setColor(16777215);
			painter.drawLine((trailX1 >> 8) - Camera.cameraTileX, (trailY1 >> 8) - Camera.cameraTileY, (trailX2 >> 8) - Camera.cameraTileX, (trailY2 >> 8) - Camera.cameraTileY);
		}
		posX = savedX;
		posY = savedY;
	}

	public final void update() {
		// Runs before the pending-start check so the random negative delay counts up toward zero.
		tickCount++;
		if (pendingStart) {
			if (tickCount < 0) {
				return;
			}
			pendingStart = false;
			if (super.values[1] >= 0) {
				Game.objects[super.values[1]].orderTo(this);
			}
		}
		// Post-decrement: with trailTimer set to 0, the trail is cleared on the first update after
		// it starts.
		if (hasTrail && trailTimer-- <= 0) {
			hasTrail = false;
		}
		switch (state) {
			case 0:
				if (super.values[1] == -1 && findTarget()) {
					for (int i = 0; i < Game.enemyCount; i++) {
						Creature2 candidate;
						if ((candidate = Game.objects[i]).state != 1 && candidate.state != 17 && candidate.state != 14 && candidate.state != 10 && candidate.destination == null && (candidate.flags & 8) != 0) {
							int dist = MathUtil.approxDistance(posX - candidate.posX, posY - candidate.posY);
							if (dist >> 8 < 50) {
								super.values[1] = (short) i;
								candidate.orderTo(this);
								break;
							}
						}
					}
				}
				if (restorePlayerState()) {
					chaseSprite.advance();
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
					// The aim point closes 1/32 of the gap to the target each tick, so the sweep
					// lags a moving target.
					targetX += target.posX - targetX >> 5;
					targetY += target.posY - targetY >> 5;
					int facingToTarget;
					// 8 means the target is outside the three directions around the stored facing;
					// the hunter then neither turns nor advances the sprite.
					if ((facingToTarget = getFacingToward(targetX, targetY)) != 8) {
						final int savedIndex = super.sprite.index;
						if (facingToTarget != facing) {
							facing = facingToTarget;
						}
						stepSize = Game.directionOf16(targetX - posX, targetY - posY);
						super.sprite.setFrame(stepSize);
						// setFrame would reset the animation position, so the old index is put
						// back to keep the animation smooth across turns.
						super.sprite.setIndex(savedIndex);
						// Fires only every fifth tick while linked, keeping trail, alert and
						// damage to a fixed rate.
						if (super.values[1] != -1 && tickCount % 5 == 0) {
							Game.pressButton(16);
							startTrail(posX, posY, targetX, targetY);
							alertAllies();
							if (!Game.objects[super.values[1]].shouldFlee(MathUtil.approxDistance(posX - targetX, posY - targetY))) {
								// Damage is dealt only when the smoothed aim point is within 50
								// units of the real target, so a fast-moving target can slip out.
								if (MathUtil.approxDistance(targetX - target.posX, targetY - target.posY) >> 8 < 50) {
									boolean shot = false;
									if (target.carrying && (target.state != 2 || target.getType() == 3)) {
										if (target.state != 7) {
											shot = Game.tryFire(target.posX >> 8, target.posY >> 8, posX >> 8, posY >> 8, true);
										}
									}
									if (!shot && !Game.isPathClear(posX >> 8, posY >> 8, target.posX >> 8, target.posY >> 8)) {
										final int previousHealth = target.health;
										target.takeDamage(50, posX, posY);
										// A hit effect is added only if health actually changed,
										// placed at the target's weapon frame offset.
										if (target.health != previousHealth) {
											Animation animation;
											final short frameValue = (animation = Game.canvases[target.weaponAnimator.animId]).spriteCells[animation.frameStarts[target.weaponAnimator.frame]];
											final short offsetValue = animation.cellY[animation.groupStarts[frameValue] + 1];
											Game.addSprite(target.posX, target.posY + (offsetValue << 8), 8, 16);
										}
									}
								}
							}
						}
						updateWaypoints();
						super.sprite.advance();
					}
					break;
				}
				setState(1);
				break;
			case 3:
				if (tickCount % 5 == 0) {
					Game.pressButton(16);
					startTrail(posX, posY, targetX, targetY);
					alertAllies();
					final int targetDist = MathUtil.approxDistance(targetX - posX, targetY - posY);
					for (int i = 0; i < Game.activeCount; i++) {
						Creature2 candidate;
						if ((candidate = Game.objects[Game.bufferData[i]]).isOnScreen() && candidate.state != 1 && candidate.state != 17) {
							final int monsterDist = MathUtil.approxDistance(candidate.posX - posX, candidate.posY - posY);
							if (candidate.state == 0 && monsterDist >> 8 < super.values[0]) {
								candidate.setFacing(Game.directionOf(posX - candidate.posX, posY - candidate.posY));
							}
							// Only candidates nearer than the beam's far end can be hit.
							if (monsterDist < targetDist) {
								// opposite signs mean the candidate lies between the two edges of the beam
								final int crossA = (targetX - posX >> 8) * (candidate.posY - posY >> 8) - (targetY - posY >> 8) * (candidate.posX - (posX - 6400) >> 8);
								final int crossB = (targetX - posX >> 8) * (candidate.posY - posY >> 8) - (targetY - posY >> 8) * (candidate.posX - (posX + 6400) >> 8);
								final int targetDist2 = MathUtil.approxDistance(targetX - candidate.posX, targetY - candidate.posY);
								if (crossA * crossB <= 0 && targetDist2 < targetDist) {
									boolean shot = false;
									if (candidate.alerted && !candidate.pathing && (candidate.state != 2 || candidate.state == 2 && candidate.fired)) {
										shot = Game.tryFire(candidate.posX >> 8, candidate.posY >> 8, posX >> 8, posY >> 8, true);
									}
									if (!shot && !Game.isPathClear(posX >> 8, posY >> 8, candidate.posX >> 8, candidate.posY >> 8)) {
										final int previousHealth = candidate.health;
										candidate.applyDamage(100, posX, posY);
										if (candidate.health != previousHealth) {
											Game.addSprite(targetX, targetY, 8, 16);
										}
										// Kills count toward starCount and set the combat flag.
										if (candidate.health <= 0) {
											Game.starCount++;
											Game.inCombat = true;
										}
									}
								}
							}
						}
					}
				}
				updateWaypoints();
				super.sprite.advance();
				break;
			default:
				break;
		}
		// Outside the beam state, losing the link or the linked object leaving states 10/11
		// returns the hunter to idle.
		if((super.values[1] == -1 || Game.objects[super.values[1]].state != 10 && Game.objects[super.values[1]].state != 11) && state != 3) {
			super.values[1] = -1;
			setState(0);
		}
	}

	private void initWaypoints() {
		// One fifteenth of the span to the aim point; point i sits at (i + 4) fifteenths, so the 8
		// points cover 4/15 to 11/15 of the way.
		final int dx = (targetX - posX) / 15;
		final int dy = (targetY - posY) / 15;
		for (int i = 0; i < 8; i++) {
			pathX[i] = (short)((posX >> 8) + (i + 4) * (dx >> 8) + MathUtil.nextRandomRange(-25, 25));
			pathY[i] = (short)((posY >> 8) + (i + 4) * (dy >> 8) + MathUtil.nextRandomRange(-25, 25));
			pathTimer[i] = (short)MathUtil.nextRandomBelow(5);
		}
	}

	private void updateWaypoints() {
		final int dx = (targetX - posX) / 15;
		final int dy = (targetY - posY) / 15;
		for (int i = 0; i < 8; i++) {
			// Each point is redrawn once its age passes 5, so points refresh every seventh tick at
			// staggered times.
			if (pathTimer[i]++ > 5) {
				pathX[i] = (short)((posX >> 8) + (i + 4) * (dx >> 8) + MathUtil.nextRandomRange(-25, 25));
				pathY[i] = (short)((posY >> 8) + (i + 4) * (dy >> 8) + MathUtil.nextRandomRange(-25, 25));
				pathTimer[i] = 0;
			}
		}
	}

	private void alertAllies() {
		for (int i = 0; i < Game.effectCount; ++i) {
			Sprite decoration;
			// Marks each nearby type-15 decoration only once by setting values[1] to 1, so it is
			// struck a single time.
			if ((decoration = Game.decorations[i]).type == 15 && decoration.values[1] != 1 && MathUtil.approxDistance(decoration.posX - targetX, decoration.posY - targetY) >> 8 < 50) {
				decoration.values[1] = 1;
				Game.strike(decoration.posX, decoration.posY, 9, MathUtil.nextRandomBelow(1), 106, 100, (byte) 0);
			}
		}
	}

	public final void setState(int newState) {
		// Stops the renderer and camera shake on every call out of states 2 or 3, even when the
		// state stays the same.
		if (state == 2 || state == 3) {
			Game.renderer.stop();
		}
		if (state == 3) {
			Camera.setShaking(false);
		}
		if (state == newState) {
			return;
		}
		switch (newState) {
			case 0:
				super.sprite.setFrame(2 * super.data[0]);
				facing = super.data[0];
				stepSize = 2 * facing;
				if (super.values[1] != -1) {
					Game.objects[super.values[1]].destination = null;
				}
				super.values[1] = -1;
				break;
			case 1:
				super.sprite.setFrame(2 * super.data[0]);
				break;
			case 2:
				Game.releaseButton(16);
				// Start aiming a quarter of the way from the hunter toward the player.
				targetX = Game.player.posX + 3 * posX >> 2;
				targetY = Game.player.posY + 3 * posY >> 2;
				stepSize = Game.directionOf16(targetX - posX, targetY - posY);
				super.sprite.setFrame(stepSize);
				initWaypoints();
				break;
			case 3:
				Game.releaseButton(16);
				// The beam reaches values[0] units along the current facing.
				targetX = posX + Game.dirDx[facing] * (super.values[0] << 8);
				targetY = posY + Game.dirDy[facing] * (super.values[0] << 8);
				stepSize = Game.directionOf16(targetX - posX, targetY - posY);
				super.sprite.setFrame(stepSize);
				initWaypoints();
				Camera.setShaking(true);
				break;
			default:
				break;
		}
		state = newState;
	}

	public final boolean restorePlayerState() {
		// True when the player is within 25 units of the point three quarters of the way from the
		// hunter to its span end.
		if (MathUtil.approxDistance(Game.player.posX - (3 * getSpanX() + posX >> 2), Game.player.posY - (3 * getSpanY() + posY >> 2)) >> 8 < 25) {
			return true;
		}
		return false;
	}

	public final void isPlayerAdjacent() {
		setState(1);
	}

	public final boolean setGoingHome(boolean goingHome) {
		if (goingHome) {
			if (state == 0) {
				homeX = Game.player.posX;
				homeY = Game.player.posY;
				setState(3);
				return true;
			}
			return false;
		} else {
			int tile;
			// The tile result packs the column in the low 8 bits and the row from bit 16 upward.
			if ((tile = Game.findTileOfType(homeX >> 8, homeY >> 8, 4, 15)) != -1) {
				Game.player.posX = Settings.cellWidth * (tile & 255) << 8;
				Game.player.posY = Settings.cellHeight * (tile >> 16) << 8;
			} else {
				Game.player.posX = homeX;
				Game.player.posY = homeY;
			}
			setState(0);
			return true;
		}
	}

	public final int getSpanX() {
		if (Game.phase == 1) {
			// Phase 1 uses the full direction offset; other phases use half of it.
			return posX + (directionDx[stepSize] << 8);
		}
		return posX + (directionDx[stepSize] << 7);
	}

	public final int getSpanY() {
		if (Game.phase == 1) {
			return posY + (directionDy[stepSize] << 8);
		}
		return posY + (directionDy[stepSize] << 7);
	}

	public final boolean canAttack() {
		if (!Game.player.chaining && !Game.player.engaged && MathUtil.pointInRect(Camera.cameraTileX + Game.cameraX, Camera.cameraTileY + Game.cameraY, (posX >> 8) - 12, (posY >> 8) - 12, 24, 24)) {
			return true;
		}
		return false;
	}

	public final boolean findTarget() {
		target = null;
		// The player takes priority over towers; the target must be within values[0] units and
		// inside the facing cone.
		if (Game.player.state != 6 && MathUtil.approxDistance(Game.player.posX - posX, Game.player.posY - posY) >> 8 < super.values[0] && getFacingToward(Game.player.posX, Game.player.posY) != 8) {
			target = Game.player;
			return true;
		}
		for (int i = 0; i < Game.towerCount; i++) {
			Monster monster;
			if ((monster = Game.towers[i]).state != 6 && monster.state != 9 && monster.state != 8 && MathUtil.approxDistance(monster.posX - posX, monster.posY - posY) >> 8 < super.values[0] && getFacingToward(monster.posX, monster.posY) != 8) {
				target = monster;
				return true;
			}
		}
		return false;
	}

	private int getFacingToward(final int x, final int y) {
		final int direction = Game.directionOf(x - posX, y - posY);
		// The cone is the stored facing plus the neighbour on each side out of 8 directions.
		int left = (super.data[0] + 7) % 8;
		int right = (super.data[0] + 1) % 8;
		if (direction != left && direction != right && direction != super.data[0]) {
			return 8;
		}
		return direction;
	}

	public final void steerTowardGoal() {
		int desired = 8;
		for (int j = 0; j < Game.keyTransitions.length; j++) {
			if (GameScreen.isHeld(Game.keyTransitions[j][0]) && desired == Game.keyTransitions[j][1]) {
				desired = Game.keyTransitions[j][2];
			}
		}
		int dir;
		if ((dir = Game.aimingFlag ? Game.hoverIndex - 1 : desired) != 8) {
			int goalX = targetX + Game.sinTable[dir] * 7;
			int goalY = targetY + Game.cosTable[dir] * 7;
			// When the goal lies beyond range, it is pulled back to 7 units from the aim point,
			// toward the hunter's reach in that direction.
			if (MathUtil.approxDistance(posX - goalX, posY - goalY) >> 8 > super.values[0]) {
				final int offsetX = posX + super.values[0] * Game.sinTable[dir] - targetX;
				final int offsetY = posY + super.values[0] * Game.cosTable[dir] - targetY;
				int offsetDist;
				if ((offsetDist = MathUtil.approxDistance(offsetX, offsetY)) >> 8 > 3) {
					goalX = targetX + offsetX * 1792 / offsetDist;
					goalY = targetY + offsetY * 1792 / offsetDist;
				}
			}
			int moveDir = Game.directionOf16(goalX - posX, goalY - posY);
			// Allowed 16-way directions are the stored facing doubled, plus or minus up to 3
			// steps; any other direction rejects the move.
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
				targetX = goalX;
				targetY = goalY;
				stepSize = chosen;
				super.sprite.setFrame(stepSize);
				super.sprite.setIndex(savedIndex);
				int dirToGoal = Game.directionOf(targetX - posX, targetY - posY);
				if (facing != dirToGoal) {
					facing = dirToGoal;
				}
			}
		}
	}

	private void startTrail(final int x1, final int y1, final int x2, final int y2) {
		final int scaled;
		final int dist = MathUtil.approxDistance(x2 - x1, y1 - y2);
		// Trail length is a random 0.2 to 0.78 of 160/256 of the distance; the start offset is
		// random within what remains.
		int offsetA = (scaled = dist * 160 >> 8) * MathUtil.nextRandomRange(50, 200) >> 8;
		int offsetB = (MathUtil.nextRandomBelow(scaled - offsetA) << 8) / dist;
		offsetA = (offsetA << 8) / dist;
		// Offsets are 1/256 fractions of the span from x1 toward x2, starting at least 80/256 of
		// the way along.
		trailX1 = x1 - ((offsetB + 80) * (x1 - x2) >> 8);
		trailX2 = x1 - ((offsetB + 80 + offsetA) * (x1 - x2) >> 8);
		trailY1 = y1 - ((offsetB + 80) * (y1 - y2) >> 8);
		trailY2 = y1 - ((offsetB + 80 + offsetA) * (y1 - y2) >> 8);
		trailTimer = 0;
		hasTrail = true;
	}
}
