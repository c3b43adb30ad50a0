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
		for (int l = 0; l < Game.layout.length; l++) {
			if (Game.layout[l][7] == 0) {
				continue;
			}
			Emulator.startLevel(l);
			// Kinds 2 and 3 are small zoomed-out levels with fewer kinds of object.
			if (Game.phase != 1) {
				continue;
			}
			listed++;
			assertTrue(Game.player.unitSlots >= 2);
			assertTrue(Game.enemyCount >= 2 && Game.towerCount >= 1 && Game.baseCount >= 1);
			assertTrue(Game.buildingCount >= 1 && Game.effectCount >= 1 && Game.effectCount2 >= 1);
			String kinds = " ";
			for (int i = 0; i < Game.spriteCount; i++) {
				kinds += Game.sprites[i].type + " ";
			}
			for (int type : new int[] {6, 11, 13, 14, 24}) {
				assertTrue("level " + l + " type " + type, kinds.indexOf(" " + type + " ") >= 0);
			}
		}
		assertTrue(listed >= 2);
	}

	@Test
	public void theMenusAndLevelsHaveTheirLabels() throws Exception {
		Emulator.start();
		int[][] lists = {FrameState.levelActionIds, FrameState.menuActionIds, FrameState.settingIds, Game.targetCodes,
				{67, 68, 137, 204, 205, 313, 314, 315}};
		for (int[] ids : lists) {
			for (int id : ids) {
				assertTrue("label " + id, Images.hasItem(id));
			}
		}
		for (int[] level : Game.layout) {
			assertTrue(Images.hasItem(level[4]));
		}
	}
}
