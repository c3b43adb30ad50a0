package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The level kinds 2 and 3 as the level table starts them: drawn at half scale, kind 2 with a grey
 * map and guards that neither take aim nor fire, kind 3 with the guards' ranges counted double
 * and the enemy the player aims at marked.
 */
public class GameKindTest {
	/**
	 * 53 is the key code of the 5 key.
	 */
	private static final int FIRE = -5, RIGHT_SOFT = -7, DOWN = -2, RIGHT = -4, LEFT = -3, FIVE = 53;

	/** Main menu, Level select, down to row l, fire (and yes), then the briefing passed. */
	private static void startFromTheLevelTable(int l) throws Exception {
		Emulator.mainMenu();
		// Progress as the record store keeps it once levels 1 and 2 are done.
		Game.maxLevel = 3;
		Emulator.select(FrameState.mainMenuIds, 119);
		Emulator.press(FIRE);
		Emulator.settle();
		while (Game.frameState.selectedIndex != l) {
			Emulator.press(DOWN);
		}
		Emulator.press(FIRE);
		// Only some rows ask first; the second fire answers yes.
		if (Game.mode == Game.MODE_CONFIRM) {
			Emulator.press(FIRE);
		}
		Emulator.settle();
		Emulator.press(FIRE);
		assertEquals(Game.MODE_PLAY, Game.mode);
	}

	/** Puts the player on the 16-px tile (col, row) and the enemy `tiles` to its right, facing it. */
	private static void faceOff(Creature2 enemy, int col, int row, int tiles) {
		// Half-scale tiles are 16 px. For example, col 3 gives 56 px, 14336 in 8.8.
		Game.player.posX = col * 16 + 8 << 8;
		Game.player.posY = row * 16 + 8 << 8;
		enemy.posX = Game.player.posX + (tiles * 16 << 8);
		enemy.posY = Game.player.posY;
		enemy.setFacing(6);
		// One frame of RIGHT turns the player to face the enemy.
		Emulator.hold(RIGHT, 1);
	}

	private static void shootDown(Creature2 enemy) {
		faceOff(enemy, 3, 10, 3);
		Emulator.screen.keyPressed(FIVE);
		// Fire is held for up to 300 frames.
		for (int i = 0; i < 300 && enemy.state != 1; i++) {
			Emulator.tick(1);
		}
		Emulator.screen.keyReleased(FIVE);
		assertEquals(1, enemy.state);
	}

	/** The width in pixels of the player's colour on the row 4 px above its feet. */
	private static int playerWidth() {
		int[] rgb = Emulator.paint();
		// World pixels minus the camera give screen pixels.
		int px = (Game.player.posX >> 8) - Camera.viewX;
		int row = ((Game.player.posY >> 8) - Camera.viewY - 4) * 240;
		int width = 0;
		// A 40-px window around the player's centre.
		for (int x = px - 20; x < px + 20; x++) {
			width += (rgb[row + x] & 0xFFFFFF) == 0x3366CC ? 1 : 0;
		}
		return width;
	}

	@Test
	public void aKindTwoLevelDrawsAGreyMapAtHalfScaleAndEndsWhenItsGuardsAreDown() throws Exception {
		startFromTheLevelTable(2);
		assertEquals(2, Game.levelKind);
		// The 16-px block of the player's art is drawn 8 px wide, on grey floor.
		assertEquals(8, playerWidth());
		int[] rgb = Emulator.paint();
		// The pixel 12 px right of the player is floor; grey means equal red, green and blue.
		int floor = rgb[((Game.player.posY >> 8) - Camera.viewY - 4) * 240 + (Game.player.posX >> 8) - Camera.viewX + 12];
		assertTrue((floor & 0xFF) == (floor >> 8 & 0xFF) && (floor & 0xFF) == (floor >> 16 & 0xFF));
		for (int i = 0; i < Game.enemyCount; i++) {
			shootDown(Game.enemies[i]);
		}
		Emulator.tick(1);
		assertEquals(Game.MODE_COMPLETE, Game.mode);
		// Fire goes on to the next level.
		Emulator.press(FIRE);
		Emulator.settle();
		assertEquals(3, Game.currentLevel);
	}

	@Test
	public void aKindThreeLevelFightsAtHalfScaleAndEndsWhenItsChargeGoesOff() throws Exception {
		startFromTheLevelTable(3);
		assertEquals(3, Game.levelKind);
		assertEquals(8, playerWidth());
		for (int i = 0; i < Game.enemyCount; i++) {
			shootDown(Game.enemies[i]);
		}
		Game.player.health = Game.player.maxHealth; // whatever the fight cost
		// Standing on the charge, a tap on it primes it.
		Creature bomb = Game.bombs[0];
		Game.player.posX = bomb.posX;
		// 4 px below the charge, in 8.8.
		Game.player.posY = bomb.posY + (4 << 8);
		Emulator.tick(2);
		Emulator.tap((bomb.posX >> 8) - Camera.viewX, (bomb.posY >> 8) - Camera.viewY);
		for (int i = 0; i < 40 && bomb.state != 1; i++) {
			Emulator.tick(1);
		}
		assertEquals(1, bomb.state);
		// Out of the blast: down through the gap below.
		Emulator.hold(DOWN, 70);
		for (int i = 0; i < 300 && Game.mode == Game.MODE_PLAY; i++) {
			Emulator.tick(1);
			// The real pause lets the wall-clock timer of the charge run out between frames.
			Thread.sleep(20);
		}
		assertEquals(Game.MODE_COMPLETE, Game.mode);
	}

	@Test
	public void kindTwoGuardsNeitherTakeAimNorFire() throws Exception {
		startFromTheLevelTable(2);
		Creature2 guard = Game.enemies[1];
		faceOff(guard, 3, 10, 2);
		for (int i = 0; i < 120; i++) {
			Emulator.tick(1);
			assertTrue(guard.state != 2);
		}
		assertEquals(Game.player.maxHealth, Game.player.health);
	}

	@Test
	public void kindThreeGuardsCountDistancesDouble() throws Exception {
		startFromTheLevelTable(3);
		Creature2 guard = Game.enemies[0];
		// 6 tiles, 96 px: inside its 160-px view counted once, outside it counted double.
		faceOff(guard, 2, 10, 6);
		int x = guard.posX;
		Emulator.tick(60);
		assertEquals(x, guard.posX);
		assertEquals(Game.player.maxHealth, Game.player.health);
		// 3 tiles: inside its reach counted double too, so it comes or fires.
		faceOff(guard, 2, 10, 3);
		x = guard.posX;
		Emulator.tick(60);
		assertTrue(guard.posX != x || Game.player.health < Game.player.maxHealth);
	}

	@Test
	public void kindThreeMarksTheEnemyThePlayerAimsAt() throws Exception {
		startFromTheLevelTable(3);
		Creature2 guard = Game.enemies[0];
		faceOff(guard, 3, 10, 3);
		Emulator.tick(2);
		assertSame(guard, Game.aimTarget);
		// Turning away leaves no enemy in the aim.
		Emulator.hold(LEFT, 1);
		Emulator.tick(2);
		assertNull(Game.aimTarget);
	}

	@Test
	public void theMainMenuFromKindTwoGoesBackToKindOneAndReloadsCanvasTwelve() throws Exception {
		startFromTheLevelTable(2);
		// The sheet is kept so the reload can be told by identity.
		Animation grey = Game.sheets[12];
		Emulator.press(RIGHT_SOFT);
		Emulator.settle();
		Emulator.select(FrameState.pauseMenuIds, 4);
		Emulator.press(FIRE);
		Emulator.settle();
		Emulator.press(FIRE);
		Emulator.settle();
		assertEquals(1, Game.levelKind);
		assertNotSame(grey, Game.sheets[12]);
	}
}
