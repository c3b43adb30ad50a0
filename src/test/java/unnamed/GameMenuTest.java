package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.SDKMIDlet;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * The program's start and menus, driven by phone keys and taps through GameScreen as a user drives
 * them: main menu, New game over saved progress, the pause menu, restart, level select, About, and
 * settings kept in RMS.
 */
public class GameMenuTest {
	/**
	 * Phone key codes: fire, left soft key, right soft key.
	 */
	private static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@Before
	public void mainMenu() throws Exception {
		Emulator.mainMenu();
	}

	/** FrameState's private field of that name: the screen shown, or a page's text. */
	private static Object shown(String name) throws Exception {
		Field f = FrameState.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(Game.frameState);
	}

	/** Opens the main menu's entry with label id. */
	private static void open(int id) {
		Emulator.select(FrameState.mainMenuIds, id);
		Emulator.press(FIRE);
		Emulator.settle();
	}

	/** The question a start asks over saved progress (command 137): yes opens level 1's briefing. */
	private static void yesStartsLevelOne() {
		assertEquals(Game.MODE_CONFIRM, Game.mode);
		assertEquals(137, Game.frameState.commandId);
		Emulator.press(FIRE);
		Emulator.settle();
		assertEquals(Game.MODE_BRIEFING, Game.mode);
		assertEquals(0, Game.currentLevel);
	}

	@Test
	public void startOpensTheMainMenuAndNewGameStartsLevelOne() {
		assertEquals(Game.MODE_MENU, Emulator.startMode);
		Game.continueLevel = 1;
		// Mode 1 is the main menu; setting it again lets it pick up the continueLevel set just
		// before.
		Game.frameState.setMode(1);
		Emulator.select(FrameState.mainMenuIds, 5);
		Emulator.press(FIRE);
		// Saved progress asks first; yes starts over.
		yesStartsLevelOne();
		assertNotNull(Game.player);
		// Fire leaves the briefing for play.
		Emulator.press(FIRE);
		assertEquals(Game.MODE_PLAY, Game.mode);
	}

	@Test
	public void thePauseMenuOpensFromPlayAndResumesIt() throws Exception {
		Emulator.play(0);
		Emulator.press(RIGHT_SOFT);
		assertEquals(Game.MODE_MENU, Game.mode);
		assertTrue(Game.levelLoaded);
		Emulator.settle();
		Emulator.press(RIGHT_SOFT);
		assertEquals(Game.MODE_PLAY, Game.mode);
	}

	@Test
	public void restartFromThePauseMenuAsksAndRestartsTheLevel() throws Exception {
		Emulator.play(1);
		Creature2 first = Game.enemies[0];
		Emulator.press(RIGHT_SOFT);
		Emulator.settle();
		Emulator.select(FrameState.pauseMenuIds, 316);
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
		Emulator.select(FrameState.pauseMenuIds, 316);
		// The first fire takes Restart, the second answers yes to command 315.
		Emulator.press(FIRE);
		Emulator.press(FIRE);
		Emulator.settle();
		assertEquals(1, Game.currentLevel);
		assertTrue(Game.enemies[0] != first);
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
		Emulator.select(FrameState.mainMenuIds, 13);
		Emulator.press(FIRE);
		Emulator.settle();
		Emulator.select(FrameState.settingIds, 70);
		Emulator.press(FIRE);
		assertEquals(!music, Game.musicOn);
		// Set directly so shutdown saves it along with the music setting.
		Game.maxLevel = 1;
		// What the game loop runs when it ends, then a new start of the program.
		Game.shutdown();
		// Both put back in memory, so after initialize only the saved record can give the values
		// asserted.
		Game.musicOn = music;
		Game.maxLevel = 0;
		new Game().initialize();
		Emulator.engine = Game.instance;
		assertEquals(!music, Game.musicOn);
		assertEquals(1, Game.maxLevel);
		// Restores the in-memory setting for the tests that follow.
		Game.musicOn = music;
	}

	@Test
	public void tapsPickMenuRowsAndTheSoftKeyCornersGoBack() throws Exception {
		// With progress kept, the main menu shows New game, Continue, Level select, Settings...
		Game.continueLevel = 0;
		Game.frameState.setMode(1);
		Images.useFont(Game.fonts[10]);
		// Fourth row (index 3), Settings, 2 px below its top; mode 3 is the Settings page.
		Emulator.tap(120, 92 + 3 * (Images.itemHeight() - 6) + 2);
		Emulator.settle();
		assertEquals(3, shown("mode"));
		// Settings rows start at y 112; the second is Music.
		boolean music = Game.musicOn;
		// Settings rows are itemHeight + 8 apart, so this lands 2 px into the second.
		Emulator.tap(120, 112 + Images.itemHeight() + 8 + 2);
		assertEquals(!music, Game.musicOn);
		Game.musicOn = music;
		// The bottom-right corner is the right soft key: back to the main menu, mode 1.
		Emulator.tap(200, 290);
		Emulator.settle();
		assertEquals(1, shown("mode"));
	}

	@Test
	public void levelSelectIgnoresALockedRowAndAsksBeforeStartingAnOpenOne() throws Exception {
		Game.maxLevel = 0;
		Game.continueLevel = 0;
		open(119);
		// A tap finds its row among those the last frame drew.
		Emulator.paint();
		// Rows are 25 px from y 66: level 2 is locked.
		Emulator.tap(120, 66 + 25 + 12);
		assertEquals(Game.MODE_MENU, Game.mode);
		assertEquals(0, Game.frameState.selectedIndex);
		// y 78, the middle of the first row, which is open.
		Emulator.tap(120, 66 + 12);
		yesStartsLevelOne();
	}

	@Test
	public void aboutShowsTheVersionFromTheJad() throws Exception {
		open(202);
		assertEquals(7, shown("mode"));
		String version = SDKMIDlet.getProperty("MIDlet-Version");
		assertNotNull(version);
		assertTrue(shown("bodyText").toString().startsWith("Version " + version));
		// Any other escape stays as written, and a character with no one-byte code becomes '?'.
		assertEquals("v1.0? \\1 \\:", new TextBuffer("v\\0 \\1 \\:").format("1.0\u20ac").toString());
	}

	@Test
	public void theSoundSettingTurnsSoundOnWithAPreviewAndOff() {
		open(13);
		Emulator.select(FrameState.settingIds, 15);
		Emulator.press(FIRE);
		assertTrue(Game.sound.isEnabled());
		// Turning sound on starts a preview delay; 20 ticks later it has run and reads -1.
		assertTrue(FrameState.musicDelayTicks > 0);
		Emulator.tick(20);
		assertEquals(-1, FrameState.musicDelayTicks);
		Emulator.press(FIRE);
		assertFalse(Game.sound.isEnabled());
	}
}
