package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * The player's actions in level 1 with phone keys and taps, as the units' own rules answer them
 * through Game: walking, jumping low cover, taking cover, shooting, a grenade, enemies coming, a
 * crate, reloading, the mounted gun, the emplacement, the bomb, the ally and the weapon panel.
 */
public class GamePlayTest {
	/**
	 * Phone key codes; the digit keys report their characters, 48 for '0' and 53 for '5'.
	 */
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, ZERO = 48, FIVE = 53;

	@Before
	public void levelOne() throws Exception {
		Emulator.play(0);
	}

	/** The player on row 10 facing right, an enemy three tiles ahead in the open. */
	private static Creature2 enemyInSight() {
		Creature2 enemy = Game.enemies[0];
		Emulator.placePlayer(10, 10);
		enemy.posX = 13 * 32 + 16 << 8;
		enemy.posY = 10 * 32 + 16 << 8;
		// One tick of right turns the player toward the enemy without closing much of the gap.
		Emulator.hold(RIGHT, 1);
		return enemy;
	}

	@Test
	public void walkingUpToLowCoverTakesCoverThenJumpsIt() {
		// Row 9 has low cover at columns 3 to 6; row 8 is floor.
		Emulator.placePlayer(4, 10);
		Emulator.screen.keyPressed(UP);
		for (int i = 0; i < 30 && !Game.player.inCover; i++) {
			Emulator.tick(1);
		}
		assertTrue(Game.player.inCover);
		Emulator.tick(40);
		Emulator.screen.keyReleased(UP);
		// With up still held, the player has to end above row 9 (y below 288 px), past the cover.
		assertTrue(Game.player.posY >> 8 < 9 * 32);
	}

	@Test
	public void digitThreeWalksUpAndRight() {
		int x = Game.player.posX;
		int y = Game.player.posY;
		// 51 is the '3' key.
		Emulator.hold(51, 10);
		assertTrue(Game.player.posX > x);
		assertTrue(Game.player.posY < y);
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
		assertEquals(3, Game.player.getWeaponType());
		Emulator.hold(RIGHT, 4);
		// Another enemy two tiles below, looking away, hears the throw and turns to fight.
		Creature2 listener = Game.enemies[1];
		listener.posX = enemy.posX;
		// 64 px, two 32-px tiles, in fixed point.
		listener.posY = enemy.posY + (64 << 8);
		listener.setFacing(4);
		int health = enemy.health;
		Emulator.hold(FIVE, 2);
		// The thrown grenade is the sprite just appended, type 103.
		assertEquals(103, Game.sprites[Game.spriteCount - 1].type);
		Emulator.tick(60);
		// The grenade's damage (40) at least, whatever else hit the enemy meanwhile.
		assertTrue(enemy.health <= health - 40);
		assertTrue(listener.state != 7 && listener.state != 0);
	}

	@Test
	public void anEnemyThatSeesThePlayerComesToIt() {
		Creature2 enemy = Game.enemies[0];
		Emulator.placePlayer(9, 10);
		enemy.posX = 12 * 32 + 16 << 8;
		enemy.posY = 10 * 32 + 16 << 8;
		enemy.setFacing(6);
		Emulator.tick(40);
		assertTrue(enemy.posX >> 8 < 12 * 32);
	}

	@Test
	public void aCrateBesideThePlayerGivesItsItems() {
		// The crate is a tile left of and two below the start.
		Emulator.hold(DOWN, 22);
		Emulator.hold(LEFT, 14);
		int grenades = Game.player.reserves[0];
		// Lowered so the first aid shows as a return to maxHealth.
		Game.player.health = 50;
		Emulator.press(FIVE);
		Emulator.tick(60);
		// Two grenades, rifle ammo topped up to its cap of 99, and first aid.
		assertEquals(grenades + 2, Game.player.reserves[0]);
		assertEquals(99, Game.player.reserves[1]);
		assertEquals(Game.player.maxHealth, Game.player.health);
	}

	@Test
	public void keyZeroReloadsAndAnEmptyClipReloadsOnFire() {
		Entity2 p = Game.player;
		Emulator.hold(FIVE, 10);
		assertTrue(p.loaded[1] < 30);
		Emulator.tick(20);
		Emulator.press(ZERO);
		assertEquals(30, p.loaded[1]);
		// The clip emptied here rather than by 30 shots.
		p.loaded[1] = 0;
		Emulator.press(FIVE);
		assertEquals(30, p.loaded[1]);
	}

	@Test
	public void theMountedGunIsTakenUpFiresAndIsLeft() {
		// The level's first object after its units is its mounted gun.
		Hunter gun = (Hunter) Game.sprites[0];
		// At the gun's grip, just below it, rather than walking across the map.
		Game.player.posX = gun.posX;
		Game.player.posY = gun.posY + (9 << 8);
		// Cleared so the flag asserted after the kill comes from this gun.
		Game.runFlags[3] = Game.earnedFlags[3] = false;
		Emulator.tick(1);
		Emulator.press(LEFT_SOFT);
		assertEquals(8, Game.player.state);
		assertEquals(3, gun.state);
		// An enemy two tiles down the gun's line of fire falls to it; the kill earns flag 3.
		Creature2 enemy = Game.enemies[0];
		enemy.posX = gun.posX;
		enemy.posY = gun.posY + (64 << 8);
		Emulator.tick(30);
		assertEquals(1, enemy.state);
		assertTrue(Game.earnedFlags[3]);
		Emulator.press(LEFT_SOFT);
		assertEquals(0, Game.player.state);
		assertEquals(0, gun.state);
	}

	@Test
	public void aMountedGunCallsTheEnemyItIsLinkedToEvenTheFirst() throws Exception {
		Hunter gun = (Hunter) Game.sprites[0];
		// Linked as readFrom links it to the enemy with the sub-type it names, here the first.
		gun.values[1] = 0;
		Field pending = Hunter.class.getDeclaredField("pendingStart");
		pending.setAccessible(true);
		// The link is made at the gun's start, forced here by setting pendingStart.
		pending.setBoolean(gun, true);
		// The order waits for the gun's start delay of 2 to 5 ticks.
		for (int i = 0; i < 6 && Game.enemies[0].gun == null; i++) {
			Emulator.tick(1);
		}
		assertSame(gun, Game.enemies[0].gun);
	}

	@Test
	public void theEmplacementTakesDownAnEnemyInReachAndEarnsAFlag() {
		Creature base = Game.emplacements[0];
		// Beside the emplacement, rather than walking across the map; a tap on it mans it.
		Game.player.posX = base.posX - (20 << 8);
		Game.player.posY = base.posY;
		Game.runFlags[0] = Game.earnedFlags[0] = false;
		// The camera catches up with the player before the tap.
		Emulator.tick(20);
		// Screen coordinates 10 px right of the emplacement's centre, once the camera has settled.
		Emulator.tap((base.posX >> 8) + 10 - Camera.viewX, (base.posY >> 8) - Camera.viewY);
		Emulator.tick(10);
		assertEquals(13, Game.player.state);
		assertEquals(1, base.state);
		Creature2 enemy = Game.enemies[0];
		enemy.posX = base.posX;
		enemy.posY = base.posY + (64 << 8);
		Emulator.tick(2);
		// Each shot hits where the sweep is: a head shot kills at once, a body shot hurts.
		for (int i = 0; i < 20 && enemy.state != 1; i++) {
			Emulator.press(FIVE);
			Emulator.tick(15);
		}
		assertEquals(1, enemy.state);
		assertTrue(Game.earnedFlags[0]);
	}

	@Test
	public void aPrimedBombCountsDownAndBlasts() throws Exception {
		Creature bomb = Game.bombs[0];
		// Beside the bomb, rather than walking across the map.
		Game.player.posX = bomb.posX - (20 << 8);
		Game.player.posY = bomb.posY;
		Emulator.tick(1);
		Emulator.press(FIVE);
		Emulator.tick(20);
		assertEquals(1, bomb.state);
		assertEquals(5, Game.countdownSeconds);
		// A one-second fuse instead of five, and a patrol beside the bomb.
		bomb.data[2] = 1;
		Creature2 guard = Game.enemies[0];
		guard.posX = bomb.posX;
		guard.posY = bomb.posY + (40 << 8);
		for (int i = 0; i < 40 && bomb.state == 1; i++) {
			Emulator.tick(1);
			// Each tick is held about 66 ms of real time; 40 of them, about 2.6 s, outlast the
			// one-second fuse.
			Thread.sleep(66);
		}
		assertEquals(2, bomb.state);
		assertEquals(-1, Game.countdownSeconds);
		assertTrue(guard.health <= 0);
	}

	@Test
	public void theAllyWalksItsRouteAndShootsAnEnemy() {
		Monster ally = Game.allies[0];
		Emulator.tick(120);
		// It stops at its route's last point, tile (7, 9).
		assertEquals(7, ally.posX >> 13);
		assertEquals(9, ally.posY >> 13);
		// An enemy two tiles to its right; the ally may take on a reinforcement first.
		Creature2 enemy = Game.enemies[0];
		enemy.posX = ally.posX + (64 << 8);
		enemy.posY = ally.posY;
		for (int i = 0; i < 150 && !hurt(ally.battle.target); i++) {
			Emulator.tick(1);
		}
		assertTrue(hurt(ally.battle.target));
	}

	private static boolean hurt(Creature2 enemy) {
		return enemy != null && enemy.health < enemy.maxHealth;
	}

	@Test
	public void tapsUseTheWeaponPanelAndThePauseCorner() {
		Entity2 p = Game.player;
		Emulator.hold(FIVE, 10);
		assertTrue(p.loaded[1] < 30);
		// The panel's second box is the rifle in hand: a tap reloads it; the first takes the grenades.
		Emulator.tap(28 + 14, 285);
		assertEquals(30, p.loaded[1]);
		Emulator.tap(14, 285);
		assertEquals(0, p.currentSlot);
		Emulator.tap(200, 290);
		assertEquals(Game.MODE_MENU, Game.mode);
		Emulator.settle();
		// The pause menu's first row, from y 74, resumes.
		Emulator.tap(120, 80);
		assertEquals(Game.MODE_PLAY, Game.mode);
	}
}
