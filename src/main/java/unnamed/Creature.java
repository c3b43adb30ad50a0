/*
 * Runs the per-type behaviour of crates, spawn triggers, buildings, pickups, emplacements, bombs,
 * thrown grenades and one-shot animations. readFrom fills a typed object's position and its
 * per-type bytes in data and shorts in values from a level stream, turning pixel coordinates into
 * fixed point. update advances each type's state machine once per call, and draw renders it by
 * type and state. Every state change goes through setState, which runs entry effects such as frame
 * resets, timers, scripts, objectives and explosions before the new state is stored. Crates and
 * pickups give items to Game.player through addItem and healPlayer, and look up definitions in
 * Game.itemTypes and crate contents in Game.crateEntries.
 */
package unnamed;

public class Creature extends Sprite {

	/**
	 * Leaves sprite and promptSprite null, while most draw and update paths dereference sprite.
	 */
	public Creature() {
	}
	
	/**
	 * Sets the type through the superclass and always creates sprite. promptSprite is created only
	 * for crates and bombs, the two types whose closed or idle state draws and advances a prompt.
	 * Building and one-shot types keep the default animation settings.
	 */
	public Creature(int typeId) {
		super(typeId);
		
		sprite = new SpriteState();
		promptSprite = null;
		
		switch (typeId) {
		
		case TYPE_CRATE:
			sprite.animId = 4;
			setState(STATE_CRATE_CLOSED);
			promptSprite = new SpriteState();
			promptSprite.animId = 7;
			promptSprite.setFrame(4);
			break;
			
		case TYPE_SPAWN_TRIGGER:
			setState(STATE_TRIGGER_IDLE);
			break;
			
		case TYPE_PICKUP:
			sprite.animId = 4;
			break;
			
		case TYPE_EMPLACEMENT:
			sprite.animId = 7;
			sprite.setFrame(1);
			setState(STATE_EMPLACEMENT_EMPTY);
			break;
			
		case TYPE_BOMB:
			setState(STATE_BOMB_IDLE);
			promptSprite = new SpriteState();
			promptSprite.animId = 7;
			promptSprite.setFrame(4);
			break;
			
		case TYPE_GRENADE:
			sprite.animId = 5;
			break;
		}
	}
	
	/**
	 * Reads only the type of the given sprite, and is true just for crate, spawn trigger and
	 * building types.
	 */
	public static boolean isAttacker(Sprite sprite) {
		if (sprite.type == TYPE_CRATE || sprite.type == TYPE_SPAWN_TRIGGER || sprite.type == TYPE_BUILDING) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * The record layout depends on type, so the type must already be set, as the typed constructor
	 * does. Each position is read as a short of whole pixels and shifted into fixed point, for
	 * example 100 becomes 25600. Any exception, including a short stream, is printed, and the
	 * fields read before it are kept. Types not listed read nothing.
	 */
	public void readFrom(PackStream stream) {
		try {
			switch (type) {
			
			case TYPE_SPAWN_TRIGGER:
				// The mask gives subType the range 0..255.
				subType = stream.read() & 0xff;
				posX = stream.readShort() << FIXED_SHIFT;
				posY = stream.readShort() << FIXED_SHIFT;
				// update uses these bytes this way: data[0] is the number of spawns left, data[1]
				// the countdown loaded on arming, and data[2] the countdown reloaded between
				// spawns. values[2] is copied into each spawned enemy's values[0].
				data[0] = (byte)stream.read();
				data[1] = (byte)stream.read();
				data[2] = (byte)stream.read();
				values[2] = stream.readShort();
				break;
				
			case TYPE_BUILDING:
				subType = stream.read() & 0xff;
				posX = stream.readShort() << FIXED_SHIFT;
				posY = stream.readShort() << FIXED_SHIFT;
				// values[0] is the group drawn from the buildings sheet.
				values[0] = stream.readShort();
				break;
				
			case TYPE_PICKUP:
				// The state is what the pickup gives: 0 rifle ammo, 6 first aid.
				posX = stream.readShort() << FIXED_SHIFT;
				posY = stream.readShort() << FIXED_SHIFT;
				state = stream.read();
				break;
				
			case TYPE_CRATE:
				posX = stream.readShort() << FIXED_SHIFT;
				posY = stream.readShort() << FIXED_SHIFT;
				// data[0] is the interaction radius in pixels. data[1], data[3] and data[5] hold
				// crate entry ids for links 1 to 3, where -1 means empty. data[2], data[4] and
				// data[6] hold the count for each link. data[7] is the unloading tick counter.
				data[0] = (byte)stream.read();
				data[1] = (byte)stream.read();
				data[2] = (byte)stream.read();
				data[3] = (byte)stream.read();
				data[4] = (byte)stream.read();
				data[5] = (byte)stream.read();
				data[6] = (byte)stream.read();
				data[7] = 0;
				break;
				
			case TYPE_EMPLACEMENT:
				posX = stream.readShort() << FIXED_SHIFT;
				posY = stream.readShort() << FIXED_SHIFT;
				// draw takes the sheet and group of the empty image from data[0] and data[1], and
				// those of the manned image from data[2] and data[3].
				data[0] = (byte)stream.read();
				data[1] = (byte)stream.read();
				data[2] = (byte)stream.read();
				data[3] = (byte)stream.read();
				data[4] = (byte)stream.read();
				data[5] = (byte)stream.read();
				break;
				
			case TYPE_BOMB:
				// data[0] is the frame shown after the explosion, data[1] the prompt radius in
				// pixels and data[2] the countdown in seconds, read unsigned elsewhere. values[0]
				// and values[1] are objectives completed on priming and on explosion, and
				// values[2] and values[3] are the scripts spawned at those points. A value of -1
				// skips each of them.
				subType = stream.readShort();
				posX = stream.readShort() << FIXED_SHIFT;
				posY = stream.readShort() << FIXED_SHIFT;
				sprite.animId = stream.read();
				sprite.index = stream.read();
				data[0] = (byte)stream.read();
				data[1] = (byte)stream.read();
				data[2] = (byte)stream.read();
				values[0] = stream.readShort();
				values[1] = stream.readShort();
				values[2] = stream.readShort();
				values[3] = stream.readShort();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void draw(Painter painter) {
		int savedX = posX;
		int savedY = posY;
		if (Game.busy) {
			// While Game.busy the position is shifted so drawing happens relative to a fixed
			// 120,150 origin plus Camera.viewX/viewY; the original position is restored at the end of
			// the method, so every branch must fall through to that restore and never return
			// early.
			posX -= (120 << FIXED_SHIFT) - savedX 
				+ (Camera.viewX << FIXED_SHIFT);
			// Example in pixels: a saved x of 300 with viewX 50 becomes 2*300 - 120 - 50 = 430,
			// which the calls that subtract viewX then draw at 380.
			posY -= (150 << FIXED_SHIFT) - savedY
				+ (Camera.viewY << FIXED_SHIFT);
		}
		
		switch (type) {
		
		case TYPE_BUILDING:
			// A building whose values[1] is 1 is not drawn.
			if (values[1] != 1) {
				Game.sheets[SHEET_BUILDINGS].drawGroup(values[0],
					(posX >> FIXED_SHIFT) - Camera.viewX,
					(posY >> FIXED_SHIFT) - Camera.viewY, 0);
			}
			break;
			
		case TYPE_PICKUP:
			// Pickups, crates and emplacements are drawn only when Game.levelKind is 1.
			if (Game.levelKind != 1) {
				break;
			}
			
			// Pistol and sniper states reuse the rifle's icon, and a state not listed draws
			// nothing.
			switch (state) {
			
			case STATE_PICKUP_RIFLE:
				renderTargetIcon(painter);		
				break;
				
			case STATE_PICKUP_PISTOL:
				renderTargetIcon(painter);
				break;
				
			case STATE_PICKUP_SNIPER:
				renderTargetIcon(painter);
				break;
				
			case STATE_PICKUP_GRENADE:
				renderGrenadeIcon(painter);
				break;
				
			case STATE_PICKUP_HEALTH:
				renderHealthIcon(painter);
				break;
			}
			break;
			
		case TYPE_CRATE:
			if (Game.levelKind != 1) {
				break;
			}
			
			switch (state) {
			
			case STATE_CRATE_CLOSED:
				
				sprite.drawIndexed(painter, posX >> FIXED_SHIFT, posY >> FIXED_SHIFT);
				// The prompt is shown while the player is within data[0] pixels; otherwise group
				// 60 of the wheel sheet is drawn.
				if (isPlayerAdjacent()) {
					promptSprite.drawWithOffset(painter, posX >> FIXED_SHIFT, posY >> FIXED_SHIFT);
				} else {
					Game.sheets[SHEET_WHEEL].drawGroup(60, 
						(posX >> FIXED_SHIFT) - Camera.viewX, 
						(posY >> FIXED_SHIFT) - Camera.viewY, 0);
				}
				break;
				
			case STATE_CRATE_OPENING:
				
				sprite.drawWithOffset(painter, posX >> FIXED_SHIFT, posY >> FIXED_SHIFT);
				// The contents appear once the opening animation passes half its frames; with 8
				// frames, 8 >> 1 = 4, so from index 5 on.
				if (sprite.index > (sprite.frameCount() >> 1)) {
					renderLinked(painter);
				}
				break;
				
			case STATE_CRATE_UNLOADING:
				
				sprite.drawIndexed(painter, posX >> FIXED_SHIFT, posY >> FIXED_SHIFT);
				renderLinked(painter);
				break;
				
			case STATE_CRATE_EMPTY:
				
				sprite.drawIndexed(painter, posX >> FIXED_SHIFT, posY >> FIXED_SHIFT);
				break;
			}
			break;
			
		case TYPE_EMPLACEMENT:
			if (Game.levelKind != 1) {
				break;
			}
			
			// After the state image, the animation is drawn for every state, including ones not
			// listed here.
			switch (state) {
			
			case STATE_EMPLACEMENT_EMPTY:
				Game.sheets[data[0]].drawGroup(data[1],
					(posX >> FIXED_SHIFT) - Camera.viewX, 
					(posY >> FIXED_SHIFT) - Camera.viewY, 0);
				break;
				
			case STATE_EMPLACEMENT_MANNED:

				Game.sheets[data[2]].drawGroup(data[3],
					(posX >> FIXED_SHIFT) - Camera.viewX,
					(posY >> FIXED_SHIFT) - Camera.viewY, 0);
				break;
			}
			
			// draw the animation centred on the empty emplacement's image
			Game.sheets[data[0]].measureGroup(data[1], 0, 0, 0);
			int centreX = posX + ((Animation.bounds[0] + 
				((Animation.bounds[2] - Animation.bounds[0]) >> 1)) << FIXED_SHIFT);
			sprite.drawWithOffset(painter, centreX >> FIXED_SHIFT, posY >> FIXED_SHIFT);
			break;
			
		case TYPE_BOMB: {
			

			// position in pixels
			Painter gfx = painter;
			Creature self = this;
			int pixelX = posX >> FIXED_SHIFT;
			int pixelY = posY >> FIXED_SHIFT;
			
			// draw the current frame, if one is set
			if (self.sprite.index != -1) {
				self.sprite.drawGroup(gfx, self.sprite.index, pixelX, pixelY);
			}
			
			switch (self.state) {
			
			case STATE_BOMB_IDLE:
				if (Game.levelKind != 1) {
					break;
				}
				if (self.isPlayerNearby()) {
					self.promptSprite.drawWithOffset(gfx, self.posX >> FIXED_SHIFT, self.posY >> FIXED_SHIFT);
				} else {
					Game.sheets[SHEET_WHEEL].drawGroup(60, 
						pixelX - Camera.viewX, 
						pixelY - Camera.viewY, 0);
				}
				break;
				
			case STATE_BOMB_PRIMED:
				// The counter and the remaining seconds are drawn unless levelKind is 3.
				if (Game.levelKind == 3) {
					break;
				}
				Game.sheets[SHEET_COUNTER].drawGroup(33, 
					pixelX - Camera.viewX, 
					pixelY - Camera.viewY, 0);
				
				Object savedFont = Images.getFont();
				Images.useFont(Game.fonts[FONT_COUNTDOWN]);
				// The remaining seconds are drawn in the countdown font, and the previous font
				// is restored afterwards.
				Game.appendTime(self.data[2] & 0xff, Game.scratchText);
				Images.drawLabel(Game.scratchText, 
					pixelX - Camera.viewX, 
					pixelY - Camera.viewY, 0);
				Images.useFont(savedFont);
				break;
				
			// Only the frame set to data[0] by setState is drawn.
			case STATE_BOMB_EXPLODED:
				break;
			}
			break;
		}
			
		case TYPE_GRENADE:
			// Drawing starts once the step counter data[1] passes 2. Group 13 is drawn at posY
			// plus the height counters[4], which is the point on the straight track under the
			// grenade.
			if (data[1] > 2) {
				sprite.drawIndexed(painter, posX >> FIXED_SHIFT, posY >> FIXED_SHIFT);
				sprite.drawGroup(painter, 13, posX >> FIXED_SHIFT, (posY + counters[4]) >> FIXED_SHIFT);
				
				// The loop replays the flight so far: the height starts from counters[7] with
				// speed counters[8] and gravity counters[6], as update integrates it. Each point
				// is interpolated from counters[0..1] by counters[2..3] over data[2] steps. Only
				// odd steps get a 2x2 dot, so data[1] = 6 marks steps 1, 3 and 5.
				if (data[4] == 1) {
					Painter gfx = painter;
					Sprite grenade = this;
					int dotX = 0;
					int dotY = 0;
					int lift = grenade.counters[7];
					int liftSpeed = grenade.counters[8];
					gfx.setColor(0xFF0000);
					
					for (int step = 1; step < grenade.data[1]; step++) {
						lift = lift + liftSpeed;
						liftSpeed = liftSpeed - grenade.counters[6];
						
						dotX = (grenade.counters[0] + grenade.counters[2] 
							* step / grenade.data[2]);
						dotY = ((grenade.counters[1] + grenade.counters[3] 
							* step / grenade.data[2]) - lift);
						
						if (step % 2 != 0) {
							gfx.fillRect((dotX >> FIXED_SHIFT) - Camera.viewX, 
							(dotY >> FIXED_SHIFT) - Camera.viewY, 2, 2);
						}
					}
				}
			}
			break;

		case TYPE_ONE_SHOT:
			sprite.drawWithOffset(painter, posX >> FIXED_SHIFT, posY >> FIXED_SHIFT);
			break;
		}
		
		posX = savedX;
		posY = savedY;
	}
	
	private void renderLinked(Painter painter) {
		// Draws one icon for each non-empty link at an offset fixed by its item kind. Grenade and
		// health reuse the pickup icon helpers, and an unknown kind draws nothing.
		Sprite item = null;
		for (int link = 1; link <= 3; link++) {
			
			if ((item = findLinkedItem(link)) == null) {
				continue;
			}
			
			switch (item.data[0]) {
			
			case ITEM_RIFLE:
				sprite.drawGroup(painter, 5, (posX >> FIXED_SHIFT) - 15, (posY >> FIXED_SHIFT) - 5);
				break;
				
			case ITEM_PISTOL:
				sprite.drawGroup(painter, 4, (posX >> FIXED_SHIFT) + 8, (posY >> FIXED_SHIFT) - 15);
				break;
				
			case ITEM_SNIPER:
				sprite.drawGroup(painter, 2, (posX >> FIXED_SHIFT) + 10, (posY >> FIXED_SHIFT) + 5);
				break;
				
			case ITEM_GRENADE:
				renderGrenadeIcon(painter);
				break;
				
			case ITEM_HEALTH:
				renderHealthIcon(painter);
				break;
			}
		}
	}
	
	private void renderHealthIcon(Painter painter) {
		// Group 3 is drawn 5 px left of and 25 px above the object.
		sprite.drawGroup(painter, 3, 
			(posX >> FIXED_SHIFT) - 5, (posY >> FIXED_SHIFT) - 25);
	}
	
	private void renderTargetIcon(Painter painter) {
		// Group 8 is drawn at the same offset as the health icon.
		sprite.drawGroup(painter, 8, 
			(posX >> FIXED_SHIFT) - 5, (posY >> FIXED_SHIFT) - 25);
	}
	
	private void renderGrenadeIcon(Painter painter) {
		// Group 6 is drawn 10 px left of and 10 px below the object.
		sprite.drawGroup(painter, 6, 
			(posX >> FIXED_SHIFT) - 10, (posY >> FIXED_SHIFT) + 10);
	}

	public void update() {
		
		Creature self = this;
		int i;
		switch (type) {
			
		case TYPE_SPAWN_TRIGGER:
			// Only an armed trigger counts down. With data[3] loaded as 3, the ticks take it to 2,
			// 1 and 0, and the fourth tick spawns.
			if (state != STATE_TRIGGER_ARMED) {
				break;
			}
			
			if (data[3] <= 0) {
				data[0]--;
				
				// spawn one enemy at the trigger position
				Creature2 spawned = new Creature2();
				spawned.values[0] = values[2];
				spawned.posX = posX;
				spawned.posY = posY;
				spawned.typeId = 1;
				spawned.health = spawned.maxHealth = spawned.getUnitType().values[0];
				spawned.data[0] = 50;
				spawned.facing = MathUtil.nextRandomBelow(8);
				spawned.sprite.animId = spawned.getUnitType().data[6];
				spawned.altSprite.animId = spawned.sprite.animId;
				spawned.setPalette(MathUtil.nextRandomBelow(2) == 0 ? 10 : 11);
				spawned.flags |= 1;
				spawned.setState(0);
				spawned.emerging = true;
				spawned.emergeEdgeX = posX >> FIXED_SHIFT;
				// The offset runs up to the value in pixels either way, in fixed point.
				spawned.targetX = posX + MathUtil.nextRandomRange(-(spawned.getUnitType().values[3] << FIXED_SHIFT),
						spawned.getUnitType().values[3] << FIXED_SHIFT);
				// Example: a values[3] of 20 gives an offset between -5120 and 5120.
				spawned.targetY = posY + MathUtil.nextRandomRange(-(spawned.getUnitType().values[3] << FIXED_SHIFT),
						spawned.getUnitType().values[3] << FIXED_SHIFT);
				Game.addEnemy(spawned);
				Game.refreshActiveEnemies();
				spawned.orderMove(values[0], values[1]);
				
				// When the last spawn is used the trigger is spent and the countdown is not
				// reloaded.
				if (data[0] <= 0) {
					setState(STATE_TRIGGER_SPENT);
					break;
				}
				data[3] = data[2];
				break;
			}
			data[3]--;
			break;
			
		case TYPE_PICKUP:
			// 6400 fixed units are 25 pixels, because 6400 >> 8 = 25.
			if (Game.levelKind != 1 || MathUtil.approxDistance(Game.player.posX - posX, 
				Game.player.posY - posY) >= 6400) {
				break;
			}
			
			switch (state) {
			
			case STATE_PICKUP_RIFLE:
				// Rifle ammo is given only if the player already holds a rifle slot under the cap
				// of 99; the method returns on the first matching slot whether or not anything was
				// given.
				for (i = 0; i < Game.player.slotCount; i++) {
					if (Game.player.slotTypes[i].data[0] == ITEM_RIFLE) {
						if (Game.player.reserves[i] < 99) {
							addItem(ITEM_RIFLE, findItemType(ITEM_RIFLE).data[4]);
							// When there is no rifle slot, or the slot is full, the pickup stays
							// and is tested again next tick.
							finished = true;
						}
						return;
					}
				}
				break;
				
			case STATE_PICKUP_HEALTH:
				// First aid is used only when the player is hurt, and it restores full health.
				if (Game.player.health != Game.player.maxHealth) {
					healPlayer();
					finished = true;
				}
				break;
			}
			break;
			
		case TYPE_CRATE:
			if (Game.levelKind != 1) {
				break;
			}
			
			switch (state) {
			
			case STATE_CRATE_CLOSED:
				if (isPlayerAdjacent()) {
					// The prompt animates only while the player is within the crate's radius.
					promptSprite.advance();
					Sprite crate = self;
					// With the key held all the remaining checks are skipped and the charge starts
					// at once; without it, the player must be idle, this crate in its first state,
					// within data[0] plus 50 px of the pointer's position, and a press must be
					// consumed.
					if (!Entity2.isKeyDown(4112)) {
						if (Game.player.chaining || Game.player.engaged) {
							break;
						}
						
						if (crate.type != TYPE_CRATE 	|| crate.state != STATE_CRATE_CLOSED) {
							break;
						}
						
						if (MathUtil.approxDistance(crate.posX 
							- ((Camera.viewX << FIXED_SHIFT) 
							+ (Game.lastPointerX << FIXED_SHIFT)), crate.posY 
							- ((Camera.viewY << FIXED_SHIFT) 
							+ (Game.lastPointerY << FIXED_SHIFT))) > (crate.data[0] + 50) << FIXED_SHIFT) {
							break;
						}
						
						if (!Game.consumeTap()) {
							break;
						}
					}
					// The charge begun here is released in the unloading state once every link is
					// empty.
					Game.tapAction = false;
					setState(STATE_CRATE_OPENING);
					Game.player.beginCharge();
				}
				break;
				
			case STATE_CRATE_OPENING:
				// Unloading starts on the first tick after the opening animation finishes.
				sprite.advance();
				if (sprite.isFinished()) {
					setState(STATE_CRATE_UNLOADING);
					break;
				}
				break;
				
			case STATE_CRATE_UNLOADING:
				// data[7] is set to 0 on entering unloading, so items are handed out on ticks 3,
				// 6, 9 and so on.
				data[7]++;
				if ((data[7] % 3) != 0) {
					break;
				}
				
				Creature crate = self;
				// Only one linked slot is consumed per pass: the label break leaves the loop after
				// the first recognised item, so a crate with three links needs three passes, each
				// every third tick.
				label : 
				for (i = 1; i <= 3; i++) {
				
					Sprite item = null;
					if ((item = crate.findLinkedItem(i)) == null) {
						continue;
					}
					
					switch (item.data[0]) {
					
					case ITEM_RIFLE:
						crate.addItem(ITEM_RIFLE, crate.getSlotValue(i));
						crate.clearLink(i);
						break label;	
						
					case ITEM_PISTOL:
						crate.addItem(ITEM_PISTOL, crate.getSlotValue(i));
						crate.clearLink(i);
						break label;

					case ITEM_SNIPER:
						crate.addItem(ITEM_SNIPER, crate.getSlotValue(i));
						crate.clearLink(i);
						break label;
						
					case ITEM_GRENADE:
						crate.addItem(ITEM_GRENADE, crate.getSlotValue(i));
						crate.clearLink(i);
						break label;
						
					case ITEM_HEALTH:
						healPlayer();
						crate.clearLink(i);
						break label;
					}
					
					// A link with an unknown kind is cleared without a grant, and the same pass
					// goes on to the next link.
					crate.clearLink(i);
				}
				
				crate = self;
				// The links are checked after the hand-out, so the tick that clears the last link
				// also empties the crate.
				boolean emptyLinks = true;
				for (i = 1; i <= 3; i++) {

					if (crate.findLinkedItem(i) == null) {
						continue;
					}
					
					emptyLinks = false;
					break;
				}
				
				// The empty state is reached only once all three links are cleared, which also ends
				// the player's charge and has the stats checked for flags.
				if (emptyLinks) {
					setState(STATE_CRATE_EMPTY);
					Game.player.releaseCharge();
					Game.statsChanged = true;
					break;
				}
				break;
			}
			break;
			
		case TYPE_EMPLACEMENT:
			if (Game.levelKind != 1) {
				break;
			}
			
			// Outside levelKind 1 the animation does not advance; inside it, it advances in every
			// state.
			sprite.advance();
			break;
			
		case TYPE_BOMB:
			// The pointer test matches the crate's, but uses a radius of data[1] pixels. A set
			// Game.tapAction alone also starts arming, and because of short-circuit evaluation
			// consumeTap runs only when the earlier tests pass. The bomb stays idle here; only the
			// player's state changes.
			if (state == STATE_BOMB_IDLE && isPlayerNearby()) {
				promptSprite.advance();
				Sprite bomb = self;
				if ((!Game.player.chaining && !Game.player.engaged
					&& bomb.type == TYPE_BOMB && bomb.state == STATE_BOMB_IDLE
					&& MathUtil.approxDistance(bomb.posX 
						- ((Camera.viewX << FIXED_SHIFT) 
						+ (Game.lastPointerX << FIXED_SHIFT)), bomb.posY 
						- ((Camera.viewY << FIXED_SHIFT) 
						+ (Game.lastPointerY << FIXED_SHIFT))) <= (bomb.data[1] << FIXED_SHIFT)
					&& Game.consumeTap()) || Game.tapAction) {
					Game.clearInput();
					Game.player.setState(PLAYER_ARMING_BOMB);
					break;
				}
			}
			
			if (state != STATE_BOMB_PRIMED) {
				break;
			}
			
			// update timer every second
			long currentTime = System.currentTimeMillis();
			// counters[0] holds the low 32 bits of the clock, and the int subtraction keeps the
			// difference right across a wrap. At most one second is counted per tick, so a
			// 10-second countdown takes at least 10 seconds.
			if ((int)currentTime - counters[0] > 1000) {
				super.data[2]--;
				counters[0] = (int)currentTime;
			}
			
			// check for end trigger
			if ((data[2] & 0xFF) == 0) {
				setState(STATE_BOMB_EXPLODED);
			}
			break;
			
		case TYPE_GRENADE: {
			Sprite grenade = self;
			// The comparison uses the value before the decrement. With data[3] = 2 the grenade
			// waits three ticks and moves on the fourth, then on every later tick.
			if (grenade.data[3]-- < 0) {
				// The flight ends after data[2] steps, when the step counter data[1] passes it;
				// data[4] is then set to 2 so isInFlight returns false.
				if (grenade.data[1] > grenade.data[2]) {
					Game.playSound(18);
					// Strike mode is 1 when data[4] is 0 and 2 otherwise. Two of the values come
					// from the grenade item type's data[3] and data[1].
					Game.strike(grenade.posX, grenade.posY, 9, 0,
							findItemType(ITEM_GRENADE).data[3],
							findItemType(ITEM_GRENADE).data[1],
							grenade.data[4] == 0 ? (byte)1 : (byte)2);
					grenade.data[4] = 2;
					Game.makeNoise(grenade.posX >> FIXED_SHIFT,
							grenade.posY >> FIXED_SHIFT, 100);
					grenade.finished = true;
					break;
				}
				// counters[4] is the height and counters[5] its speed, which counters[6] lowers
				// each step. The position moves by counters[2..3] * step / data[2], so data[2]
				// must not be 0. For example, step 5 of 10 across 2560 units gives 1280, or 5 px.
				grenade.counters[4] += grenade.counters[5];
				grenade.counters[5] -= grenade.counters[6];
				grenade.posX = grenade.counters[0] + grenade.counters[2] * grenade.data[1] / grenade.data[2];
				grenade.posY = (grenade.counters[1] + grenade.counters[3] * grenade.data[1] / grenade.data[2] - grenade.counters[4]);
				grenade.data[1] += 1;
				break;
			}
			break;
		}
			
		case TYPE_ONE_SHOT:
			// Finish is tested before advancing, so the object is flagged on the tick after its
			// animation ends.
			if (sprite.isFinished()) {
				finished = true;
				break;
			}
			
			sprite.advance();
			break;
		}
	}
	
	private static void healPlayer() {
		// Sets health to its maximum and flinchTimer to 30.
		Game.player.flinchTimer = 30;
		Game.player.health = Game.player.maxHealth;
	}
	
	private void addItem(int kind, int count) {
		// Sets flag bit 6 and advances panelFlash[5] on every grant, before the slot search.
		Game.panelFlash[4] = (short)(Game.panelFlash[4] | (1 << 6));
		Game.panelFlash[5] += 28;
			
		int i;
		// An existing slot of this type is topped up; only the rifle is capped at 99 and only
		// grenades copy the total into the count.
		for (i = 0; i < Game.player.slotCount; i++) {
			if (Game.player.slotTypes[i].data[0] == kind) {
				Game.player.reserves[i] += count;
				if (kind == ITEM_GRENADE) {
					Game.player.loaded[i] = (byte)Game.player.reserves[i];
				}
				// Example: a rifle reserve of 90 topped up by 20 reaches 110 and is cut back to
				// 99.
				if (kind == ITEM_RIFLE && Game.player.reserves[i] > 99) {
					Game.player.reserves[i] = 99;
				}
				return;
			}
		}
		
		// A second slot also sets bit 0.
		if (Game.player.slotCount == 1) {
			Game.panelFlash[4] = (short)(Game.panelFlash[4] | 1);
		}
		// A new slot is added at slotCount without a bound check; the count is capped by the item
		// type's data[4].
		Game.player.slotTypes[Game.player.slotCount] = findItemType(kind);
		Game.player.reserves[Game.player.slotCount] = (short)count;
		// Example: a count of 30 with a data[4] of 10 stores 30 in reserves and 10 in loaded.
		Game.player.loaded[Game.player.slotCount] = (byte) 
			Math.min(count, findItemType(kind).data[4]);
		Game.player.slotCount++;
		// The extra flag bits are looked up in Game.itemFlashBits by kind.
		Game.panelFlash[4] = (short)(Game.panelFlash[4] | Game.itemFlashBits[kind]);
	}
	
	private static Sprite findItemType(int type) {
		// Searches linearly on data[0]. When nothing matches it returns itemTypes[0] instead of
		// null.
		for (int i = 0; i < Game.itemTypeCount; i++) {
			if (Game.itemTypes[i].data[0] == type) {
				return Game.itemTypes[i];
			}
		}
		return Game.itemTypes[0];
	}
	
	/**
	 * Returns the count stored for link 1, 2 or 3, and 0 for any other number. The byte is not
	 * masked, so a stored value above 127 comes back negative.
	 */
	private int getSlotValue(int link) {
		byte value = 0;
		switch (link) {
		
		case 1:
			value = data[2];
			break;
			
		case 2:
			value = data[4];
			break;
			
		case 3:
			value = data[6];
			break;
		}
		return value;
	}
	
	/**
	 * An id of -1, a link number outside 1 to 3, or an id with no matching entry in
	 * Game.crateEntries all give null. The link then counts as empty in the draw and unload loops.
	 */
	private Sprite findLinkedItem(int link) {
		byte id = -1;
		switch (link) {
		
		case 1:
			id = data[1];
			break;
			
		case 2:
			id = data[3];
			break;
			
		case 3:
			id = data[5];
			break;
		}
		
		if (id == -1) {
			return null;
		}
		
		for (int i = 0; i < Game.crateEntryCount; i++) {
			if (Game.crateEntries[i].data[0] == id) {
				return Game.crateEntries[i];
			}
		}
		return null;
	}
	
	/**
	 * Clears only the id, leaving the count byte as it was.
	 */
	private void clearLink(int link) {
		switch (link) {
		
		case 1:
			data[1] = -1;
			break;
			
		case 2:
			data[3] = -1;
			break;
			
		case 3:
			data[5] = -1;
			break;
		}
	}

	public void setState(int newState) {
		
		// Setting the same state again does nothing, so entry effects such as scripts and timers
		// run once.
		if (state == newState) {
			return;
		}
		
		switch (type) {

		case TYPE_CRATE:
			switch (newState) {
			
			case STATE_CRATE_CLOSED:
				// On closing, a crate is set to index 0 without restarting its animation; on
				// opening, setFrame(0) restarts it.
				sprite.index = 0;
				break;
				
			case STATE_CRATE_OPENING:
				sprite.setFrame(0);
				break;
				
			case STATE_CRATE_UNLOADING:
			case STATE_CRATE_EMPTY:
				// Both unloading and empty reset the tick counter and show index 1.
				data[7] = 0;
				sprite.index = 1;
				break;
			}
			break;

		case TYPE_SPAWN_TRIGGER:
			if (newState == STATE_TRIGGER_ARMED) {
				// Arming loads the first countdown from data[1]; later spawns reload from data[2].
				data[3] = data[1];
			}
			break;

		case TYPE_EMPLACEMENT:
			switch (newState) {
			
			case STATE_EMPLACEMENT_EMPTY:
				sprite.setFrame(1);
				break;
				
			case STATE_EMPLACEMENT_MANNED:
				sprite.setFrame(2);
				break;
			}
			break;

		case TYPE_BOMB:
			if (newState == STATE_BOMB_PRIMED) {
				// start the timer and run the script in values[2]
				long started = System.currentTimeMillis();
				// counters[0] is the reference time for the one-second steps in update. The
				// countdown display is used only when it is enabled and none is running, which -1
				// marks.
				counters[0] = (int)started;
				
				if (values[2] != -1) {
					Game.scripts.spawnInstance(values[2], -1);
				}
				
				// complete objective values[0]
				if (values[0] != -1) {
					Game.setObjectiveState(values[0], 2);
				}
				
				// display the countdown
				if (Game.countdownEnabled && Game.countdownSeconds == -1) {
					Game.countdownSeconds = data[2] & 0xff;
					Game.countdownStart = started;
					if (Game.countdownMessage != -1) {
						Game.showMessage(-1, Game.countdownMessage, MESSAGE_SECONDS);
					}
				}
				break;
			}
			
			if (newState == STATE_BOMB_EXPLODED) {
				// The explosion shows frame data[0], strikes with fixed parameters at the bomb's
				// position, runs script values[3], completes objective values[1] and makes a noise
				// of 100 at the pixel position.
				sprite.index = data[0];
				
				Game.strike(posX, posY, 9, 1, 106, 100, (byte)0);
				
				if (values[3] != -1) {
					Game.scripts.spawnInstance(values[3], -1);
				}
				
				if (values[1] != -1) {
					Game.setObjectiveState(values[1], 2);
				}
				
				Game.makeNoise(posX >> FIXED_SHIFT, posY >> FIXED_SHIFT, 100);
			}
			break;
		}
		
		// The state is stored after the entry effects, so those effects still see the old state.
		// For bombs, objectives are rechecked after every change.
		state = newState;
		if (type == TYPE_BOMB) {
			Game.checkObjectives(3);
		}
	}
	
	/**
	 * Stores the target that each spawned enemy is ordered toward, then arms the trigger. If it is
	 * already armed, setState returns early, so the target changes but the countdown is not
	 * reloaded.
	 */
	public final void armToward(int x, int y) {
		values[0] = (short)x;
		values[1] = (short)y;
		setState(STATE_TRIGGER_ARMED);
	}
	
	/**
	 * Only a grenade is reported in flight, until its flight ends.
	 */
	public final boolean isInFlight() {
		if (type == TYPE_GRENADE) {
			if (data[4] == 2) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Only an idle bomb reports this. The distance is compared in fixed point, so a data[1] of 40
	 * allows 10240 units.
	 */
	public final boolean isPlayerNearby() {
		if (type == TYPE_BOMB && state == STATE_BOMB_IDLE) {
			if (MathUtil.approxDistance(posX - Game.player.posX, 
				posY - Game.player.posY) <= (data[1] << FIXED_SHIFT)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isPlayerAdjacent() {
		// Only a closed crate reports this, using its radius of data[0] pixels.
		if (type == TYPE_CRATE && state == STATE_CRATE_CLOSED) {
			if (MathUtil.approxDistance(posX - Game.player.posX, 
				posY - Game.player.posY) <= (data[0] << FIXED_SHIFT)) {
				return true;
			}
		}
		return false;
	}
	
	// sprite types
	public static final int TYPE_CRATE = 11;
	public static final int TYPE_SPAWN_TRIGGER = 13;
	public static final int TYPE_BUILDING = 15;
	public static final int TYPE_PICKUP = 25;
	public static final int TYPE_EMPLACEMENT = 26;
	public static final int TYPE_BOMB = 27;
	public static final int TYPE_GRENADE = 103;
	public static final int TYPE_ONE_SHOT = 104;
	
	// fixed constants
	private static final int FIXED_SHIFT = 8;

	// sprite state constants
	private static final int STATE_TRIGGER_IDLE = 0;
	private static final int STATE_TRIGGER_ARMED = 1;
	private static final int STATE_TRIGGER_SPENT = 2;
	
	/**
	 * The pickup states have the same numbers as the matching ITEM_ constants.
	 */
	private static final int STATE_PICKUP_RIFLE = 0;
	private static final int STATE_PICKUP_PISTOL = 1;
	private static final int STATE_PICKUP_SNIPER = 2;
	private static final int STATE_PICKUP_GRENADE = 3;
	private static final int STATE_PICKUP_HEALTH = 6;
	
	private static final int STATE_CRATE_CLOSED = 0;
	private static final int STATE_CRATE_OPENING = 1;
	private static final int STATE_CRATE_UNLOADING = 2;
	private static final int STATE_CRATE_EMPTY = 3;
	
	private static final int STATE_BOMB_IDLE = 0;
	
	private static final int STATE_EMPLACEMENT_EMPTY = 0;
	private static final int STATE_EMPLACEMENT_MANNED = 1;
	
	private static final int STATE_BOMB_PRIMED = 1;
	private static final int STATE_BOMB_EXPLODED = 2;
	
	// item type constants
	private static final byte ITEM_RIFLE = 0;
	private static final byte ITEM_PISTOL = 1;
	private static final byte ITEM_SNIPER = 2;
	private static final byte ITEM_GRENADE = 3;
	private static final byte ITEM_HEALTH = 6;
	
	// sheet constants (indexes into Game.sheets)
	private static final int SHEET_WHEEL = 7;
	private static final int SHEET_COUNTER = 10;
	private static final int SHEET_BUILDINGS = 2;
	
	// font constants
	private static final int FONT_COUNTDOWN = 6;
	
	// player state and message constants
	private static final int MESSAGE_SECONDS = 10;
	private static final int PLAYER_ARMING_BOMB = 16;
	
	// sprite state
	public SpriteState sprite;
	private SpriteState promptSprite;
}
