package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The player's actions in level 1 with phone keys, as the units' own rules answer them through
 * Game: jumping low cover, taking cover, shooting an enemy dead, a grenade, and enemies coming.
 */
public class GamePlayTest {
	private static final int UP = -1, RIGHT = -4, LEFT_SOFT = -6, FIVE = 53;

	@Before
	public void levelOne() throws Exception {
		Emulator.play(0);
	}

	/** Puts the player on tile (col, row) of the level's map. */
	private static void placePlayer(int col, int row) {
		Game.player.posX = col * 32 + 16 << 8;
		Game.player.posY = row * 32 + 16 << 8;
	}

	/** The player on row 10 facing right, an enemy three tiles ahead in the open. */
	private static Creature2 enemyInSight() {
		Creature2 enemy = Game.objects[0];
		placePlayer(10, 10);
		enemy.posX = 13 * 32 + 16 << 8;
		enemy.posY = 10 * 32 + 16 << 8;
		hold(RIGHT, 1);
		return enemy;
	}

	private static void hold(int key, int ticks) {
		Emulator.screen.keyPressed(key);
		Emulator.tick(ticks);
		Emulator.screen.keyReleased(key);
		Emulator.tick(1);
	}

	@Test
	public void walkingUpToLowCoverTakesCoverThenJumpsIt() {
		// Row 9 has low cover at columns 3 to 6; row 8 is floor.
		placePlayer(4, 10);
		Emulator.screen.keyPressed(UP);
		for (int i = 0; i < 30 && !Game.player.carrying; i++) {
			Emulator.tick(1);
		}
		assertTrue(Game.player.carrying);
		Emulator.tick(40);
		Emulator.screen.keyReleased(UP);
		assertTrue(Game.player.posY >> 8 < 9 * 32);
	}

	@Test
	public void shootingAnEnemyInSightKillsIt() {
		Creature2 enemy = enemyInSight();
		Emulator.screen.keyPressed(FIVE);
		for (int i = 0; i < 150 && enemy.state != 1; i++) {
			Emulator.tick(1);
		}
		Emulator.screen.keyReleased(FIVE);
		assertEquals(1, enemy.state);
	}

	@Test
	public void aThrownGrenadeExplodesNearItsTarget() {
		Creature2 enemy = enemyInSight();
		// The left soft key goes to the next weapon: the grenades, aimed 60 px ahead; the
		// arrow moves the aim on to the enemy.
		Emulator.press(LEFT_SOFT);
		assertEquals(3, Game.player.getType());
		hold(RIGHT, 4);
		// Another enemy two tiles below, looking away, hears the throw and turns to fight.
		Creature2 listener = Game.objects[1];
		listener.posX = enemy.posX;
		listener.posY = enemy.posY + (64 << 8);
		listener.setFacing(4);
		int health = enemy.health;
		hold(FIVE, 2);
		assertEquals(103, Game.sprites[Game.spriteCount - 1].type);
		Emulator.tick(60);
		// The grenade's damage (40) at least, whatever else hit the enemy meanwhile.
		assertTrue(enemy.health <= health - 40);
		assertTrue(listener.state != 7 && listener.state != 0);
	}

	@Test
	public void anEnemyThatSeesThePlayerComesToIt() {
		Creature2 enemy = Game.objects[0];
		placePlayer(9, 10);
		enemy.posX = 12 * 32 + 16 << 8;
		enemy.posY = 10 * 32 + 16 << 8;
		enemy.setFacing(6);
		Emulator.tick(40);
		assertTrue(enemy.posX >> 8 < 12 * 32);
	}
}
