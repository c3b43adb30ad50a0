package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * The game: loads the pack, runs the menus through FrameState, loads and runs the levels, and
 * answers the units' questions about the world. Almost everything is static; the one instance is
 * the engine GameScreen drives and the ScriptStream's user handler.
 */
public final class Game {
	// Game modes. 1 hands the screen to FrameState; the world keeps still and gets no keys.
	static final int MODE_MENU = 1;
	static final int MODE_PLAY = 2;
	static final int MODE_LINK = 3;
	static final int MODE_COMPLETE = 4;
	static final int MODE_FAILED = 5;
	static final int MODE_EXIT = 7;
	static final int MODE_CONFIRM = 8;
	static final int MODE_BRIEFING = 9;
	// Labels of Game's own screens
	static final int LABEL_YES = 320;
	static final int LABEL_NO = 321;
	static final int LABEL_COMPLETE = 322;
	static final int LABEL_FAILED = 323;
	static final int LABEL_PRESS = 324;
	static final int LABEL_EXIT = 325;

	public static int mode;
	/** The mode switchMode left, so returnToMode can go back to it. */
	public static byte previousMode = MODE_PLAY;
	/** The mode a confirm screen goes back to on no. */
	private static int confirmFrom = MODE_MENU;
	public static int levelKind = 1;
	public static FrameState frameState;
	public static ScriptStream scripts;
	public static SoundPlayer sound;
	public static Game instance;
	public static Animation[] sheets;
	public static Object[] fonts;
	public static TextBuffer labelText;
	public static TextBuffer scratchText;
	public static short[] labelLines;
	/** The line table of the world's speech labels while a menu page keeps labelLines. */
	private static short[] worldLines;
	public static int languageCount;
	public static int[] layerSheets;
	public static int[][] levels;
	private static int[] sounds;
	private static int[][] contents;
	/** The painter of the frame being drawn, for drawQuestion. */
	private static Painter screen;

	// Progress and settings kept in RMS
	public static int currentLevel;
	public static int maxLevel;
	public static int continueLevel = -1;
	public static boolean musicOn = true;
	public static int flagCount;
	public static boolean[] runFlags;
	public static boolean[] earnedFlags;
	private static boolean[] savedFlags;
	public static int[] flagLabels;
	private static boolean saveRequested;
	private static boolean musicPlaying;

	public static boolean muted;
	public static boolean levelLoaded;
	/**
	 * False while a level loads and its start script has its first pass, which sets the first
	 * objectives; true from then on, so an objective opened in play announces itself.
	 */
	public static boolean levelStarted;
	public static boolean busy;
	public static boolean playerInvulnerable;
	public static boolean hasRadar;
	public static boolean statsChanged;
	public static Object readBuffer;

	// Records
	public static Sprite[] enemyTypes;
	public static Sprite[] itemTypes;
	public static int itemTypeCount;
	public static Sprite[] crateEntries;
	public static int crateEntryCount;

	// The level's objects
	public static Entity2 player;
	public static Creature2[] enemies;
	public static int enemyCount;
	public static int[] activeEnemies;
	public static int activeCount;
	/** Camera pixel x at the last refresh of the active list; activeCameraY holds its y. */
	public static int activeCameraX;
	public static int activeCameraY;
	public static Monster[] allies;
	public static int allyCount;
	public static Creature[] emplacements;
	public static int emplacementCount;
	public static Creature[] bombs;
	public static int bombCount;
	public static Sprite[] decorations;
	public static int decorationCount;
	public static Creature2 aimTarget;
	/** Every other object: mounted guns, crates, triggers, zones and the short-lived effects. */
	static Sprite[] sprites;
	static int spriteCount;
	public static Phase[] objectives;
	public static int objectiveCount;
	public static int selectedObjective = -1;
	/**
	 * 16 means no arrow: directionOf16 yields only 0..15.
	 */
	public static int objectiveDirection = 16;
	public static int limitLeft;
	public static int limitRight = -1;
	public static int limitTop;
	public static int limitBottom;
	private static final Hashtable fills = new Hashtable();
	private static int boundX;
	private static int boundY;
	private static int boundW;
	private static int boundH;

	// HUD
	public static int countdownSeconds = -1;
	public static long countdownStart;
	public static boolean countdownEnabled = true;
	public static int countdownMessage = -1;
	/**
	 * The weapon panel's flash after a gain: [5] the ticks it has left (each gain adds 28), [4]
	 * what flashes: bit 0 (a second entry, or the gun the player mans) and bit 6 (any gain) the
	 * panel, the bit of an item kind the new entry of that kind.
	 */
	public static short[] panelFlash = new short[6];
	/** The bit of panelFlash[4] that flashes a new panel entry of each item kind (4 and 5 are none). */
	public static int[] itemFlashBits = {2, 4, 8, 16, 0, 0, 32};
	private static int messageTitle = -1;
	private static int messageId = -1;
	private static int messageTicks;
	/** The messages that wait for the one on screen, each {title, text, seconds}, in order. */
	private static final Vector nextMessages = new Vector();
	/**
	 * Flag f below 20 is earned once kill stat f % 4 of the level (takedowns, head shots in a row,
	 * pistol kills, mounted gun kills) reaches flagTiers[f]; flag 20 + l, once level l is complete.
	 */
	private static final int[] flagTiers = {1, 3, 5, 1, 2, 4, 1, 2, 3, 5, 2, 3, 4, 6, 3, 4, 5, 7, 4, 5};
	public static int takedowns;
	public static int headShotStreak;
	public static int pistolKills;
	public static int gunKills;

	// Pointer and virtual keys
	public static int lastPointerX;
	public static int lastPointerY;
	/**
	 * 120, 150 is the centre of the 240x300 screen, the point pointerMoved measures the pad from.
	 */
	public static int tapX = 120;
	public static int tapY = 150;
	public static int pendingTapX = -1;
	public static int pendingTapY = -1;
	public static boolean pointerHeld;
	private static boolean tapPending;
	public static boolean padHeld;
	/**
	 * pointerMoved sets 1..8 (directionOf + 1); 9 is outside that range.
	 */
	public static int padFacing = 9;
	public static boolean tapAction;
	public static boolean tapMount;
	public static boolean tapReload;

	public Game() {
	}

	/**
	 * Loads the pack's contents (object 0): sheets, fonts, labels, records, frame tables, the level
	 * table and the menus, then the saved settings, and opens the main menu.
	 */
	public void initialize() {
		// Set first: loadLevel makes this instance the scripts' user handler.
		instance = this;
		MathUtil.setSeed(System.currentTimeMillis());
		sound = SoundPlayer.getInstance();
		sound.setLoader(new BytesProvider());
		try {
			// Rows: 0 sheet ids, 1 each sheet's second Animation argument, 2 one label table per
			// language, 3 records, frame tables and levels, 4 to 9 menu ids, layer sheets, flag
			// labels and sound ids.
			contents = readMatrix(0);
			sheets = new Animation[18];
			for (int i = 0; i < sheets.length; i++) {
				loadSheet(i);
			}
			Images.labelTables = new byte[languageCount = contents[2].length][];
			for (int i = 0; i < languageCount; i++) {
				Images.labelTables[i] = PackStream.readBytes(contents[2][i]);
			}
			enemyTypes = readRecords(contents[3][0], 3);
			itemTypes = readRecords(contents[3][1], 9);
			itemTypeCount = itemTypes.length;
			crateEntries = readRecords(contents[3][2], 10);
			crateEntryCount = crateEntries.length;
			// Rows 0 to 44 in this fixed order; each goes to the field it is assigned to.
			int[][] t = readMatrix(contents[3][3]);
			Entity2.walkFrames = t[0]; Entity2.chargeFrames = t[1]; Entity2.attackFrames = t[2]; Entity2.idleFrames = t[3];
			Entity2.moveFrames = t[4]; Entity2.walkFrames2 = t[5]; Entity2.coverFrames = t[6]; Entity2.coverIdleFrames = t[7];
			Entity2.coverMoveFrames = t[8]; Entity2.standFrames = t[9]; Entity2.runFrames = t[10]; Entity2.guardFrames = t[11];
			Entity2.guardCoverFrames = t[12]; Entity2.castFrames = t[13]; Entity2.castCoverFrames = t[14]; Entity2.deathFrames = t[15];
			Entity2.deathCoverFrames = t[16]; Entity2.castFramesAlt = t[17]; Entity2.deathFramesAlt = t[18]; Entity2.deathCoverFramesAlt = t[19];
			Entity2.guardFramesAlt = t[20]; Entity2.guardCoverFramesAlt = t[21]; Entity2.castFramesB = t[22]; Entity2.deathFramesB = t[23];
			Entity2.deathCoverFramesB = t[24]; Entity2.stepFrames = t[25]; Entity2.stepCoverFrames = t[26]; Entity2.stepAltFrames = t[27];
			Entity2.chargeAltFrames = t[28]; Entity2.chargeCoverAltFrames = t[29]; Entity2.ragFrames = t[30]; Entity2.ragCoverFrames = t[31];
			Entity2.drownFrames = t[32]; Entity2.effectFrames = t[33]; Entity2.extraFrames = t[34]; Entity2.attackFrames2 = t[35];
			Entity2.chaseFrames = t[36]; Entity2.bowFrames = t[37]; Entity2.markerFrames = t[38];
			Creature2.recoilFrames = t[39]; Creature2.powerShotDeathFrames = t[40]; Creature2.explodeFrames = t[41]; Creature2.windUpFrames = t[42];
			Hunter.seatDx = t[43]; Hunter.seatDy = t[44];
			levels = readMatrix(contents[3][4]);
		} catch (IOException e) {
			e.printStackTrace();
		}
		FrameState.mainMenuIds = contents[4];
		FrameState.pauseMenuIds = contents[5];
		FrameState.settingIds = contents[6];
		layerSheets = contents[7];
		flagLabels = contents[8];
		sounds = contents[9];
		// All three flag arrays share this length.
		flagCount = flagLabels.length;
		runFlags = new boolean[flagCount];
		earnedFlags = new boolean[flagCount];
		savedFlags = new boolean[flagCount];
		// Fonts: 0 body, 3 highlight, 4 title, 6 countdown, 7 messages, 8 unit labels, 9 selected
		// and 10 plain menu rows.
		Font plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		Font large = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		fonts = new Object[] {plain, plain, plain, bold, large, plain, large, bold, plain, large, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE)};
		labelText = new TextBuffer();
		scratchText = new TextBuffer(32);
		frameState = new FrameState();
		loadSettings();
		mode = MODE_MENU;
		// FrameState mode 1 is the main menu, 2 the pause menu.
		frameState.setMode(1);
	}

	private static int[][] readMatrix(int id) throws IOException {
		PackStream s = new PackStream(id);
		int[][] m = ArrayReader.readIntMatrix(s, null);
		s.close();
		return m;
	}

	/** A record table: a count byte, then that many records of the given Sprite type. */
	private static Sprite[] readRecords(int id, int type) throws IOException {
		PackStream s = new PackStream(id);
		Sprite[] records = new Sprite[s.read()];
		for (int i = 0; i < records.length; i++) {
			(records[i] = new Sprite(type)).readFrom(s);
		}
		s.close();
		return records;
	}

	/** (Re)loads sheet i of the contents into sheets[i]; a slot without a sheet stays null. */
	static void loadSheet(int i) throws IOException {
		// A negative id leaves the slot without a sheet.
		if (contents[0][i] < 0) {
			return;
		}
		PackStream s = new PackStream(contents[0][i]);
		Animation a = new Animation(1, contents[1][i]);
		a.readHeader(s);
		a.readPalettes(s);
		s.close();
		sheets[i] = a;
	}

	private static void loadSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("settings", true);
			if (rs.getNumRecords() > 0) {
				byte[] b = rs.getRecord(1);
				Images.selectLanguage(b[0]);
				musicOn = b[1] != 0;
				sound.setEnabled(b[2] != 0);
				// Record bytes are signed, so maxLevel and continueLevel survive only in
				// -128..127; continueLevel -1 is stored as 0xFF and reads back as -1.
				maxLevel = b[3];
				continueLevel = b[4];
				// A record written with fewer flags leaves the remaining ones false, and extra
				// bytes are ignored, so the flag table can change size between saves.
				for (int f = 0; f < flagCount && f + 5 < b.length; f++) {
					earnedFlags[f] = b[f + 5] != 0;
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Writes language, music, sound, progress and the earned flags as one record. */
	public static void saveSettings() {
		// Layout: [0] language, [1] music, [2] sound, [3] maxLevel, [4] continueLevel, then one
		// byte per flag, so 24 flags make 29 bytes.
		byte[] b = new byte[5 + flagCount];
		b[0] = (byte) Images.getLanguage();
		b[1] = (byte) (musicOn ? 1 : 0);
		b[2] = (byte) (sound.isEnabled() ? 1 : 0);
		b[3] = (byte) maxLevel;
		b[4] = (byte) continueLevel;
		for (int f = 0; f < flagCount; f++) {
			b[f + 5] = (byte) (earnedFlags[f] ? 1 : 0);
		}
		try {
			RecordStore rs = RecordStore.openRecordStore("settings", true);
			// The first save adds the store's first record, id 1, which loadSettings reads; later
			// saves overwrite that record.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(b, 0, b.length);
			} else {
				rs.setRecord(1, b, 0, b.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Saves at the end of the current tick, after the caller has set everything. */
	public static void requestSave() {
		saveRequested = true;
	}

	/** Flags earned in this run count as earned for good and are saved. */
	public static void saveFlags() {
		for (int f = 0; f < flagCount; f++) {
			// Once earned a flag stays earned; clearing runFlags does not undo it.
			earnedFlags[f] |= runFlags[f];
		}
		requestSave();
	}

	/** Keeps the run's flags as they were when the level started, for a restart. */
	public static void backupFlags() {
		// endLevel(2) copies this back into runFlags; flags already merged into earnedFlags by
		// earnFlag stay earned.
		System.arraycopy(runFlags, 0, savedFlags, 0, flagCount);
	}

	private static void earnFlag(int f) {
		if (f < flagCount && !runFlags[f]) {
			runFlags[f] = true;
			saveFlags();
		}
	}

	/** Plays sound number n of the pack once. */
	public static void playSound(int n) {
		playSound(n, 1);
	}

	/** Plays sound number n of the pack in a loop until sound.stop(); loops are music, off with it. */
	public static void playMusic(int n) {
		if (musicOn) {
			playSound(n, -1);
		}
	}

	private static void playSound(int n, int loops) {
		// Numbers past the table or mapped to a negative id play nothing.
		if (n < sounds.length && sounds[n] >= 0) {
			sound.setLoopCount(loops);
			sound.play(sounds[n]);
		}
	}

	/** The menus' music (sound 14) follows the music setting. */
	private static void updateMusic() {
		if (musicOn != musicPlaying) {
			musicPlaying = musicOn;
			if (musicOn) {
				playMusic(14);
			} else {
				sound.stop();
			}
		}
	}

	/** The platform hid the game: a level in play opens the pause menu. */
	public static void onPause() {
		if (mode == MODE_PLAY || mode == MODE_BRIEFING) {
			openPauseMenu();
		}
	}

	/** The platform shows the game again; input state from before the pause is dropped. */
	public static void onResume() {
		// Forces updateMusic to start the menu music again on the next menu tick.
		musicPlaying = false;
		clearInput();
		Settings.viewReset = true;
	}

	/** After the game loop: save and let go of the pack and the sound. */
	public static void shutdown() {
		saveSettings();
		if (sound != null) {
			sound.stop();
		}
		releasePack();
	}

	/** True when the suite names a web page for the menu's link entry (mode 3). */
	public boolean hasInfoUrl() {
		return SDKMIDlet.getProperty("MIDlet-Info-URL") != null;
	}

	/** Leaves the current mode for n; the mode left is kept in previousMode. */
	public static void switchMode(int n) {
		// Confirm and exit note their origin in confirmFrom and leave previousMode alone, so a
		// pause menu opened from play can still return there after a no.
		if (n == MODE_CONFIRM || n == MODE_EXIT) {
			confirmFrom = mode;
		} else if (n != mode) {
			// Switching to the current mode keeps the older previousMode.
			previousMode = (byte) mode;
		}
		mode = n;
		clearInput();
		switch (n) {
		case MODE_LINK:
			try {
				SDKMIDlet.instance.platformRequest(SDKMIDlet.getProperty("MIDlet-Info-URL"));
			} catch (Exception e) {
			}
			// The link mode never stays set: the request goes out, any failure is dropped, and the
			// menu carries on.
			mode = MODE_MENU;
			break;
		default:
			break;
		}
	}

	/** Goes back to the mode switchMode left (the play that the pause menu interrupted). */
	public static void returnToMode(byte m) {
		mode = m;
		clearInput();
		Settings.viewReset = true;
	}

	/** Leaving the pause menu: the world is drawn anew and play goes on. */
	public static void leavePauseMenu() {
		// Without a loaded level the mode stays at the menu.
		if (mode == MODE_MENU && levelLoaded) {
			mode = previousMode;
		}
		Settings.viewReset = true;
	}

	private static void openPauseMenu() {
		switchMode(MODE_MENU);
		// The pause menu opens with an empty history.
		frameState.historyDepth = 0;
		frameState.setMode(2);
	}

	/**
	 * Starts level currentLevel and enters mode m (play, or the briefing first). The two flags
	 * are not used.
	 */
	public static void beginLevel(byte m, boolean keep, boolean quiet) {
		loadLevel(currentLevel);
		mode = m;
		frameState.startLevelTransition();
		sound.stop();
		musicPlaying = false;
	}

	/** Ends the level: 1 complete, 2 failed. */
	public static void endLevel(int result) {
		// Only a level in play ends, so a script opcode and the objective check ending it in the
		// same tick act once.
		if (mode != MODE_PLAY) {
			return;
		}
		sound.stop();
		if (result == 1) {
			// Progress moves on only when the next row exists and its column 7 is nonzero;
			// otherwise continueLevel stays and the complete screen leads to the main menu.
			if (currentLevel + 1 < levels.length && levels[currentLevel + 1][7] != 0) {
				maxLevel = Math.max(maxLevel, currentLevel + 1);
				continueLevel = currentLevel + 1;
			}
			// Flag 20 + level; earnFlag ignores numbers past flagCount and flags already earned in
			// this run.
			earnFlag(20 + currentLevel);
			saveFlags();
			mode = MODE_COMPLETE;
		} else {
			// A failure drops the flags earned during the attempt from the run.
			System.arraycopy(savedFlags, 0, runFlags, 0, flagCount);
			mode = MODE_FAILED;
		}
		clearInput();
	}

	/** Back to the main menu from a level. */
	private static void toMainMenu() {
		mode = MODE_MENU;
		frameState.historyDepth = 0;
		frameState.setMode(1);
	}

	/** The yes/no answer of a confirm screen (commands 137, 314, 315) and of the exit question. */
	private static void answer(boolean yes) {
		int command = frameState.commandId;
		if (!yes) {
			mode = confirmFrom;
			return;
		}
		if (mode == MODE_EXIT) {
			saveSettings();
			SDKMIDlet.stop();
			return;
		}
		mode = MODE_MENU;
		// Command 315 keeps the run's flags; the other confirms clear them before the chosen level
		// starts.
		if (command != 315) {
			for (int f = 0; f < flagCount; f++) {
				runFlags[f] = false;
			}
			saveFlags();
		}
		frameState.startLevel(frameState.confirmLevel);
	}

	public void keyPressed(int key) {
		switch (mode) {
		case MODE_MENU:
			frameState.handleKey(key);
			break;
		case MODE_CONFIRM:
		case MODE_EXIT:
			// Keys 32, 0x1000 and 16 answer yes, 64 and 0x80000 answer no; the left and right
			// soft-key boxes send 32 and 64.
			if (key == 32 || key == 0x1000 || key == 16) {
				answer(true);
			} else if (key == 64 || key == 0x80000) {
				answer(false);
			}
			break;
		case MODE_PLAY:
			if (key == 64 || key == 0x80000) {
				openPauseMenu();
			}
			break;
		case MODE_BRIEFING:
			if (key == 32 || key == 0x1000 || key == 16) {
				GameScreen.setInputLock(1);
				mode = MODE_PLAY;
			} else if (key == 64 || key == 0x80000) {
				openPauseMenu();
			}
			break;
		case MODE_COMPLETE:
			if (key == 32 || key == 0x1000 || key == 16) {
				// continueLevel passes currentLevel only when endLevel(1) moved it on; after the
				// last playable level this goes to the main menu.
				if (continueLevel > currentLevel) {
					frameState.startLevel(continueLevel);
				} else {
					toMainMenu();
				}
			}
			break;
		case MODE_FAILED:
			if (key == 32 || key == 0x1000 || key == 16) {
				frameState.startLevel(currentLevel);
			} else if (key == 64 || key == 0x80000) {
				toMainMenu();
			}
			break;
		default:
			break;
		}
	}

	public void pointerPressed(int x, int y) {
		lastPointerX = x;
		lastPointerY = y;
		pointerHeld = true;
		// In play, a held pointer above the panel is a direction pad around the player.
		padHeld = mode == MODE_PLAY && y < 272;
		pointerMoved(x, y);
	}

	/** The pointer was released: a tap. */
	public void pointerReleased(int x, int y, long time) {
		lastPointerX = x;
		lastPointerY = y;
		pointerHeld = false;
		padHeld = false;
		if (mode == MODE_MENU) {
			frameState.handlePointer(x, y, time);
			return;
		}
		// Panel slots are 28 px wide from x 0, so x 60 selects slot 2.
		if (mode == MODE_PLAY && y >= 272 && x < 28 * player.slotCount) {
			// The weapon panel: the current weapon reloads, another one is taken up.
			if (x / 28 == player.currentSlot) {
				tapReload = true;
			} else {
				player.selectSlot(x / 28);
			}
			return;
		}
		// The soft-key boxes act as the soft keys on every other screen.
		if (y >= 275 && x < 50) {
			keyPressed(32);
		} else if (y >= 275 && x >= 170) {
			keyPressed(64);
		} else if (mode == MODE_PLAY) {
			tapX = x;
			tapY = y;
			pendingTapX = x;
			pendingTapY = y;
			tapPending = true;
		}
	}

	/** The pointer moved while held. */
	public static void pointerMoved(int x, int y) {
		lastPointerX = x;
		lastPointerY = y;
		if (padHeld) {
			// Measured from the screen centre (120, 150); the + 1 makes 1..8 here.
			padFacing = directionOf(x - 120, y - 150) + 1;
		}
	}

	/** The pointer's y while it is held, else -1. */
	public static int getPointerY() {
		return pointerHeld ? lastPointerY : -1;
	}

	public static void clearInput() {
		tapPending = false;
		pointerHeld = false;
		pendingTapX = -1;
		pendingTapY = -1;
		tapAction = false;
		tapMount = false;
		tapReload = false;
		padHeld = false;
	}

	/** True once per pending tap. */
	public static boolean consumeTap() {
		boolean pressed = tapPending;
		tapPending = false;
		return pressed;
	}

	/**
	 * Game's opcodes for the level scripts: 0 objective state (two operands), 1 message (a word),
	 * 2 level complete, 3 level failed, 4 arm the spawn triggers of a subtype (one operand).
	 */
	public void runOpcode(byte op, ScriptStream s) {
		switch (op) {
		case 0:
			int objective = s.nextOperand();
			setObjectiveState(objective, s.nextOperand());
			break;
		case 1:
			showMessage(-1, s.nextWord(), 10);
			break;
		case 2:
			endLevel(1);
			break;
		case 3:
			endLevel(2);
			break;
		case 4:
			// Arms the spawn triggers of that subtype; their enemies head for the player.
			int sub = s.nextOperand();
			for (int i = 0; i < spriteCount; i++) {
				if (sprites[i].type == Creature.TYPE_SPAWN_TRIGGER && sprites[i].subType == sub) {
					((Creature) sprites[i]).armToward(player.posX >> 8, player.posY >> 8);
				}
			}
			break;
		default:
			break;
		}
	}

	public int getOption(byte n) {
		switch (n) {
		case 0:
			// 0 enemies alive, 1 player health (0 with no level), any other the current level.
			return enemiesAlive();
		case 1:
			return player == null ? 0 : player.health;
		default:
			return currentLevel;
		}
	}

	private static int enemiesAlive() {
		int alive = 0;
		for (int i = 0; i < enemyCount; i++) {
			// State 1 counts as dead.
			if (enemies[i].state != 1) {
				alive++;
			}
		}
		return alive;
	}

	/** No option is written: scripts only read them. */
	public static void setOption(byte n, int v) {
	}

	public static void setObjectiveState(int id, int state) {
		if (id >= 0 && id < objectiveCount) {
			objectives[id].setPhase(state);
		}
	}

	public static void selectObjective(int id) {
		selectedObjective = id;
	}

	/** Re-checks the objectives after an event: 1 an enemy died, 3 a bomb, 4 an objective, 6 a hit. */
	public static void checkObjectives(int event) {
		if (event == 3) {
			// The countdown shows while a bomb is primed (state 1).
			boolean primed = false;
			for (int i = 0; i < bombCount; i++) {
				primed |= bombs[i].state == 1;
			}
			if (!primed) {
				countdownSeconds = -1;
			}
		}
		if (event == 1 && enemiesAlive() == 0) {
			for (int i = 0; i < objectiveCount; i++) {
				// Kind 1 objectives that are active (1) become done (2) once no enemy is alive.
				if (objectives[i].kind == 1 && objectives[i].state == 1) {
					objectives[i].setPhase(2);
				}
			}
		}
	}

	/** Shows message msg under title (-1 none) for a few seconds, after the one on screen. */
	public static void showMessage(int title, int msg, int seconds) {
		// While a message shows, new ones queue in arrival order; updateLevel shows the next when
		// the count reaches zero.
		if (messageTicks > 0 && messageId != -1) {
			nextMessages.addElement(new int[] {title, msg, seconds});
			return;
		}
		messageTitle = title;
		messageId = msg;
		// Counted as 15 ticks a second: 10 seconds stay for 150 ticks.
		messageTicks = seconds * 15;
	}

	/** Writes 0..255 seconds as m:ss. */
	public static void appendTime(int seconds, TextBuffer buf) {
		buf.clear();
		buf.append(seconds / 60).append(":");
		// 75 seconds give 1:15, 5 give 0:05.
		if (seconds % 60 < 10) {
			buf.append("0");
		}
		buf.append(seconds % 60);
	}

	/** Sets bits in the state of background object id (bit 6: destroyed, no longer drawn). */
	public static void addDecorationState(int id, int bits) {
		if (id >= 0 && id < decorationCount) {
			decorations[id].state |= bits;
		}
	}

	public static Sprite getItemType(int id) {
		return itemTypes[id];
	}

	/** Lets go of the level when the main menu opens. */
	public static void unloadLevel() {
		levelLoaded = false;
		player = null;
		enemies = null;
		enemyCount = 0;
		activeCount = 0;
		sprites = null;
		spriteCount = 0;
		objectiveCount = 0;
		Settings.surface = null;
	}

	public static void releasePack() {
		try {
			PackStream.closeCached();
		} catch (Exception e) {
		}
		System.gc();
	}

	/** Loads level l: its maps, objects, objectives, scripts and lights (layout columns 0..2). */
	static void loadLevel(int l) {
		unloadLevel();
		try {
			PackStream s = new PackStream(levels[l][2]);
			levelKind = s.read();
			// Kinds 2 and 3 draw the world at half scale: the sheets' half-size art, and in kind 2
			// canvas 12, the tiles its map is drawn from, in grey. The main menu loads it again.
			for (int i = 0; levelKind != 1 && i < sheets.length; i++) {
				if (sheets[i] != null) {
					sheets[i].tintColor = 0x1E3B0B;
					sheets[i].buildImages(true, levelKind == 2 && i == 12);
				}
			}
			limitLeft = s.readShort();
			limitRight = s.readShort();
			limitTop = s.readShort();
			limitBottom = s.readShort();
			Settings.initTileSettings();
			Settings.loadTileSet(levels[l][0]);
			Settings.loadCellMap(levels[l][1]);
			Settings.createSurfaces();
			AStarSearch.setMapSize(Settings.gridCols, Settings.gridRows);
			// Read as unsigned, 0..65535; every list is sized for all records, since any one kind
			// may fill it.
			int count = s.readShort() & 0xFFFF;
			enemies = new Creature2[count];
			activeEnemies = new int[count];
			allies = new Monster[count];
			emplacements = new Creature[count];
			bombs = new Creature[count];
			decorations = new Sprite[count];
			// 16 spare slots for effects added in play; addObject grows by 16 more when full.
			sprites = new Sprite[count + 16];
			enemyCount = allyCount = emplacementCount = bombCount = decorationCount = 0;
			for (int i = 0; i < count; i++) {
				int type = s.read();
				Sprite o;
				switch (type) {
				case 2:
					player = new Entity2();
					player.battle = new Chaser(player);
					// Pixel shorts become fixed point with 8 fraction bits: 100 px is 25600.
					player.posX = s.readShort() << 8;
					player.posY = s.readShort() << 8;
					player.load(s);
					// The player and enemies stay out of sprites; they have their own update and
					// draw passes.
					continue;
				case 4:
					Creature2 e = enemies[enemyCount++] = new Creature2();
					e.readFrom(s);
					// Patrollers (flag 2) start on their route.
					if ((e.flags & 2) != 0) {
						e.setState(7);
					}
					continue;
				case 14:
					o = new Hunter();
					break;
				case 16:
					Monster m = allies[allyCount++] = new Monster();
					m.battle = new Chaser(m);
					o = m;
					break;
				case 6:
				case 24:
					o = new Sprite(type);
					break;
				default:
					o = new Creature(type);
					break;
				}
				o.readFrom(s);
				if (type == Creature.TYPE_EMPLACEMENT) {
					emplacements[emplacementCount++] = (Creature) o;
				} else if (type == Creature.TYPE_BUILDING) {
					decorations[decorationCount++] = o;
					// Buildings live only in decorations and are drawn by drawDecorations, not
					// with the sprites.
					continue;
				} else if (type == Creature.TYPE_BOMB) {
					bombs[bombCount++] = (Creature) o;
				}
				if (type != 4 && type != 16) {
					sprites[spriteCount++] = o;
				}
			}
			objectives = new Phase[objectiveCount = s.read()];
			for (int i = 0; i < objectiveCount; i++) {
				Phase p = objectives[i] = new Phase();
				p.kind = (byte) s.read();
				p.state = (byte) s.read();
				p.nameId = s.readShort();
				p.messageNew = s.readShort();
				p.messageDone = s.readShort();
				p.messageFailed = s.readShort();
				p.nextObjective = s.readShort();
				p.arrowOnStart = s.readShort();
				p.scriptOnDone = s.readShort();
				p.scriptOnFailed = s.readShort();
				// A negative x means the objective has no place for the arrow.
				p.arrowPoint = new short[] {s.readShort(), s.readShort()};
			}
			// The level's scripts: a new ScriptStream starts with an empty script table.
			scripts = new ScriptStream();
			scripts.userHandler = instance;
			scripts.globals = new int[32];
			for (int n = s.read(); n > 0; n--) {
				scripts.addScript(s.readShort());
			}
			int start = s.readShort();
			int lights = s.read();
			if (lights > 0) {
				Settings.readColorHeader(s);
				while (lights-- > 0) {
					Settings.readColorEntry(s);
				}
				Settings.buildShadeTables();
			}
			s.close();
			// -1 means no start script; it is spawned after the stream is closed.
			if (start != -1) {
				scripts.spawnInstance(start, -1);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		selectedObjective = -1;
		levelStarted = false;
		Camera.setShaking(false);
		// Every level needs a type-2 record: player is used from here on without a check.
		player.updateSprites();
		for (int i = 0; i < allyCount; i++) {
			allies[i].updateSprites();
		}
		panelFlash[4] = panelFlash[5] = 0;
		messageId = -1;
		nextMessages.removeAllElements();
		takedowns = headShotStreak = pistolKills = gunKills = 0;
		// The camera is placed before refreshActiveEnemies records its position.
		Camera.setPosition(player.posX, player.posY);
		Camera.update();
		refreshActiveEnemies();
		Settings.viewReset = true;
		levelLoaded = true;
	}

	/** Rebuilds the list of active enemies and notes where the camera was. */
	public static void refreshActiveEnemies() {
		activeCameraX = Camera.viewX;
		activeCameraY = Camera.viewY;
		// addEnemy may have outgrown the active list, so it is resized to match.
		if (activeEnemies.length < enemyCount) {
			activeEnemies = new int[enemies.length];
		}
		// Every enemy: each user checks its own distance, and allies far from the view need them.
		for (activeCount = 0; activeCount < enemyCount; activeCount++) {
			activeEnemies[activeCount] = activeCount;
		}
	}

	public static void addEnemy(Creature2 e) {
		if (enemyCount == enemies.length) {
			Creature2[] grown = new Creature2[enemyCount + 8];
			System.arraycopy(enemies, 0, grown, 0, enemyCount);
			enemies = grown;
		}
		enemies[enemyCount++] = e;
	}

	private static void addObject(Sprite o) {
		if (spriteCount == sprites.length) {
			Sprite[] grown = new Sprite[spriteCount + 16];
			System.arraycopy(sprites, 0, grown, 0, spriteCount);
			sprites = grown;
		}
		sprites[spriteCount++] = o;
	}

	/** A one-shot animation (fixed point position): group frame of sheets[canvas]. */
	public static void addOneShot(int x, int y, int canvas, int frame) {
		Creature c = new Creature(Creature.TYPE_ONE_SHOT);
		c.posX = x;
		c.posY = y;
		c.sprite.animId = canvas;
		c.sprite.setFrame(frame);
		addObject(c);
	}

	/** A thrown grenade from (x, y) to (tx, ty), fixed point; owner 0 player, 1 enemy. */
	public static Creature addGrenade(int x, int y, int tx, int ty, int height, int facing, int owner) {
		Creature c = new Creature(Creature.TYPE_GRENADE);
		c.posX = x;
		c.posY = y;
		// One step per 3000 fixed point units, at least 1: 30000 apart gives 10 steps and
		// counters[6] 703.
		int steps = Math.max(1, MathUtil.approxDistance(tx - x, ty - y) / 3000);
		c.counters[0] = x;
		c.counters[1] = y;
		c.counters[2] = tx - x;
		c.counters[3] = ty - (y - height);
		c.counters[4] = c.counters[7] = height;
		c.counters[5] = c.counters[8] = 3515;
		c.counters[6] = 7030 / steps;
		c.data[2] = (byte) steps;
		c.data[1] = 0;
		c.data[3] = 0;
		c.data[4] = (byte) owner;
		addObject(c);
		return c;
	}

	/** Culling rectangle for the next drawDecorations(). */
	public static void setBounds(int x, int y, int w, int h) {
		boundX = x;
		boundY = y;
		boundW = w;
		boundH = h;
	}

	/** Draws the background objects inside the bounds into the background buffer. */
	public static void drawDecorations() {
		for (int i = 0; i < decorationCount; i++) {
			Sprite d = decorations[i];
			// A 64 px margin on each side keeps objects drawn that straddle the edge; bit 64 marks
			// them destroyed.
			if ((d.state & 64) == 0 && MathUtil.pointInRect(d.posX >> 8, d.posY >> 8, boundX - 64, boundY - 64, boundW + 128, boundH + 128)) {
				d.draw(Settings.graphics);
			}
		}
	}

	/** Fills a translucent ARGB rectangle; w or h below 1 draws nothing. */
	public static void fillTranslucent(Painter g, int argb, int x, int y, int w, int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		// Opaque colours fill directly; only translucent ones go through a cached strip.
		if (argb >>> 24 == 0xFF) {
			g.setColor(argb);
			g.fillRect(x, y, w, h);
			return;
		}
		// Through an image, so the alpha is blended with what is already drawn: a 240x16 strip of
		// the colour, kept for each colour and drawn row by row.
		Integer key = new Integer(argb);
		ImageHolder strip = (ImageHolder) fills.get(key);
		if (strip == null) {
			int[] pixels = new int[240 * 16];
			MathUtil.fillPattern(pixels, argb);
			fills.put(key, strip = Images.createRgbImage(pixels, 240, 16, 256));
		}
		// Each pass covers 16 rows, the last cut to what is left: h 40 draws 16, 16 and 8. Only
		// the first 240 px of w are covered.
		for (int row = 0; row < h; row += 16) {
			g.drawRegion(strip, 0, 0, Math.min(w, 240), Math.min(16, h - row), 0, x, y + row, 20);
		}
	}

	public void update(long time) {
		switch (mode) {
		case MODE_MENU:
			frameState.tick();
			// The menu music plays only with no level loaded, so the pause menu stays silent.
			if (!levelLoaded) {
				updateMusic();
			}
			break;
		default:
			// The bars that open a level slide while it runs.
			if (frameState.transitioning) {
				frameState.tick();
			}
			if (mode == MODE_PLAY) {
				updateLevel();
			}
			break;
		}
		// Saved after the tick, so every change requested during it goes into one write.
		if (saveRequested) {
			saveRequested = false;
			saveSettings();
		}
	}

	private static void updateLevel() {
		// Crates and bombs see a tap before the player uses it. The player updates the emplacement it
		// stands beside.
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i].type != Creature.TYPE_EMPLACEMENT) {
				sprites[i].update();
			}
		}
		// The player comes after the sprites, so crates and bombs have seen a tap before the
		// player takes it.
		player.update();
		// The enemy the player's aim homes on or holds; kind 3 marks it.
		aimTarget = player.battle.mode != 0 ? player.battle.target : null;
		for (int i = 0; i < enemyCount; i++) {
			enemies[i].update();
		}
		for (int i = 0; i < allyCount; i++) {
			allies[i].update();
		}
		for (int i = 0; i < decorationCount; i++) {
			decorations[i].update();
		}
		// Finished objects leave the list.
		int kept = 0;
		for (int i = 0; i < spriteCount; i++) {
			if (!sprites[i].finished) {
				sprites[kept++] = sprites[i];
			}
		}
		while (spriteCount > kept) {
			sprites[--spriteCount] = null;
		}
		scripts.execute();
		// Set after the first execute, so objectives opened by the start script's first pass stay
		// quiet.
		levelStarted = true;
		Camera.moveTo(player.posX, player.posY);
		Camera.update();
		// When the count runs out, showMessage finds no message on screen and shows the queued one
		// instead of queuing it again.
		if (messageTicks > 0 && --messageTicks == 0 && !nextMessages.isEmpty()) {
			int[] next = (int[]) nextMessages.elementAt(0);
			nextMessages.removeElementAt(0);
			showMessage(next[0], next[1], next[2]);
		}
		if (panelFlash[5] > 0 && --panelFlash[5] == 0) {
			panelFlash[4] = 0;
		}
		if (statsChanged) {
			statsChanged = false;
			int[] stats = {takedowns, headShotStreak, pistolKills, gunKills};
			// Stat f & 3 against its tier: flag 9 is head shots in a row at 5.
			for (int f = 0; f < flagTiers.length; f++) {
				if (stats[f & 3] >= flagTiers[f]) {
					earnFlag(f);
				}
			}
		}
		// The arrow points at the chosen objective; once that one is no longer active, at the
		// first active one that has a place.
		if (selectedObjective < 0 || selectedObjective >= objectiveCount || objectives[selectedObjective].state != 1) {
			selectedObjective = -1;
			// Scanned backwards so the lowest matching index wins.
			for (int i = objectiveCount - 1; i >= 0; i--) {
				if (objectives[i].state == 1 && objectives[i].arrowPoint[0] >= 0) {
					selectedObjective = i;
				}
			}
		}
		objectiveDirection = 16;
		if (selectedObjective >= 0 && objectives[selectedObjective].arrowPoint[0] >= 0) {
			int dx = objectives[selectedObjective].arrowPoint[0] - (player.posX >> 8);
			int dy = objectives[selectedObjective].arrowPoint[1] - (player.posY >> 8);
			// Within 40 px of the place no arrow is shown.
			if (MathUtil.approxDistance(dx, dy) > 40) {
				objectiveDirection = directionOf16(dx, dy);
			}
		}
		// The level is complete once every shown objective is, and failed once any has failed.
		boolean done = objectiveCount > 0;
		for (int i = 0; i < objectiveCount; i++) {
			if (objectives[i].state == 3) {
				endLevel(2);
				return;
			}
			if (objectives[i].state != 0 && objectives[i].state != 2) {
				done = false;
			}
		}
		if (done) {
			endLevel(1);
		}
	}

	public void paint(Painter g) {
		// Kept so drawQuestion can draw without a painter argument.
		screen = g;
		Animation.setRenderer(g);
		paint(g, mode);
	}

	private void paint(Painter g, int shown) {
		switch (shown) {
		case MODE_MENU:
			if (levelLoaded) {
				drawWorld(g);
			}
			frameState.render(g);
			break;
		case MODE_CONFIRM:
		case MODE_EXIT:
			// A confirm from the menu draws the whole menu beneath the question.
			if (confirmFrom == MODE_MENU) {
				paint(g, MODE_MENU);
			} else {
				drawWorld(g);
			}
			drawQuestion(shown == MODE_EXIT ? LABEL_EXIT : frameState.commandId);
			break;
		default:
			drawWorld(g);
			if (shown == MODE_PLAY) {
				drawHud(g);
			}
			if (shown == MODE_BRIEFING) {
				// Half-transparent black over the full 240x300 screen.
				fillTranslucent(g, 0x80000000, 0, 0, 240, 300);
				drawTitle(17, 16);
				frameState.drawItems(g, 60, false);
				drawSoftKeys(g, LABEL_PRESS, -1);
			} else if (shown == MODE_COMPLETE || shown == MODE_FAILED) {
				fillTranslucent(g, 0x80000000, 0, 0, 240, 300);
				drawTitle(shown == MODE_COMPLETE ? LABEL_COMPLETE : LABEL_FAILED, 130);
				drawSoftKeys(g, LABEL_PRESS, shown == MODE_FAILED ? 4 : -1);
			}
			if (frameState.transitioning) {
				frameState.drawTransitionBars(g);
			}
			break;
		}
	}

	private static void drawWorld(Painter g) {
		// Half-size art in kinds 2 and 3; the screens over the world stay full size.
		Animation.pushHalfSize(true);
		// Speech labels wrap into their own line table, so a menu page keeps labelLines.
		short[] pageLines = labelLines;
		// Restored at the end of the method, so nothing between may return early.
		labelLines = worldLines;
		Settings.updateView();
		Settings.paintViewport(g);
		g.setClip(0, 0, 240, 300);
		for (int i = 0; i < spriteCount; i++) {
			sprites[i].draw(g);
		}
		for (int i = 0; i < enemyCount; i++) {
			enemies[i].draw(g);
		}
		for (int i = 0; i < allyCount; i++) {
			allies[i].draw(g);
		}
		player.draw(g);
		player.battle.render(g);
		worldLines = labelLines;
		labelLines = pageLines;
		Animation.popHalfSize();
	}

	/** Health, the weapon panel, the countdown and the message of the moment. */
	private static void drawHud(Painter g) {
		fillTranslucent(g, 0x80000000, 4, 4, 64, 8);
		// Health 30 of 100 gives an 18 px bar; health 0 or less draws nothing.
		fillTranslucent(g, 0xFFFF0000, 6, 6, 60 * player.health / player.maxHealth, 4);
		// The flash blinks every 4 ticks.
		int flash = (panelFlash[5] & 4) == 0 ? 0 : panelFlash[4];
		// Bits 0 and 6 light the whole panel.
		fillTranslucent(g, (flash & 65) != 0 ? 0x80FFFFFF : 0x80000000, 0, 272, 28 * player.slotCount, 28);
		for (int i = 0; i < player.slotCount; i++) {
			// The item kind in data[0] indexes itemFlashBits and must be 0..6.
			if ((flash & itemFlashBits[player.slotTypes[i].data[0]]) != 0) {
				fillTranslucent(g, 0xC0FFD040, 28 * i, 272, 28, 28);
			}
			Images.useFont(fonts[i == player.currentSlot ? 3 : 0]);
			scratchText.clear();
			scratchText.append(player.loaded[i]).append("/").append(player.reserves[i]);
			Images.drawLabel(scratchText, 28 * i + 14, 286, 3);
		}
		if (countdownSeconds != -1 && countdownEnabled) {
			// Whole seconds since countdownStart; past the end it shows 0:00.
			int left = countdownSeconds - (int) ((System.currentTimeMillis() - countdownStart) / 1000);
			appendTime(left < 0 ? 0 : left, scratchText);
			Images.useFont(fonts[6]);
			Images.drawLabel(scratchText, 120, 4, 17);
		}
		if (messageTicks > 0 && messageId != -1) {
			Images.useFont(fonts[7]);
			int y = 40;
			if (messageTitle != -1) {
				labelText = Images.loadLabel(messageTitle, labelText);
				Images.drawLabel(labelText, 120, y, 17);
				y += Images.itemHeight();
			}
			labelText = Images.loadLabel(messageId, labelText);
			labelLines = Images.wrapLabel(labelText, labelLines, 220, (short) 124);
			fillTranslucent(g, 0x80000000, 0, y, 240, Images.itemHeight() * labelLines[0]);
			Images.drawWrapped(labelText, labelLines, 1, labelLines[0], 120, y, 17);
		}
	}

	private static void drawTitle(int label, int y) {
		Images.useFont(fonts[4]);
		labelText = Images.loadLabel(label, labelText);
		Images.drawLabel(labelText, 120, y, 17);
	}

	/** Soft-key labels beside the soft-key marks: confirm left, back right (-1 leaves one out). */
	private static void drawSoftKeys(Painter g, int confirmLabel, int backLabel) {
		// The labels go first: drawing the marks moves the clip.
		Images.useFont(fonts[0]);
		if (confirmLabel != -1) {
			labelText = Images.loadLabel(confirmLabel, labelText);
			Images.drawLabel(labelText, 28, 294, 32);
		}
		if (backLabel != -1) {
			labelText = Images.loadLabel(backLabel, labelText);
			Images.drawLabel(labelText, 212, 294, 40);
		}
		if (confirmLabel != -1) {
			sheets[7].drawGroup(48, 13, 286, 0);
		}
		if (backLabel != -1) {
			sheets[7].drawGroup(50, 226, 286, 0);
		}
	}

	/** The command screen: the question of command id, with yes and no on the soft keys. */
	public static void drawQuestion(int commandId) {
		Painter g = screen;
		fillTranslucent(g, 0x80000000, 0, 0, 240, 300);
		Images.useFont(fonts[0]);
		labelText = Images.loadLabel(commandId, labelText);
		labelLines = Images.wrapLabel(labelText, labelLines, 220, (short) 124);
		int h = Images.itemHeight() * labelLines[0];
		// Box and text are centred on y 150, with the box 4 px above the text and 8 px taller.
		fillTranslucent(g, 0xFF000000, 0, 146 - h / 2, 240, h + 8);
		Images.drawWrapped(labelText, labelLines, 1, labelLines[0], 120, 150 - h / 2, 17);
		drawSoftKeys(g, LABEL_YES, LABEL_NO);
	}

	/**
	 * Step per facing, 256 = 1 px. Facing 0 is up and the index turns clockwise on screen: 2 is
	 * right, 4 down, 6 left. A step in direction d is x += k * sinTable[d], y += k * cosTable[d].
	 */
	static int[] sinTable = {0, 181, 256, 181, 0, -181, -256, -181};
	/**
	 * 181 is 256 × 0.707, so diagonal steps are as long as straight ones.
	 */
	static int[] cosTable = {-256, -181, 0, 181, 256, 181, 0, -181};

	/** The signs of sinTable and cosTable: the cell step for each facing. */
	static int[] dirDx = {0, 1, 1, 1, 0, -1, -1, -1};
	static int[] dirDy = {-1, -1, 0, 1, 1, 1, 0, -1};

	/**
	 * Rows {keyMask, fromDir, toDir}, applied in order starting from 8 (none). Up/down/left/right
	 * (or 2/8/4/6) set an axis, a held left or right then turns up or down into a diagonal, and
	 * 1/3/7/9 give the diagonals directly.
	 */
	static int[][] directionKeys = {
		{1 | 512, 8, 0}, {2 | 0x8000, 8, 4}, {4 | 0x800, 8, 6}, {8 | 0x2000, 8, 2},
		{4 | 0x800, 0, 7}, {8 | 0x2000, 0, 1}, {4 | 0x800, 4, 5}, {8 | 0x2000, 4, 3},
		{256, 8, 7}, {1024, 8, 1}, {16384, 8, 5}, {65536, 8, 3}
	};
	static int[][] keyTransitions = directionKeys;
	static int[][] keyDirections = directionKeys;

	/**
	 * The facing 0..7 of a vector at any scale, in 45° sectors; the inverse of sinTable/cosTable.
	 * tan 22.5° is taken as 106/256. (0, 0) gives 3.
	 */
	static int directionOf(int dx, int dy) {
		int ax = dx < 0 ? -dx : dx;
		int ay = dy < 0 ? -dy : dy;
		// 0 = along the y axis, 1 = diagonal, 2 = along the x axis
		int q;
		// (10, -3): 768 < 1060 puts it along the x axis, so q = 2 and the result is 2, right.
		if (ax * 256 < ay * 106) {
			q = 0;
		} else if (ay * 256 < ax * 106) {
			q = 2;
		} else {
			q = 1;
		}

		if (dy < 0) {
			// Straight up (q = 0) gives 0 rather than 8.
			return dx < 0 ? (8 - q) & 7 : q;
		}
		return dx < 0 ? 4 + q : 4 - q;
	}

	/**
	 * The 16-way direction 0..15 of a vector, in 22.5° sectors, so that facing k gives 2k. tan
	 * 11.25° and tan 33.75° are taken as 51/256 and 171/256. (0, 0) gives 6.
	 */
	static int directionOf16(int dx, int dy) {
		int ax = dx < 0 ? -dx : dx;
		int ay = dy < 0 ? -dy : dy;
		// 0 = along the y axis .. 4 = along the x axis
		int q;
		if (ax * 256 < ay * 51) {
			q = 0;
		} else if (ax * 256 < ay * 171) {
			q = 1;
		} else if (ay * 256 < ax * 51) {
			q = 4;
		} else if (ay * 256 < ax * 171) {
			q = 3;
		} else {
			q = 2;
		}

		if (dy < 0) {
			return dx < 0 ? (16 - q) & 15 : q;
		}
		return dx < 0 ? 8 + q : 8 - q;
	}

	/** True on a low obstacle (cell 1) that can be jumped. Pixels. */
	static boolean isLowObstacleAt(int x, int y) {
		return Settings.getCellAt(x, y) == 1;
	}

	/** True on walkable floor (cell 15). Pixels. */
	static boolean isFloorAt(int x, int y) {
		return Settings.getCellAt(x, y) == 15;
	}

	/**
	 * True when the cell one cell ahead of (x, y) in the facing direction is cover (1), i.e. the
	 * unit is in cover. Pixels. The probe does not flicker, so `current` is not needed.
	 */
	static boolean isCoverAhead(int x, int y, int facing, boolean current) {
		// facing must be 0..7.
		return Settings.getCellAt(x + dirDx[facing] * Settings.cellWidth, y + dirDy[facing] * Settings.cellHeight) == 1;
	}

	/**
	 * A cover spot against a threat at (tx, ty): the floor cell within 5 cells of (x, y), nearest
	 * by its top-left corner, whose neighbour toward the threat is cover (1). Fixed point in,
	 * packed `col | row << 16` out, or -1.
	 */
	static int findCoverSpot(int x, int y, int tx, int ty) {
		return nearestCell(x >> 8, y >> 8, 5, 15, tx, ty, true);
	}

	/**
	 * The cell holding `value` within `radius` cells of (x, y), nearest by its top-left corner.
	 * Pixels in, packed `col | row << 16` out, or -1.
	 */
	static int findTileOfType(int x, int y, int radius, int value) {
		return nearestCell(x, y, radius, value, 0, 0, false);
	}

	/**
	 * The cell holding `value` within `radius` cells of pixel (x, y), nearest by its top-left
	 * corner; with `cover`, only one whose neighbour toward the threat (tx, ty, fixed point) is
	 * cover (1). Packed `col | row << 16`, or -1.
	 */
	private static int nearestCell(int x, int y, int radius, int value, int tx, int ty, boolean cover) {
		int col = x / Settings.cellWidth;
		int row = y / Settings.cellHeight;
		int best = -1;
		int bestDist = Integer.MAX_VALUE;
		// Radius 5 scans 11 × 11 = 121 cells.
		for (int r = row - radius; r <= row + radius; r++) {
			for (int c = col - radius; c <= col + radius; c++) {
				int cx = c * Settings.cellWidth;
				int cy = r * Settings.cellHeight;
				if (Settings.getCellAt(cx, cy) != value) {
					continue;
				}
				if (cover) {
					// tx, ty are fixed point, so the cell corner is shifted to match.
					int d = directionOf(tx - (cx << 8), ty - (cy << 8));
					if (Settings.getCellAt(cx + dirDx[d] * Settings.cellWidth, cy + dirDy[d] * Settings.cellHeight) != 1) {
						continue;
					}
				}
				// Ties keep the first cell found, scanning row by row.
				int dist = MathUtil.approxDistance(cx - x, cy - y);
				if (dist < bestDist) {
					bestDist = dist;
					// Column 3, row 7 packs as 3 | 458752 = 458755.
					best = c | r << 16;
				}
			}
		}
		return best;
	}

	/** True when (tx, ty) lies in front of (hx, hy) for the facing (positive dot product). Fixed point. */
	static boolean isInFront(int hx, int hy, int facing, int tx, int ty) {
		return (tx - hx) * sinTable[facing] + (ty - hy) * cosTable[facing] > 0;
	}

	/**
	 * Walks the segment in steps of at most one cell on each axis, both ends included, and
	 * returns the first cell holding `value` as `col | row << 16`, or -1.
	 */
	private static int firstCellOnLine(int x1, int y1, int x2, int y2, int value) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		// The + 1 keeps steps above zero; 100 px across 16-px cells gives 7 steps and 8 samples
		// about 14 px apart.
		int steps = Math.max(Math.abs(dx) / Settings.cellWidth, Math.abs(dy) / Settings.cellHeight) + 1;
		for (int i = 0; i <= steps; i++) {
			int x = x1 + dx * i / steps;
			int y = y1 + dy * i / steps;
			if (Settings.getCellAt(x, y) == value) {
				return x / Settings.cellWidth | y / Settings.cellHeight << 16;
			}
		}
		return -1;
	}

	/** True when the segment is BLOCKED: kind 0 by a wall cell (0), kind 1 by a cover cell (1). */
	static boolean isLineBlocked(int x1, int y1, int x2, int y2, int kind) {
		// kind is used as the cell value itself.
		return firstCellOnLine(x1, y1, x2, y2, kind) != -1;
	}

	/** True when a wall blocks the segment. */
	static boolean isPathBlocked(int x1, int y1, int x2, int y2) {
		return firstCellOnLine(x1, y1, x2, y2, 0) != -1;
	}

	/** True when no wall lies on the segment. */
	static boolean canSee(int x1, int y1, int x2, int y2) {
		return !isPathBlocked(x1, y1, x2, y2);
	}

	/** The first wall cell from (x1, y1) toward (x2, y2), packed `col | row << 16`, or -1. */
	static int traceLineTo(int x1, int y1, int x2, int y2) {
		return firstCellOnLine(x1, y1, x2, y2, 0);
	}

	/**
	 * Shows `sheets[canvas]` frame `frame` at (x, y) (fixed point) and hits everything within
	 * `radius` px with `damage`: the player, live enemies and allies. Type-15 decorations in
	 * range are demolished. `source` (0 neutral, 1 player, 2 enemy) spares no one.
	 */
	static void strike(int x, int y, int canvas, int frame, int radius, int damage, byte source) {
		addOneShot(x, y, canvas, frame);
		int px = x >> 8;
		int py = y >> 8;
		if (player != null && MathUtil.approxDistance((player.posX >> 8) - px, (player.posY >> 8) - py) <= radius) {
			player.takeDamage(damage, x, y);
		}

		for (int i = 0; i < enemyCount; i++) {
			Creature2 enemy = enemies[i];
			// Enemies in state 1 or 17 are not hit; allies and the player are hit whatever their
			// state.
			if (enemy.state != 1 && enemy.state != 17 && MathUtil.approxDistance((enemy.posX >> 8) - px, (enemy.posY >> 8) - py) <= radius) {
				enemy.applyDamage(damage, x, y);
			}
		}

		for (int i = 0; i < allyCount; i++) {
			Monster ally = allies[i];
			if (MathUtil.approxDistance((ally.posX >> 8) - px, (ally.posY >> 8) - py) <= radius) {
				ally.takeDamage(damage, x, y);
			}
		}

		for (int i = 0; i < decorationCount; i++) {
			Sprite decoration = decorations[i];
			if (decoration.type == Creature.TYPE_BUILDING && MathUtil.approxDistance((decoration.posX >> 8) - px, (decoration.posY >> 8) - py) <= radius) {
				if (decoration.values[1] == 0) {
					// The first blast on it starts a run of the same blasts over its cells, which
					// marks it destroyed; values[1] is 2 meanwhile, so it is still drawn.
					decoration.values[1] = 2;
					Sprite demolition = new Sprite(105);
					demolition.values = new short[] {(short) (decoration.posX >> 8), (short) (decoration.posY >> 8), (short) canvas,
							(short) frame, (short) damage, (short) radius, (short) i, decoration.values[0], 0};
					addObject(demolition);
				}
				// Each building in range has the background redrawn.
				Settings.viewReset = true;
			}
		}
	}

	/** Alert: every enemy within `radius` px of (x, y) is ordered to (tx, ty). Pixels. */
	static void alertArea(int x, int y, int tx, int ty, int radius) {
		for (int i = 0; i < enemyCount; i++) {
			Creature2 enemy = enemies[i];
			if (MathUtil.approxDistance((enemy.posX >> 8) - x, (enemy.posY >> 8) - y) <= radius) {
				enemy.orderMove(tx, ty);
			}
		}
	}

	/** Noise: every enemy within `radius` px of (x, y) is ordered to come and look. Pixels. */
	static void makeNoise(int x, int y, int radius) {
		// The enemies are sent to the noise itself.
		alertArea(x, y, x, y, radius);
	}

	/**
	 * True when the target's neighbour cell toward the shooter is cover (1), so the shot is
	 * stopped. With `fx` an impact is shown on that cell. Pixels, target first.
	 */
	static boolean isShotCovered(int tx, int ty, int sx, int sy, boolean fx) {
		// The neighbour tested is the one on the shooter's side of the target.
		int d = directionOf(sx - tx, sy - ty);
		int cx = tx + dirDx[d] * Settings.cellWidth;
		int cy = ty + dirDy[d] * Settings.cellHeight;
		if (Settings.getCellAt(cx, cy) != 1) {
			return false;
		}

		if (fx) {
			// Shift binds looser than plus, so the cell centre in pixels is shifted as a whole:
			// 16-px cells and cx 37 give 32 + 8 = 40 px, 10240 fixed point.
			addOneShot(cx / Settings.cellWidth * Settings.cellWidth + (Settings.cellWidth >> 1) << 8,
					cy / Settings.cellHeight * Settings.cellHeight + (Settings.cellHeight >> 1) << 8, 8, 16);
		}
		return true;
	}

	/** A one-shot puff at (x, y), fixed point. */
	static void spawnPuff(int x, int y) {
		addOneShot(x, y, 8, 16);
	}

	/** A charger's blast at (x, y) px: 48 px radius, `power` damage. */
	static void spawnExplosion(int x, int y, int power) {
		playSound(18);
		// Pixels become fixed point for strike.
		strike(x << 8, y << 8, 9, 0, 48, power, (byte) 2);
	}
}
