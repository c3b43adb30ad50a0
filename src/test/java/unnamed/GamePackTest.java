package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The data pack the build writes: every listed level of kind 1 loads with each kind of object, and
 * the menus have their labels.
 */
public class GamePackTest {
	@Test
	public void everyListedLevelLoadsWithEachKindOfObject() throws Exception {
		Emulator.start();
		int listed = 0;
		for (int l = 0; l < Game.levels.length; l++) {
			// Column 7 of 0 means the level is not listed and is skipped without loading.
			if (Game.levels[l][7] == 0) {
				continue;
			}
			Emulator.startLevel(l);
			// Kinds 2 and 3 are small zoomed-out levels with fewer kinds of object.
			if (Game.levelKind != 1) {
				continue;
			}
			listed++;
			assertTrue(Game.player.slotCount >= 2);
			assertTrue(Game.enemyCount >= 2 && Game.allyCount >= 1 && Game.emplacementCount >= 1);
			assertTrue(Game.bombCount >= 1 && Game.decorationCount >= 1 && Game.objectiveCount >= 1);
			String kinds = " ";
			for (int i = 0; i < Game.spriteCount; i++) {
				kinds += Game.sprites[i].type + " ";
			}
			// Object types every kind-1 level must hold; the spaces round each number keep 1 from
			// matching inside 11 or 13.
			for (int type : new int[] {6, 11, 13, 14, 24}) {
				assertTrue("level " + l + " type " + type, kinds.indexOf(" " + type + " ") >= 0);
			}
		}
		// At least two levels of kind 1, so the checks above ran for more than one.
		assertTrue(listed >= 2);
	}

	@Test
	public void theMenusAndLevelsHaveTheirLabels() throws Exception {
		Emulator.start();
		int[][] lists = {FrameState.mainMenuIds, FrameState.pauseMenuIds, FrameState.settingIds, Game.flagLabels,
				{67, 68, 137, 204, 205, 313, 314, 315}};
		for (int[] ids : lists) {
			for (int id : ids) {
				assertTrue("label " + id, Images.hasLabel(id));
			}
		}
		for (int[] level : Game.levels) {
			// Column 4 is each level's label id, needed even for unlisted levels.
			assertTrue(Images.hasLabel(level[4]));
		}
	}
}
