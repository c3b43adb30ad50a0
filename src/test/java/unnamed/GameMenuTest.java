package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The program's start and menus, driven by phone keys through GameScreen as a user drives them:
 * main menu, New game over saved progress, the pause menu, restart, and settings kept in RMS.
 */
public class GameMenuTest {
	private static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, DOWN = -2;

	@Before
	public void mainMenu() throws Exception {
		Emulator.start();
		Game.mode = Game.MODE_MENU;
		Game.frameState.historyDepth = 0;
		Game.frameState.setMode(1);
	}

	/** Moves the cursor down until the entry with label id is selected. */
	private static void select(int[] ids, int id) {
		for (int i = 0; i < 2 * ids.length && ids[Game.frameState.selectedIndex] != id; i++) {
			Emulator.press(DOWN);
		}
		assertEquals(id, ids[Game.frameState.selectedIndex]);
	}

	@Test
	public void startOpensTheMainMenuAndNewGameStartsLevelOne() {
		assertEquals(Game.MODE_MENU, Emulator.startMode);
		Game.lastCompletedLevel = 1;
		Game.frameState.setMode(1);
		select(FrameState.levelActionIds, 5);
		Emulator.press(FIRE);
		// Saved progress asks first (command 137); yes starts over.
		assertEquals(Game.MODE_CONFIRM, Game.mode);
		assertEquals(137, Game.frameState.commandId);
		Emulator.press(FIRE);
		Emulator.settle();
		assertEquals(Game.MODE_BRIEFING, Game.mode);
		assertEquals(0, Game.currentFloor);
		assertNotNull(Game.player);
		Emulator.press(FIRE);
		assertEquals(Game.MODE_PLAY, Game.mode);
	}

	@Test
	public void thePauseMenuOpensFromPlayAndResumesIt() throws Exception {
		Emulator.play(0);
		Emulator.press(RIGHT_SOFT);
		assertEquals(Game.MODE_MENU, Game.mode);
		assertTrue(Game.resumeFlag);
		Emulator.settle();
		Emulator.press(RIGHT_SOFT);
		assertEquals(Game.MODE_PLAY, Game.mode);
	}

	@Test
	public void restartFromThePauseMenuAsksAndRestartsTheLevel() throws Exception {
		Emulator.play(1);
		Creature2 first = Game.objects[0];
		Emulator.press(RIGHT_SOFT);
		Emulator.settle();
		select(FrameState.menuActionIds, 316);
		Emulator.press(FIRE);
		assertEquals(Game.MODE_CONFIRM, Game.mode);
		assertEquals(315, Game.frameState.commandId);
		// No goes back to the pause menu, which still resumes play.
		Emulator.press(RIGHT_SOFT);
		assertEquals(Game.MODE_MENU, Game.mode);
		Emulator.press(RIGHT_SOFT);
		assertEquals(Game.MODE_PLAY, Game.mode);
		// Yes restarts the same level.
		Emulator.press(RIGHT_SOFT);
		Emulator.settle();
		select(FrameState.menuActionIds, 316);
		Emulator.press(FIRE);
		Emulator.press(FIRE);
		Emulator.settle();
		assertEquals(1, Game.currentFloor);
		assertTrue(Game.objects[0] != first);
	}

	@Test
	public void backOnTheMainMenuAsksBeforeLeaving() {
		Emulator.press(RIGHT_SOFT);
		assertEquals(Game.MODE_EXIT, Game.mode);
		Emulator.press(RIGHT_SOFT);
		assertEquals(Game.MODE_MENU, Game.mode);
	}

	@Test
	public void aChangedSettingAndProgressSurviveARestart() {
		boolean music = Game.musicOn;
		select(FrameState.levelActionIds, 13);
		Emulator.press(FIRE);
		Emulator.settle();
		select(FrameState.settingIds, 70);
		Emulator.press(FIRE);
		assertEquals(!music, Game.musicOn);
		Game.maxLevel = 1;
		// What the game loop runs when it ends, then a new start of the program.
		Game.reset();
		Game.musicOn = music;
		Game.maxLevel = 0;
		new Game().initialize();
		Emulator.engine = Game.inputHandler;
		assertEquals(!music, Game.musicOn);
		assertEquals(1, Game.maxLevel);
		Game.musicOn = music;
	}
}
