package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Game's direction sectors, grid queries, line of sight and cover against shots, on small
 * hand-made cell grids (8-px cells: '#' wall 0, 'c' cover 1, '.' floor 15).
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
		// Two cells per byte, rounded up: 8 cells take 4 bytes, 9 take 5.
		Settings.nibbleData = new byte[(Settings.cellCount + 1) >> 1];
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < cols; c++) {
				char ch = rows[r].charAt(c);
				int value = ch == '#' ? 0 : ch == 'c' ? 1 : 15;
				int index = r * cols + c;
				// Even cells fill the low nibble, odd ones the high (shift 0 or 4); the array
				// starts zeroed, so | sets each nibble once.
				Settings.nibbleData[index >> 1] |= (byte) (value << ((index & 1) << 2));
			}
		}
		// Private in Settings, so set by reflection.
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
		// The packed form the queries return: column in the low 16 bits, row above them.
		return col | row << 16;
	}

	@Test
	public void directionOfUses45DegreeSectors() {
		for (int k = 0; k < 8; k++) {
			for (int off = -20; off <= 20; off += 20) {
				double a = Math.toRadians(k * 45 + off);
				// y grows downward, so (sin, -cos) makes sector 0 straight up and the sectors turn
				// clockwise; ±20° stays inside each 45° sector.
				assertEquals("k=" + k + " off=" + off, k,
						Game.directionOf((int) Math.round(1000 * Math.sin(a)), (int) Math.round(-1000 * Math.cos(a))));
			}
		}
	}

	@Test
	public void aPathIsFoundInEverySearchNotOnlyTheFirstOnes() throws Exception {
		grid("....",
			 "....");
		AStarSearch.setMapSize(4, 2);
		// Each search writes its path into these; 96 points is far more than a 4 × 2 grid needs.
		short[] xs = new short[96];
		short[] ys = new short[96];
		// Enough searches for the marks they bump to wrap round.
		for (int i = 0; i < 300; i++) {
			int n = AStarSearch.findPath(0, 0, 3, 1, xs, ys, new int[] {15});
			assertTrue("search " + i, n > 1 && xs[n - 1] == 3 && ys[n - 1] == 1);
		}
	}

	@Test
	public void hasAdjacentOpenMeansCoverAhead() throws Exception {
		grid("....",
			 ".c#.",
			 "....");
		// below the cover cell (1,1) and the wall (2,1), at the cell corner a path ends on
		assertTrue(Game.isCoverAhead(8, 16, 0, false));
		assertTrue(Game.isCoverAhead(8, 16, 0, true));
		assertFalse(Game.isCoverAhead(8, 16, 4, true));
		assertFalse(Game.isCoverAhead(16, 16, 0, false));
		// beside it, mid-cell, facing it
		assertTrue(Game.isCoverAhead(mid(0), mid(1), 2, false));
		assertFalse(Game.isCoverAhead(mid(0), mid(1), 6, false));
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
		// Radius 0 looks at the unit's own cell, a wall, so nothing is found.
		assertEquals(-1, Game.findTileOfType(mid(5), mid(3), 0, 15));
		// The grid holds no type 1 cell at all.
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
		assertEquals(packed(4, 3), Game.findCoverSpot(32 << 8, 48 << 8, 36 << 8, 4 << 8));
		// threat below: the spots are above the cover
		int spot = Game.findCoverSpot(32 << 8, 0, 36 << 8, 52 << 8);
		// Only the row is checked: any spot on row 1 lies above the cover on row 2.
		assertEquals(1, spot >> 16);
		// no cover near
		grid("..........", "..........", "..........");
		assertEquals(-1, Game.findCoverSpot(32 << 8, 8 << 8, 36 << 8, 20 << 8));
	}

	@Test
	public void aLineStopsAtTheFirstCellOfItsKindWithoutSkippingOne() throws Exception {
		grid("..........",
			 "...#..#...",
			 "..........",
			 "....c.....",
			 "..........",
			 "..........",
			 "......#...",
			 "..........",
			 "..........");
		// walls block sight from either end, the first one met counts
		assertEquals(packed(3, 1), Game.traceLineTo(mid(0), mid(1), mid(9), mid(1)));
		assertEquals(packed(6, 1), Game.traceLineTo(mid(9), mid(1), mid(0), mid(1)));
		assertFalse(Game.canSee(mid(0), mid(1), mid(9), mid(1)));
		// cover stops only the cover kind, not sight
		assertTrue(Game.isLineBlocked(mid(0), mid(3), mid(9), mid(3), 1));
		assertFalse(Game.isPathBlocked(mid(0), mid(3), mid(9), mid(3)));
		// a long diagonal meets the single wall cell on its way
		assertTrue(Game.isPathBlocked(mid(0), mid(0), mid(8), mid(8)));
		assertFalse(Game.isPathBlocked(mid(0), mid(1), mid(7), mid(8)));
		assertEquals(-1, Game.traceLineTo(mid(0), mid(2), mid(9), mid(2)));
	}

	@Test
	public void tryFireIsTrueOnlyWithCoverBetween() throws Exception {
		grid("......",
			 "..c...",
			 "......",
			 "......");
		int tx = mid(2);
		int ty = mid(2);
		// Shooters above the cover cell, even off the grid at negative y, are covered against; one
		// below or level with the target is not.
		assertTrue(Game.isShotCovered(tx, ty, mid(2), mid(0) - 40, false));
		assertTrue(Game.isShotCovered(tx, ty, mid(3), -100, false));
		assertFalse(Game.isShotCovered(tx, ty, mid(2), mid(3) + 40, false));
		assertFalse(Game.isShotCovered(tx, ty, mid(5), ty, false));
	}

}
