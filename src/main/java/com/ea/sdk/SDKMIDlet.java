/*
 * Runs the MIDlet lifecycle and drives the game loop on its own thread. The first startApp loads
 * images, shows a full-screen GameScreen and starts run(); every later startApp only resumes.
 * run() initializes the screen, then steps frames of about 66 ms, passing the engine a clock that
 * leaves out paused time, until the static running flag drops. It then calls Game.shutdown and
 * sets finished so a waiting destroyApp can return, and calls destroyApp itself when no destroy
 * was requested.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.Game;
import unnamed.Images;
import unnamed.SoundPlayer;

public class SDKMIDlet extends MIDlet implements Runnable {
	public static SDKMIDlet	instance;
	private static boolean	running = false;
	private boolean			finished = false, destroyRequested = false;
	private GameScreen		canvas = null;
	public boolean			paused = false;
	private long			pauseStartTime = 0;
	/**
	 * Total time spent paused, in ms. For example, after a 2000 ms pause a frame starting at 10000
	 * passes 8000 to the engine.
	 */
	public long				pausedTime = 0;
	private boolean			initialized = false;

	public SDKMIDlet() {
		System.currentTimeMillis();
		instance = this;
	}

	@Override
	protected void destroyApp(boolean unconditional) {
		if (canvas != null && running) {
			running = false;
			destroyRequested = true;
			// Busy-waits until run() sets finished after Game.shutdown, so notifyDestroyed is never
			// called mid-frame.
			while (!finished) {
				Thread.yield();
			}
		}
		notifyDestroyed();
	}

	@Override
	protected void pauseApp() {
		if (canvas != null) {
			pause();
		}
	}

	@Override
	protected void startApp() {
		if (canvas == null) {
			Images.initialize(this);
			canvas = new GameScreen();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.setFullScreenMode(true);
			new Thread(this).start();
			return;
		}
		resume();
	}

	public final void resume() {
		if (paused) {
			// Adds this pause's length to the running total before the game is told it resumed.
			pausedTime += System.currentTimeMillis() - pauseStartTime;
			GameScreen.setInputLock(0);
			Game.onResume();
			paused = false;
		}
	}

	public final void pause() {
		if (!paused) {
			pauseStartTime = System.currentTimeMillis();
			if (canvas.engine != null) {
				Game.onPause();
			}
			paused = true;
			SoundPlayer.getInstance().stop();
		}
	}

	public void run() {
		if (!initialized) {
			initialized = true;
			canvas.initialize();
			running = true;
			finished = false;
			destroyRequested = false;
		}
		while (running) {
			// While paused no frames run; the thread only wakes every 500 ms to check the flags
			// again.
			if (paused) {
				try {
					Thread.sleep(500L);
					continue;
				} catch (Exception e) {
					continue;
				}
			}

			long frameStart;
			long nextFrame = (frameStart = System.currentTimeMillis()) + 66;
			canvas.processEvents();
			try {
				canvas.engine.update(frameStart - pausedTime);
			} catch (Exception e) {}
			canvas.repaint();
			canvas.serviceRepaints();
			long sleepMs = nextFrame - System.currentTimeMillis();
			try {
				// A frame that overran its 66 ms still sleeps 1 ms before the next one.
				if (sleepMs < 1L) sleepMs = 1L;
				Thread.sleep(sleepMs);
			} catch (InterruptedException e) {}
		}
		Game.shutdown();
		finished = true;
		if (!destroyRequested) {
			destroyApp(false);
		}
	}

	public static void stop() {
		running = false;
	}

	public static String getProperty(String key) {
		return instance.getAppProperty(key);
	}
}
