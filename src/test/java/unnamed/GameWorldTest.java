package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The world's parts Game joins in play: the weapon panel's gain flash, objectives announced when
 * they open, ground pickups, the demolition of a background object and the level flags.
 */
public class GameWorldTest {
	private static final int DOWN = -2, RIGHT = -4, FIRE = -5;

	/** Walks with a key until the object is used up (or 60 ticks). */
	private static void walkOnto(int key, Sprite object) {
		Emulator.screen.keyPressed(key);
		// The 60-tick cap turns a missed pickup into a failed assertion rather than an endless
		// loop.
		for (int i = 0; i < 60 && !object.finished; i++) {
			Emulator.tick(1);
		}
		Emulator.screen.keyReleased(key);
		Emulator.tick(1);
	}

	/** A sprite of the level's list with that type and state. */
	private static Sprite find(int type, int state) {
		for (int i = 0; i < Game.spriteCount; i++) {
			if (Game.sprites[i].type == type && Game.sprites[i].state == state) {
				return Game.sprites[i];
			}
		}
		return null;
	}

	private static int message(String field) throws Exception {
		Field f = Game.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.getInt(null);
	}

	/** In level 2, the player sets the charge by the depot with a tap, runs clear, and it fires. */
	private static void blowUpTheDepot() throws Exception {
		Creature bomb = Game.bombs[0];
		Game.player.posX = bomb.posX;
		// Positions carry 8 fraction bits, so 8 << 8 is 8 pixels below the bomb.
		Game.player.posY = bomb.posY + (8 << 8);
		Emulator.tick(20);
		bomb.data[2] = 1;
		// Shifting right by 8 gives pixels, and subtracting the camera gives the point on screen.
		Emulator.tap((bomb.posX >> 8) - Camera.viewX, (bomb.posY >> 8) - Camera.viewY);
		for (int i = 0; i < 30 && bomb.state == 0; i++) {
			Emulator.tick(1);
		}
		assertEquals(1, bomb.state);
		Emulator.placePlayer(2, 12);
		for (int i = 0; i < 300 && bomb.state != 2; i++) {
			Emulator.tick(1);
			// Each tick also lets 10 ms of real time pass, for up to 3 s in all.
			Thread.sleep(10);
		}
		assertEquals(2, bomb.state);
	}

	@Test
	public void gainsFlashThePanelAndThePauseCornerStillAnswers() throws Exception {
		Emulator.play(0);
		// Walking onto the rifle ammunition pickup tops up the rifle: the panel flashes for 28 ticks.
		int reserve = Game.player.reserves[1];
		Emulator.placePlayer(1, 9);
		walkOnto(DOWN, find(Creature.TYPE_PICKUP, 0));
		assertTrue(Game.player.reserves[1] > reserve);
		assertTrue((Game.panelFlash[4] & 64) != 0);
		while ((Game.panelFlash[5] & 4) == 0) {
			Emulator.tick(1);
		}
		// The screen is 240 pixels wide, so this index is x 2, y 290.
		int lit = Emulator.paint()[290 * 240 + 2];
		Emulator.tick(28);
		assertEquals(0, Game.panelFlash[5]);
		assertTrue(Emulator.paint()[290 * 240 + 2] != lit);
		// Six more gains: the panel stays two slots wide and the pause corner answers a tap.
		for (int i = 0; i < 6; i++) {
			// A low reserve makes every pickup count as a gain and flash again.
			Game.player.reserves[1] = 10;
			Creature pickup = new Creature(Creature.TYPE_PICKUP);
			pickup.posX = Game.player.posX;
			pickup.posY = Game.player.posY;
			pickup.update();
		}
		Emulator.tap(180, 290);
		assertEquals(Game.MODE_MENU, Game.mode);
	}

	@Test
	public void anObjectiveOpenedInPlayAnnouncesItself() throws Exception {
		Emulator.play(1);
		blowUpTheDepot();
		// The depot's objective is done and opens the exit's: "Objective complete", then, once
		// that has been shown, "New objective" and its text.
		assertEquals(1, Game.objectives[2].state);
		for (int i = 0; i < 300 && message("messageTitle") != 80; i++) {
			Emulator.tick(1);
		}
		assertEquals(80, message("messageTitle"));
		for (int i = 0; i < 300 && message("messageTitle") == 80; i++) {
			Emulator.tick(1);
		}
		assertEquals(79, message("messageTitle"));
		assertEquals(352, message("messageId"));
	}

	@Test
	public void theHealthPickupHeals() throws Exception {
		Emulator.play(0);
		// The hit comes from 64 pixels above the player.
		Game.player.takeDamage(40, Game.player.posX, Game.player.posY - (64 << 8));
		assertTrue(Game.player.health < Game.player.maxHealth);
		Emulator.placePlayer(2, 14);
		walkOnto(RIGHT, find(Creature.TYPE_PICKUP, 6));
		assertEquals(Game.player.maxHealth, Game.player.health);
	}

	@Test
	public void theDepotsBlastDemolishesTheBuildingBesideIt() throws Exception {
		Emulator.play(1);
		Sprite depot = Game.decorations[1];
		assertEquals(1, depot.values[0]);
		int drawn = depotPixel(depot);
		blowUpTheDepot();
		assertTrue(find(105, 0) != null);
		Emulator.tick(40);
		assertTrue((depot.state & 64) != 0);
		assertTrue(find(105, 0) == null);
		assertTrue(depotPixel(depot) != drawn);
	}

	/** The colour drawn at the middle of the depot's block, seen from just below it. */
	private static int depotPixel(Sprite depot) {
		Game.player.posX = depot.posX;
		Game.player.posY = depot.posY + (40 << 8);
		Emulator.tick(20);
		// Example: a depot at pixel (100, 200) with the camera at (0, 80) reads index (200 - 16 -
		// 80) * 240 + 100.
		return Emulator.paint()[((depot.posY >> 8) - 16 - Camera.viewY) * 240 + (depot.posX >> 8) - Camera.viewX];
	}

	@Test
	public void completingLevelOneEarnsItsFlagKeptOverARestart() throws Exception {
		Emulator.play(0);
		// Clearing the flag first proves that this run earned it.
		Game.earnedFlags[20] = false;
		for (int i = 0; i < Game.objectiveCount; i++) {
			if (Game.objectives[i].state != 0) {
				Game.setObjectiveState(i, 2);
			}
		}
		Emulator.tick(1);
		assertEquals(Game.MODE_COMPLETE, Game.mode);
		Game.shutdown();
		new Game().initialize();
		// Later presses and paints go to the new Game.
		Emulator.engine = Game.instance;
		assertTrue(Game.earnedFlags[20]);
		// The Flags screen scrolled to its end (a frame drawn after each key, as the loop does):
		// flags 18 to 21, 40 px apart from y 69, level 1's (the third) marked earned.
		while (FrameState.mainMenuIds[Game.frameState.selectedIndex] != 47) {
			Emulator.press(DOWN);
		}
		Emulator.press(FIRE);
		Emulator.settle();
		for (int i = 0; i < 25; i++) {
			Emulator.press(DOWN);
			Emulator.paint();
		}
		int[] rgb = Emulator.paint();
		// The third flag's row is at y 69 + 2 * 40 = 149, and the unearned fourth flag's row is at
		// y 189.
		assertEquals(0xF0E68C, rgb[149 * 240 + 118] & 0xFFFFFF);
		assertEquals(0x808080, rgb[189 * 240 + 118] & 0xFFFFFF);
		// Clearing and saving the flag keeps it from carrying over into later runs.
		Game.earnedFlags[20] = false;
		Game.saveSettings();
	}
}
