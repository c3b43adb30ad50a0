/*
 * Turns platform key and pointer callbacks into per-frame input for the Game engine. Callbacks set
 * bits in pressedKeys and releasedKeys and queue timed events. processEvents folds those bits into
 * heldKeys and newlyPressedKeys, then hands queued key presses and pointer events to the engine.
 * setInputLock clears all of this and makes the callbacks ignore input for a number of
 * processEvents calls, while paint and show or hide notices go on to the engine and SDKMIDlet.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that queues key and pointer events from the platform thread into a 512-slot ring buffer
 * and replays them on the game thread in processEvents. Both threads take the screen's lock, so
 * neither sees the queue or the key masks half updated.
 */
public final class GameScreen extends Canvas {
	public Game engine;
	private Painter screen;
	/**
	 * Parallel queue slots: the event type (1 key press, 2 key release, 5 pointer press, 6 pointer
	 * release, 7 drag), the raw key code or x and y packed as x << 16 | y, and the event time.
	 */
	private int eventTypes[];
	private int eventData[];
	private long eventTimes[];
	/**
	 * Tail is the next slot written and head the next one read; equal means empty, so at most 511
	 * events wait.
	 */
	private int queueTail;
	private int queueHead;
	private static int heldKeys;
	private static int pressedKeys;
	private static int repeatedKeys;
	private static int newlyPressedKeys;
	private static int releasedKeys;
	private boolean started;
	private static GameScreen instance = null;
	static {
		int keyCodes[] = {
			-6, -1, -7, -3, -5, -4, 42, -2, 35
		};
	}
	/**
	 * While positive, each input callback returns without recording anything; processEvents counts
	 * it down by one per call.
	 */
	private static int inputLockFrames;
	public final int getWidth() {
		return 240;
	}

    public final int getHeight() {
        return 298;
    }

	public GameScreen() {
		eventTypes = new int[512];
		eventData = new int[512];
		eventTimes = new long[512];
		queueTail = 0;
		queueHead = 0;
		started = false;
		// setInputLock reaches the queue through this reference.
		instance = this;
	}

	/**
	 * Call once per frame. Held keys are rebuilt before the queue drains, so newlyPressedKeys
	 * holds only keys newly down since the last call.
	 */
	public final synchronized void processEvents() {
		if(inputLockFrames > 0)
			inputLockFrames--;
		int lastKeys = heldKeys;
		// Releases are removed before presses are added, so a key pressed and released between two
		// calls still shows as held and newly pressed for one frame. The masking below keeps its
		// release bit so that the next call drops it.
		heldKeys &= ~releasedKeys;
		heldKeys |= pressedKeys;
		newlyPressedKeys = heldKeys & ~lastKeys;
		releasedKeys &= pressedKeys;
		pressedKeys = 0;
		repeatedKeys = 0;
		while(queueTail != queueHead)  {
			int type = eventTypes[queueHead];
			// Every type but 3 and 4 (never queued) is mapped to a key mask; only key presses
			// (type 1) use it.
			int key = eventTypes[queueHead] != 3 && eventTypes[queueHead] != 4 ? keyToMask(eventData[queueHead]) : eventData[queueHead];
			int data = eventData[queueHead];
			long eventTime = eventTimes[queueHead];
			queueHead++;
			if(queueHead == 512)
				queueHead = 0;
			if(type == 1)
				engine.keyPressed(key);
			// x comes from the high half with its sign kept and y from the low 16 bits, so y reads
			// back in the range 0..65535.
			if(type == 5)
				engine.pointerPressed(data >> 16, data & 0xffff);
			if(type == 6)
				engine.pointerReleased(data >> 16, data & 0xffff, eventTime);
			if(type == 7)
				Game.pointerMoved(data >> 16, data & 0xffff);
		}
	}

	/**
	 * Gives each key code one bit: -1 to -7 map to 1..64, digits '0'..'9' map to 128 << digit (key
	 * '3' gives 1024), '*' and '#' map to 0x20000 and 0x40000, a few other negative codes map to
	 * higher bits, and anything else maps to 0.
	 */
	private static int keyToMask(int key) {
		if(key == -1024)
			return 67108864;
		if(key == -1024)
			return 134217728;
		if(key == -1024)
			return 268435456;
		if(key == -1024)
			return 536870912;
		if(key == -1024)
			return 1073741824;
		if(key == -1024)
			return 0x80000000;
        if(key == -1)
                return 1;
        if(key == -2)
                return 2;
        if(key == -3)
                return 4;
        if(key == -4)
                return 8;
        if(key == -5)
                return 16;
        if(key == -6)
                return 32;
        if(key == -7)
                return 64;
        if(key == -11)
                return 8388608;
        if(key == -13)
                return 0x200000;
        if(key == -14) {
			return 0x400000;
        }
        if(key == -8)
                return 0x80000;
        if(key >= 48 && key <= 57)
                return 128 << key - 48;
        if(key == 42)
                return 0x20000;
        if(key == 35)
                return 0x40000;
        else
                return 0;
	}

	public static boolean isHeld(int key) {
		return (heldKeys & key) != 0;
	}

	public static boolean wasJustPressed(int mask) {
		return (newlyPressedKeys & mask) != 0;
	}

	/**
	 * Empties the queue by setting tail to head and clears every key mask, so keys held during the
	 * lock are not seen afterwards.
	 */
	public static void setInputLock(int cooldown) {
		inputLockFrames = cooldown;
		heldKeys = 0;
		newlyPressedKeys = 0;
		pressedKeys = 0;
		repeatedKeys = 0;
		releasedKeys = 0;
		instance.queueTail = instance.queueHead;
	}

	protected final synchronized void keyPressed(int key) {
		if(inputLockFrames > 0)
			return;
		// Event times use the same paused-adjusted clock as elapsedMillis.
		enqueue(1, key, System.currentTimeMillis() - SDKMIDlet.instance.pausedTime);
		pressedKeys |= keyToMask(key);
	}

	protected final synchronized void keyReleased(int key) {
		if(inputLockFrames > 0)
			return;
		releasedKeys |= keyToMask(key);
		enqueue(2, key, System.currentTimeMillis() - SDKMIDlet.instance.pausedTime);
	}

	/**
	 * Repeats only set a bit; no event is queued.
	 */
	protected final synchronized void keyRepeated(int key) {
		if(inputLockFrames > 0)
			return;
		repeatedKeys |= keyToMask(key);
	}

	private void enqueue(int type, int data, long eventTime) {
		eventTypes[queueTail] = type;
		eventData[queueTail] = data;
		eventTimes[queueTail] = eventTime;
		queueTail++;
		if(queueTail == 512)
			queueTail = 0;
		// A full queue drops its oldest event by moving head on, so the newest events are kept.
		if(queueTail == queueHead) {
			queueHead++;
			if(queueHead == 512)
				queueHead = 0;
		}
	}

	protected final synchronized void pointerReleased(int x, int y) {
		if(inputLockFrames > 0)
			return;
		enqueue(6, x << 16 | y & 0xffff, System.currentTimeMillis() - SDKMIDlet.instance.pausedTime);
	}

	protected final synchronized void pointerPressed(int x, int y) {
		if(inputLockFrames > 0)
			return;
		enqueue(5, x << 16 | y & 0xffff, System.currentTimeMillis() - SDKMIDlet.instance.pausedTime);
	}

	protected final synchronized void pointerDragged(int x, int y) {
		if(inputLockFrames > 0)
			return;
		enqueue(7, x << 16 | y & 0xffff, System.currentTimeMillis() - SDKMIDlet.instance.pausedTime);
	}

	protected final void paint(Graphics g) {
		// Draws nothing before initialize has run or while paused; exceptions thrown while drawing
		// are caught and that frame is skipped.
		if(engine == null || screen == null)
			return;
		if(SDKMIDlet.instance.paused)
			return;
		screen.setTarget(g);
		try {
			Images.setupScreen(screen);
			engine.paint(screen);
		} catch(Exception exception) {}
	}

	public final void initialize() {
		// started is set last, so a call that throws before the end leaves it false and a later
		// call starts over.
		if(started)
			return;
		engine = new Game();
		engine.initialize();
		setFullScreenMode(true);
		screen = Images.createScreen();
		started = true;
	}

	public static long elapsedMillis() {
		return System.currentTimeMillis() - SDKMIDlet.instance.pausedTime;
	}

	protected final void hideNotify() {
		SDKMIDlet.instance.pause();
	}

	protected final void showNotify() {
		SDKMIDlet.instance.resume();
	}
}
