package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Levels as the menus start them: loading, every object acting each tick, drawing, combat, and
 * both ends of a level.
 */
public class GameLevelTest {
	@Before
	public void start() throws Exception {
		Emulator.play(0);
	}

	@Test
	public void theObjectsActEachTick() {
		int enemies = Game.enemyCount;
		int[] x = new int[Game.enemyCount];
		int[] y = new int[Game.enemyCount];
		for (int i = 0; i < Game.enemyCount; i++) {
			x[i] = Game.objects[i].posX;
			y[i] = Game.objects[i].posY;
		}
		int playerX = Game.player.posX;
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
			if (Game.objects[i].posX != x[i] || Game.objects[i].posY != y[i]) {
				moved++;
			}
		}
		assertTrue(moved >= 2);
	}

	@Test
	public void aFrameShowsTheMapThePlayerAndTheHud() {
		int[] rgb = Emulator.paint();
		int px = (Game.player.posX >> 8) - Camera.cameraTileX;
		int py = (Game.player.posY >> 8) - Camera.cameraTileY;
		// The player's flat colour stands out from the floor around it.
		assertTrue((rgb[(py - 8) * 240 + px] & 0xFFFFFF) != (rgb[(py - 8) * 240 + px + 40] & 0xFFFFFF));
		// The health bar's red at the top left.
		assertEquals(0xFF0000, rgb[8 * 240 + 10] & 0xFFFFFF);
	}

	@Test
	public void anExplosionHurtsWhatStandsNearItOnly() {
		Creature2 near = Game.objects[0];
		Creature2 far = Game.objects[1];
		int farHealth = far.health;
		Game.strike(near.posX, near.posY, 9, 0, 40, 30, (byte) 1);
		assertEquals(near.maxHealth - 30, near.health);
		assertEquals(farHealth, far.health);
	}

	@Test
	public void completingEveryObjectiveEndsTheLevelAndUnlocksTheNext() {
		Game.maxLevel = 0;
		for (int i = 0; i < Game.effectCount2; i++) {
			if (Game.effects[i].state != 0) {
				Game.setRegionState(i, 2);
			}
		}
		Emulator.tick(1);
		assertEquals(Game.MODE_COMPLETE, Game.mode);
		assertEquals(1, Game.maxLevel);
		assertEquals(1, Game.lastCompletedLevel);
		Emulator.press(-5);
		Emulator.settle();
		assertEquals(1, Game.currentFloor);
	}

	@Test
	public void thePlayersDeathFailsTheLevel() {
		Game.player.takeDamage(1000, Game.player.posX, Game.player.posY);
		for (int i = 0; i < 100 && Game.mode == Game.MODE_PLAY; i++) {
			Emulator.tick(1);
		}
		assertEquals(Game.MODE_FAILED, Game.mode);
		// Fire tries again, back goes to the main menu.
		Emulator.press(-7);
		assertEquals(Game.MODE_MENU, Game.mode);
		assertFalse(Game.resumeFlag);
	}
}
