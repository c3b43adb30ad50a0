package unnamed;

import static org.junit.Assert.assertEquals;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the suite once per test run in MicroEmulator's headless host, with the start command's
 * device and jad but the classes from the test class path, then holds its game loop so that a
 * test drives the engine's ticks, keys and taps on its own thread.
 */
final class Emulator {
	static Game engine;
	/** Game.mode right after the program started. */
	static int startMode;
	static GameScreen screen;

	static synchronized Game start() throws Exception {
		if (engine == null) {
			// The system class loader makes the suite run the test class path's classes.
			Headless.main(new String[] {"--usesystemclassloader", "--device", "host/device.xml",
					"--propertiesjad", "target/game.jad", "com.ea.sdk.SDKMIDlet"});
			// It waits up to 200 x 50 ms, 10 s, for the engine and its frame state.
			for (int i = 0; i < 200 && (Game.instance == null || Game.frameState == null); i++) {
				Thread.sleep(50);
			}
			Thread.sleep(300);
			// The mode is read before the pause so it shows the start as the suite left it.
			startMode = Game.mode;
			// After the pause, frames come only from tick, on the test's thread.
			SDKMIDlet.instance.pause();
			Thread.sleep(700);
			screen = (GameScreen) Display.getDisplay(SDKMIDlet.instance).getCurrent();
			engine = Game.instance;
			// No sound device on a test machine.
			Game.sound.setEnabled(false);
		}
		return engine;
	}

	/** n frames of the game loop: queued input, then the engine's update. */
	static void tick(int n) {
		for (int i = 0; i < n; i++) {
			screen.processEvents();
			// Engine timers run on wall-clock time, not on the tick count.
			engine.update(System.currentTimeMillis());
		}
	}

	/** A key pressed and released, one frame each. */
	static void press(int keyCode) {
		screen.keyPressed(keyCode);
		tick(1);
		screen.keyReleased(keyCode);
		tick(1);
	}

	/** A tap at (x, y): the pointer pressed and released, one frame each. */
	static void tap(int x, int y) {
		screen.pointerPressed(x, y);
		tick(1);
		screen.pointerReleased(x, y);
		tick(1);
	}

	/** A key held for the given frames, then released. */
	static void hold(int keyCode, int ticks) {
		screen.keyPressed(keyCode);
		tick(ticks);
		screen.keyReleased(keyCode);
		tick(1);
	}

	/** Moves a menu's cursor down until the entry with label id is selected. */
	static void select(int[] ids, int id) {
		// Two passes through the entries are enough to wrap around once; the assert fails when id
		// is absent.
		for (int i = 0; i < 2 * ids.length && ids[Game.frameState.selectedIndex] != id; i++) {
			press(-2);
		}
		assertEquals(id, ids[Game.frameState.selectedIndex]);
	}

	/** Puts the player on tile (col, row) of a kind-1 level's map. */
	static void placePlayer(int col, int row) {
		// 32-px tiles with their centre 16 px in, in 8.8 fixed point; + binds before <<. For
		// example, col 2 gives 80 px, 20480.
		Game.player.posX = col * 32 + 16 << 8;
		Game.player.posY = row * 32 + 16 << 8;
	}

	/** Runs frames until the menu's slide has ended. */
	static void settle() {
		// At most 40 frames of slide, then two frames for the screen after it.
		for (int i = 0; i < 40 && Game.frameState.transitioning; i++) {
			tick(1);
		}
		tick(2);
	}

	/** Paints one frame into a 240x300 image and returns its pixels. */
	static int[] paint() {
		ImageHolder image = Images.createImage(240, 300);
		Painter p = image.getGraphics();
		Images.setupScreen(p);
		engine.paint(p);
		int[] rgb = new int[240 * 300];
		// The scan length equals the width, so pixel (x, y) is rgb[y * 240 + x].
		image.getRgb(rgb, 240, 0, 0, 240, 300);
		return rgb;
	}

	/** The main menu with no screen behind it, as after the start. */
	static void mainMenu() throws Exception {
		start();
		Game.mode = Game.MODE_MENU;
		// A depth of 0 leaves no screen to go back to.
		Game.frameState.historyDepth = 0;
		Game.frameState.setMode(1);
	}

	/** Starts level l from the menus' own entry point and lets its opening slide finish. */
	static void startLevel(int l) {
		Game.frameState.startLevel(l);
		settle();
	}

	/** Level l started and its briefing passed: in play. */
	static void play(int l) throws Exception {
		start();
		startLevel(l);
		press(-5);
		tick(1);
	}
}
