package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.SDKMIDlet;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * Levels as the menus start them: loading, every object acting each tick, drawing, combat, a zone's
 * script, the phone hiding the game, and both ends of a level.
 */
public class GameLevelTest {
	@Before
	public void start() throws Exception {
		Emulator.play(0);
	}

	@Test
	public void theObjectsActEachTick() {
		int enemies = Game.enemyCount;
		// Snapshot of the level's starting enemies only; reinforcements are appended after them,
		// so the loop below compares just these first `enemies` entries.
		int[] x = new int[Game.enemyCount];
		int[] y = new int[Game.enemyCount];
		for (int i = 0; i < Game.enemyCount; i++) {
			x[i] = Game.enemies[i].posX;
			y[i] = Game.enemies[i].posY;
		}
		int playerX = Game.player.posX;
		// Key -4 is right; holding it for 30 ticks has to carry the player right.
		Emulator.screen.keyPressed(-4);
		Emulator.tick(30);
		Emulator.screen.keyReleased(-4);
		assertTrue(Game.player.posX > playerX);
		// Patrols wait at their first point before they walk.
		Emulator.tick(60);
		// The start script armed the spawn trigger: reinforcements came in.
		assertTrue(Game.enemyCount > enemies);
		int moved = 0;
		for (int i = 0; i < enemies; i++) {
			if (Game.enemies[i].posX != x[i] || Game.enemies[i].posY != y[i]) {
				moved++;
			}
		}
		assertTrue(moved >= 2);
	}

	@Test
	public void aFrameShowsTheMapThePlayerAndTheHud() {
		int[] rgb = Emulator.paint();
		// Positions are 8.8 fixed point: >> 8 gives map pixels, and subtracting the camera gives
		// screen pixels in the 240-px-wide frame the buffer is indexed by.
		int px = (Game.player.posX >> 8) - Camera.viewX;
		int py = (Game.player.posY >> 8) - Camera.viewY;
		// The player's flat colour stands out from the floor around it.
		assertTrue((rgb[(py - 8) * 240 + px] & 0xFFFFFF) != (rgb[(py - 8) * 240 + px + 40] & 0xFFFFFF));
		// The health bar's red at the top left.
		assertEquals(0xFF0000, rgb[8 * 240 + 10] & 0xFFFFFF);
	}

	@Test
	public void anExplosionHurtsWhatStandsNearItOnly() {
		Creature2 near = Game.enemies[0];
		Creature2 far = Game.enemies[1];
		int farHealth = far.health;
		// The strike is centred on near, which must start at full health and out of its reach of
		// far for exactly 30 to land on one and nothing on the other.
		Game.strike(near.posX, near.posY, 9, 0, 40, 30, (byte) 1);
		assertEquals(near.maxHealth - 30, near.health);
		assertEquals(farHealth, far.health);
	}

	@Test
	public void clearingTheBaseAndReachingTheExitCompletesTheLevel() {
		// Cleared first so that the 1 read after completion can only come from finishing this
		// level.
		Game.maxLevel = 0;
		// The spawn trigger (the third object after the units) sends its two reinforcements first.
		Sprite spawner = Game.sprites[2];
		// Waits up to 200 ticks for the spawner's state 2 so the reinforcements are in enemyCount
		// before the loop below strikes every enemy.
		for (int i = 0; i < 200 && spawner.state != 2; i++) {
			Emulator.tick(1);
		}
		// Every enemy falls, struck where it stands rather than fought one by one.
		for (int i = 0; i < Game.enemyCount; i++) {
			Creature2 e = Game.enemies[i];
			Game.strike(e.posX, e.posY, 9, 0, 1, 1000, (byte) 1);
		}
		Emulator.tick(1);
		assertEquals(2, Game.objectives[0].state);
		assertEquals(Game.MODE_PLAY, Game.mode);
		// Just below the exit zone at the top right, the player walks in.
		Game.player.posX = 13 * 32 + 16 << 8;
		Game.player.posY = 3 * 32 + 16 << 8;
		// Key -1 is up, held until the mode leaves play or 30 ticks pass.
		Emulator.screen.keyPressed(-1);
		for (int i = 0; i < 30 && Game.mode == Game.MODE_PLAY; i++) {
			Emulator.tick(1);
		}
		Emulator.screen.keyReleased(-1);
		assertEquals(2, Game.objectives[1].state);
		assertEquals(Game.MODE_COMPLETE, Game.mode);
		assertEquals(1, Game.maxLevel);
		assertEquals(1, Game.continueLevel);
		Emulator.press(-5);
		Emulator.settle();
		assertEquals(1, Game.currentLevel);
	}

	@Test
	public void aZoneShowsItsMessageAndCallsReinforcementsWhenThePlayerWalksIn() throws Exception {
		// Level 2, left of the zone before the depot on row 6, rather than walking up from the start.
		Emulator.play(1);
		Game.player.posX = 5 * 32 + 16 << 8;
		Game.player.posY = 6 * 32 + 16 << 8;
		Emulator.tick(1);
		int enemies = Game.enemyCount;
		Field message = Game.class.getDeclaredField("messageId");
		message.setAccessible(true);
		// Cleared to -1 so the loop stops at the first message the zone sets; 396 is the id it
		// must be.
		message.setInt(null, -1);
		Emulator.screen.keyPressed(-4);
		for (int i = 0; i < 60 && message.getInt(null) == -1; i++) {
			Emulator.tick(1);
		}
		Emulator.screen.keyReleased(-4);
		assertEquals(396, message.getInt(null));
		Emulator.tick(60);
		assertTrue(Game.enemyCount > enemies);
	}

	@Test
	public void hidingTheGameInPlayPausesItAndShowingItResumes() {
		// The test holds the game loop paused; the host hides a running game.
		SDKMIDlet.instance.paused = false;
		Emulator.screen.hideNotify();
		assertTrue(SDKMIDlet.instance.paused);
		assertEquals(Game.MODE_MENU, Game.mode);
		assertTrue(Game.levelLoaded);
		Emulator.screen.showNotify();
		boolean resumed = !SDKMIDlet.instance.paused;
		SDKMIDlet.instance.paused = true;
		assertTrue(resumed);
		Emulator.settle();
		// The right soft key (-7) resumes from the pause menu that hiding opened.
		Emulator.press(-7);
		assertEquals(Game.MODE_PLAY, Game.mode);
	}

	@Test
	public void thePlayersDeathFailsTheLevelAndFireTriesAgain() {
		Creature2 first = Game.enemies[0];
		Game.player.takeDamage(1000, Game.player.posX, Game.player.posY);
		for (int i = 0; i < 100 && Game.mode == Game.MODE_PLAY; i++) {
			Emulator.tick(1);
		}
		assertEquals(Game.MODE_FAILED, Game.mode);
		Emulator.press(-5);
		Emulator.settle();
		assertEquals(Game.MODE_BRIEFING, Game.mode);
		assertEquals(0, Game.currentLevel);
		// A new object in the first enemy slot shows the level was loaded again, not merely reset.
		assertTrue(Game.enemies[0] != first);
		// Back on the failed screen goes to the main menu.
		Emulator.press(-5);
		Game.player.takeDamage(1000, Game.player.posX, Game.player.posY);
		for (int i = 0; i < 100 && Game.mode == Game.MODE_PLAY; i++) {
			Emulator.tick(1);
		}
		Emulator.press(-7);
		assertEquals(Game.MODE_MENU, Game.mode);
		assertFalse(Game.levelLoaded);
	}
}
