package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Game's direction tables, grid queries, line of sight and area rules, on small hand-made cell
 * grids (8-px cells: '#' wall 0, 'c' cover 1, '.' floor 15).
 */
public class GameRulesTest {

	/** Lays out Settings' cell grid from the rows, as loadCellMap would. */
	private static void grid(String... rows) throws Exception {
		int cols = rows[0].length();
		Settings.cellWidth = 8;
		Settings.cellHeight = 8;
		Settings.gridCols = cols;
		Settings.gridRows = rows.length;
		Settings.cellCount = cols * rows.length;
		Settings.nibbleData = new byte[(Settings.cellCount + 1) >> 1];
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < cols; c++) {
				char ch = rows[r].charAt(c);
				int value = ch == '#' ? 0 : ch == 'c' ? 1 : 15;
				int index = r * cols + c;
				Settings.nibbleData[index >> 1] |= (byte) (value << ((index & 1) << 2));
			}
		}
		setPrivate("gridWidth", cols * 8);
		setPrivate("gridHeight", rows.length * 8);
	}

	private static void setPrivate(String name, int value) throws Exception {
		Field f = Settings.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(null, value);
	}

	/** Pixel centre of cell column or row n. */
	private static int mid(int n) {
		return n * 8 + 4;
	}

	private static int packed(int col, int row) {
		return col | row << 16;
	}

	// ---- directions ----

	@Test
	public void directionOfInvertsTheTablesAtAnyScale() {
		for (int k = 0; k < 8; k++) {
			assertEquals(k, Game.directionOf(Game.sinTable[k], Game.cosTable[k]));
			assertEquals(k, Game.directionOf(Game.sinTable[k] << 8, Game.cosTable[k] << 8));
			assertEquals(k, Game.directionOf(Game.dirDx[k] * 3, Game.dirDy[k] * 3));
		}
		int still = Game.directionOf(0, 0);
		assertTrue(still >= 0 && still < 8);
	}

	@Test
	public void directionOfUses45DegreeSectors() {
		for (int k = 0; k < 8; k++) {
			for (int off = -20; off <= 20; off += 20) {
				double a = Math.toRadians(k * 45 + off);
				assertEquals("k=" + k + " off=" + off, k,
						Game.directionOf((int) Math.round(1000 * Math.sin(a)), (int) Math.round(-1000 * Math.cos(a))));
			}
		}
	}

	@Test
	public void directionOf16IsTwiceTheFacingAndSplitsEachSector() {
		for (int k = 0; k < 8; k++) {
			assertEquals(2 * k, Game.directionOf16(Game.sinTable[k], Game.cosTable[k]));
		}
		for (int j = 0; j < 16; j++) {
			for (int off = -10; off <= 10; off += 10) {
				double a = Math.toRadians(j * 22.5 + off);
				assertEquals("j=" + j + " off=" + off, j,
						Game.directionOf16((int) Math.round(1000 * Math.sin(a)), (int) Math.round(-1000 * Math.cos(a))));
			}
		}
		int still = Game.directionOf16(0, 0);
		assertTrue(still >= 0 && still < 16);
	}

	@Test
	public void tablesTurnClockwiseWithDirSigns() {
		for (int k = 0; k < 8; k++) {
			int len = k % 2 == 0 ? 256 : 181;
			assertEquals(len, Math.max(Math.abs(Game.sinTable[k]), Math.abs(Game.cosTable[k])));
			// facing + 2 is a right turn on a y-down screen: (x, y) -> (-y, x)
			assertEquals(-Game.cosTable[k], Game.sinTable[(k + 2) % 8]);
			assertEquals(Game.sinTable[k], Game.cosTable[(k + 2) % 8]);
			assertEquals(Integer.signum(Game.sinTable[k]), Game.dirDx[k]);
			assertEquals(Integer.signum(Game.cosTable[k]), Game.dirDy[k]);
		}
	}

	/** Applies the rows in order from 8, as Entity2.pickSkin does. */
	private static int keysToDirection(int[][] table, int held) {
		int dir = 8;
		for (int i = 0; i < table.length; i++) {
			if ((held & table[i][0]) != 0 && dir == table[i][1]) {
				dir = table[i][2];
			}
		}
		return dir;
	}

	private static void assertPoints(int dir, int sx, int sy) {
		assertTrue("direction " + dir, dir >= 0 && dir < 8);
		assertEquals(sx, Game.dirDx[dir]);
		assertEquals(sy, Game.dirDy[dir]);
	}

	@Test
	public void keyTablesAgreeWithTheStepTables() {
		int[][][] tables = {Game.directionKeys, Game.keyTransitions, Game.keyDirections};
		for (int t = 0; t < tables.length; t++) {
			int[][] table = tables[t];
			assertEquals(8, keysToDirection(table, 0));
			assertEquals(8, keysToDirection(table, 16));
			assertPoints(keysToDirection(table, 1), 0, -1);
			assertPoints(keysToDirection(table, 512), 0, -1);
			assertPoints(keysToDirection(table, 2), 0, 1);
			assertPoints(keysToDirection(table, 0x8000), 0, 1);
			assertPoints(keysToDirection(table, 4), -1, 0);
			assertPoints(keysToDirection(table, 0x800), -1, 0);
			assertPoints(keysToDirection(table, 8), 1, 0);
			assertPoints(keysToDirection(table, 0x2000), 1, 0);
			assertPoints(keysToDirection(table, 1 | 4), -1, -1);
			assertPoints(keysToDirection(table, 1 | 8), 1, -1);
			assertPoints(keysToDirection(table, 2 | 4), -1, 1);
			assertPoints(keysToDirection(table, 2 | 8), 1, 1);
			assertPoints(keysToDirection(table, 256), -1, -1);
			assertPoints(keysToDirection(table, 1024), 1, -1);
			assertPoints(keysToDirection(table, 16384), -1, 1);
			assertPoints(keysToDirection(table, 65536), 1, 1);
		}
	}

	@Test
	public void isBelowEdgeMeansInFront() {
		// facing k, target 10 px along or against the facing
		for (int k = 0; k < 8; k++) {
			assertTrue(Game.isBelowEdge(5000, 5000, k, 5000 + 10 * Game.sinTable[k], 5000 + 10 * Game.cosTable[k]));
			assertFalse(Game.isBelowEdge(5000, 5000, k, 5000 - 10 * Game.sinTable[k], 5000 - 10 * Game.cosTable[k]));
		}
	}

	// ---- grid ----

	@Test
	public void floorAndLowObstacleTests() throws Exception {
		grid("#c.");
		assertFalse(Game.isTargetAt(mid(0), 4));
		assertFalse(Game.isTargetAt(mid(1), 4));
		assertTrue(Game.isTargetAt(mid(2), 4));
		assertFalse(Game.isTargetAt(mid(3), 4));
		assertFalse(Game.isTargetAt(-4, 4));
		assertFalse(Game.isOpenAt(mid(0), 4));
		assertTrue(Game.isOpenAt(mid(1), 4));
		assertFalse(Game.isOpenAt(mid(2), 4));
		assertFalse(Game.isOpenAt(mid(3), 4));
	}

	@Test
	public void hasAdjacentOpenMeansCoverAhead() throws Exception {
		grid("....",
			 ".c#.",
			 "....");
		// below the cover cell (1,1) and the wall (2,1), at the cell corner a path ends on
		assertTrue(Game.hasAdjacentOpen(8, 16, 0, false));
		assertTrue(Game.hasAdjacentOpen(8, 16, 0, true));
		assertFalse(Game.hasAdjacentOpen(8, 16, 4, true));
		assertFalse(Game.hasAdjacentOpen(16, 16, 0, false));
		// beside it, mid-cell, facing it
		assertTrue(Game.hasAdjacentOpen(mid(0), mid(1), 2, false));
		assertFalse(Game.hasAdjacentOpen(mid(0), mid(1), 6, false));
	}

	@Test
	public void findTileOfTypeFindsTheNearestWithinRadius() throws Exception {
		grid("#######",
			 "#####.#",
			 "#.#####",
			 "#######");
		// from (2,2): (1,2) is one cell away, (5,1) three
		assertEquals(packed(1, 2), Game.findTileOfType(mid(2), mid(2), 4, 15));
		assertEquals(packed(5, 1), Game.findTileOfType(mid(5), mid(2), 4, 15));
		assertEquals(-1, Game.findTileOfType(mid(5), mid(3), 0, 15));
		assertEquals(-1, Game.findTileOfType(mid(3), mid(0), 4, 1));
	}

	@Test
	public void findNearbyTargetPicksFloorWithCoverTowardTheThreat() throws Exception {
		grid("..........",
			 "..........",
			 "....cc....",
			 "..........",
			 "..........",
			 "..........",
			 "..........");
		// threat above: the spots are under the cover, nearest to the unit at (4,6)
		assertEquals(packed(4, 3), Game.findNearbyTarget(32 << 8, 48 << 8, 36 << 8, 4 << 8));
		// threat below: the spots are above the cover
		int spot = Game.findNearbyTarget(32 << 8, 0, 36 << 8, 52 << 8);
		assertEquals(1, spot >> 16);
		// no cover near
		grid("..........", "..........", "..........");
		assertEquals(-1, Game.findNearbyTarget(32 << 8, 8 << 8, 36 << 8, 20 << 8));
	}

	// ---- line of sight ----

	@Test
	public void lineKindsAreTrueWhenBlocked() throws Exception {
		grid("..........",
			 "....#.....",
			 "..........",
			 "....c.....",
			 "..........");
		int y1 = mid(1);
		int y3 = mid(3);
		int y0 = mid(0);
		// across the wall
		assertTrue(Game.isLineClear(mid(0), y1, mid(9), y1, 0));
		assertFalse(Game.isLineClear(mid(0), y1, mid(9), y1, 1));
		assertTrue(Game.isPathBlocked(mid(0), y1, mid(9), y1));
		assertTrue(Game.isPathClear(mid(0), y1, mid(9), y1));
		assertFalse(Game.canSee(mid(0), y1, mid(9), y1));
		// across the cover: no wall in the way
		assertFalse(Game.isLineClear(mid(0), y3, mid(9), y3, 0));
		assertTrue(Game.isLineClear(mid(0), y3, mid(9), y3, 1));
		assertFalse(Game.isPathBlocked(mid(0), y3, mid(9), y3));
		assertFalse(Game.isPathClear(mid(0), y3, mid(9), y3));
		assertTrue(Game.canSee(mid(0), y3, mid(9), y3));
		// open row
		assertFalse(Game.isLineClear(mid(0), y0, mid(9), y0, 0));
		assertFalse(Game.isLineClear(mid(0), y0, mid(9), y0, 1));
		assertTrue(Game.canSee(mid(0), y0, mid(9), y0));
	}

	@Test
	public void longDiagonalsDoNotSkipASingleCell() throws Exception {
		grid("..........",
			 "..........",
			 "..........",
			 "..........",
			 "..........",
			 "..........",
			 "......#...",
			 "..........",
			 "..........",
			 "..........");
		assertTrue(Game.isPathBlocked(mid(0), mid(0), mid(9), mid(9)));
		assertTrue(Game.isPathBlocked(mid(9), mid(9), mid(0), mid(0)));
		assertFalse(Game.isPathBlocked(mid(0), mid(1), mid(8), mid(9)));
	}

	@Test
	public void traceLineToReturnsTheFirstWallFromTheStart() throws Exception {
		grid("..........",
			 "...#..#...",
			 "..........");
		assertEquals(packed(3, 1), Game.traceLineTo(mid(0), mid(1), mid(9), mid(1)));
		assertEquals(packed(6, 1), Game.traceLineTo(mid(9), mid(1), mid(0), mid(1)));
		assertEquals(-1, Game.traceLineTo(mid(0), mid(2), mid(9), mid(2)));
	}

	// ---- combat ----

	@Test
	public void tryFireIsTrueOnlyWithCoverBetween() throws Exception {
		grid("......",
			 "..c...",
			 "......",
			 "......");
		int tx = mid(2);
		int ty = mid(2);
		assertTrue(Game.tryFire(tx, ty, mid(2), mid(0) - 40, false));
		assertTrue(Game.tryFire(tx, ty, mid(3), -100, false));
		assertFalse(Game.tryFire(tx, ty, mid(2), mid(3) + 40, false));
		assertFalse(Game.tryFire(tx, ty, mid(5), ty, false));
	}

	@Test
	public void alertOrdersOnlyEnemiesWithinRadius() throws Exception {
		grid("..........");
		Creature2 far = new Creature2();
		far.posX = 200 << 8;
		far.posY = 100 << 8;
		Creature2 near = new Creature2();
		near.posX = 110 << 8;
		near.posY = 100 << 8;
		Game.objects = new Creature2[] {far, near};
		Game.enemyCount = 2;
		try {
			Game.damageArea(100, 100, 40, 50, 30);
		} catch (Throwable pathOrAnimationData) {
			// Entering state 8 goes on to unit types, paths and frames this test does not load;
			// orderMove has already begun by then.
		}
		assertEquals(near.posX, near.originX);
		assertEquals(-1, far.originX);
		assertEquals(0, far.state);
	}
}
