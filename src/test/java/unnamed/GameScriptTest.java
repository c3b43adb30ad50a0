package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The level scripts' interpreter on small hand-made scripts: timed waits, a script that stops
 * itself by its id, a remainder by zero, a resume of a gone id, and frames freed for new scripts.
 */
public class GameScriptTest {
	private static final int PUSH = 1, GSTORE = 7, MOD = 13, NOP = 29, PAUSE = 43, WAIT = 44, RESUME = 47,
			DESTROY = 48, SELF = 49;
	private static Field table;
	/** The running level's script table, which every ScriptStream shares. */
	private byte[][] levelScripts;

	@Before
	public void keepTheLevelsScripts() throws Exception {
		Emulator.start();
		table = ScriptStream.class.getDeclaredField("bytecodes");
		table.setAccessible(true);
		// The reference is kept here so that restoreTheLevelsScripts can put it back after each
		// test.
		levelScripts = (byte[][]) table.get(null);
	}

	@After
	public void restoreTheLevelsScripts() throws Exception {
		table.set(null, levelScripts);
	}

	/** A ScriptStream holding one script, id 1, as addScript would have it from the pack. */
	private static ScriptStream script(int... code) throws Exception {
		ScriptStream s = new ScriptStream();
		// Six header bytes come before the code, so code[i] lands at b[6 + i]; the wait test's
		// seven opcodes make a 13-byte script.
		byte[] b = new byte[6 + code.length];
		// id 1, a stack of 8, no arguments or locals
		b[1] = 1;
		b[3] = 8;
		for (int i = 0; i < code.length; i++) {
			b[6 + i] = (byte) code[i];
		}
		((byte[][]) table.get(null))[0] = b;
		s.scriptCount = 1;
		s.globals = new int[2];
		s.spawnInstance(1, -1);
		return s;
	}

	@Test
	public void aTimedWaitEndsAtItsDeadline() throws Exception {
		ScriptStream s = script(PUSH, 30, WAIT, PUSH, 1, GSTORE, 0);
		s.execute();
		assertEquals(0, s.globals[0]);
		// This sleeps well past the 30 the wait was given, so the second execute finds the
		// deadline gone.
		Thread.sleep(60);
		s.execute();
		assertEquals(1, s.globals[0]);
	}

	@Test
	public void aScriptThatPausesOrDestroysItselfByItsIdStopsThere() throws Exception {
		for (int op : new int[] {PAUSE, DESTROY}) {
			ScriptStream s = script(SELF, op, PUSH, 1, GSTORE, 0);
			s.execute();
			assertEquals("op " + op, 0, s.globals[0]);
		}
	}

	@Test
	public void aRemainderByZeroAndAResumeOfAGoneIdLetTheScriptGoOn() throws Exception {
		ScriptStream s = script(PUSH, 5, PUSH, 0, MOD, GSTORE, 0, PUSH, 99, RESUME, PUSH, 1, GSTORE, 1);
		s.execute();
		// A remainder by zero stores this value rather than throwing, and the script carries on to
		// the next store.
		assertEquals(268435455, s.globals[0]);
		assertEquals(1, s.globals[1]);
	}

	@Test
	public void sixtyFourScriptsThatEndFreeTheirFramesForSixtyFourMore() throws Exception {
		ScriptStream s = script(NOP);
		for (int round = 0; round < 2; round++) {
			// Counting starts at instanceCount, so instances still live count toward the 64;
			// spawnInstance answers -1 when none can be added.
			for (int i = s.instanceCount; i < 64; i++) {
				assertTrue("round " + round + ", script " + i, s.spawnInstance(1, -1) != -1);
			}
			// The first pass runs them off their end, the second frees them.
			s.execute();
			s.execute();
			assertEquals(0, s.instanceCount);
		}
	}
}
