package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Main-menu pages as a user meets them: the row under a held pointer, Help's pages, and a second
 * language that changes the texts and is kept over a restart.
 */
public class GameMenuPageTest {
	private static final int FIRE = -5, DOWN = -2, RIGHT = -4;

	@Before
	public void mainMenu() throws Exception {
		Emulator.start();
		// -1 means no saved progress, which hides Continue from the main menu.
		Game.continueLevel = -1;
		Emulator.mainMenu();
		Emulator.settle();
	}

	/** Moves the cursor down until the entry with label id is selected, then takes it. */
	private static void choose(int[] ids, int id) {
		Emulator.select(ids, id);
		Emulator.press(FIRE);
		Emulator.settle();
	}

	private static String label(int id) {
		return Images.loadLabel(id, null).toString();
	}

	@Test
	public void aHeldPointerHighlightsTheRowUnderIt() {
		// No game started: Continue is hidden, so the third row shown is Settings. Rows are drawn
		// in font 10, itemHeight - 6 apart from y 92.
		Images.useFont(Game.fonts[10]);
		// Row pitch is itemHeight - 6; 5/2 of it from y 92 is the middle of the third row, e.g. a
		// pitch of 20 gives y 142.
		Emulator.screen.pointerPressed(120, 92 + (Images.itemHeight() - 6) * 5 / 2);
		Emulator.tick(2);
		assertEquals(13, FrameState.mainMenuIds[Game.frameState.selectedIndex]);
		// So the held pointer does not carry into the steps that follow.
		Game.clearInput();
		// In the language list, the row a tap at y 147 takes: the second, from y 145.
		Emulator.tick(1);
		choose(FrameState.mainMenuIds, 13);
		choose(FrameState.settingIds, 1);
		Images.useFont(Game.fonts[0]);
		Emulator.screen.pointerPressed(120, 147);
		Emulator.tick(2);
		assertEquals(1, Game.frameState.selectedIndex);
		Game.clearInput();
	}

	@Test
	public void helpTurnsToItsSecondPage() {
		choose(FrameState.mainMenuIds, 203);
		Emulator.press(RIGHT);
		assertEquals(1, Game.frameState.selectedIndex);
		Emulator.paint();
		assertEquals("2 / 2", Game.scratchText.toString());
	}

	@Test
	public void aSecondLanguageChangesTheTextsAndIsKeptOverARestart() {
		String english = label(13);
		choose(FrameState.mainMenuIds, 13);
		choose(FrameState.settingIds, 1);
		// Down then fire takes the second language.
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		Emulator.settle();
		assertTrue(!english.equals(label(13)));
		String chosen = label(5);
		// What the game loop runs when it ends, then a new start of the program.
		Game.shutdown();
		// Reset in memory so the 1 read after initialize can only come from the saved settings.
		Images.language = 0;
		new Game().initialize();
		Emulator.engine = Game.instance;
		assertEquals(1, Images.getLanguage());
		assertEquals(chosen, label(5));
		// Puts the first language back and saves it, so later tests start from it.
		Images.selectLanguage(0);
		Game.saveSettings();
	}
}
