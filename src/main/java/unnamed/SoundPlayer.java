/*
 * A singleton sound player whose static block builds the SoundPlayer2 subclass as its instance.
 * play releases the current sound, loads new bytes through the ByteSource and decode, then starts
 * playback. Here the decode, isBusy, startPlayer and releasePlayer hooks do nothing. setLoader
 * must supply a ByteSource before a sound that differs from currentId is loaded.
 */
package unnamed;

import java.util.Vector;

public class SoundPlayer {

	private static int maxVolume;
	private static final SoundPlayer instance;
	protected int volume;
	protected boolean xWavSupported;
	protected int currentId;
	protected int loopCount;
	private int doneFlag;
	private boolean enabled;
	private ByteSource loader;
	protected Object data;

	public static final SoundPlayer getInstance() {
		return instance;
	}

	public final void markDone() {
		doneFlag = 1;
	}

	public final void setLoopCount(final int loopCount) {
		this.loopCount = loopCount;
	}

	public void setVolume(final int percent) {
		// Stored on the maxVolume scale of 100; 50 percent gives 50, and getVolumePercent reverses
		// it.
		volume = SoundPlayer.maxVolume * percent / 100;
	}

	public final int getVolumePercent() {
		return volume * 100 / SoundPlayer.maxVolume;
	}

	public void loadSound(final int id) {
		// A sound already current is not decoded again.
		if (currentId == id) {
			return;
		}
		data = decode(loader.getBytes(id));
	}

	public final void play(final int id) {
		// A busy player is interrupted only while the done flag is not 1.
		if (enabled && (!isBusy() || doneFlag != 1)) {
			releasePlayer(currentId);
			loadSound(id);
			startPlayer(id);
		}
	}

	public final void stop() {
		if (currentId == -1) {
			return;
		}
		releasePlayer(currentId);
	}

	public final void setEnabled(final boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			stop();
		}
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setLoader(final ByteSource loader) {
		this.loader = loader;
	}

	protected SoundPlayer() {
		volume = SoundPlayer.maxVolume;
		xWavSupported = false;
		currentId = -1;
		loopCount = 1;
		doneFlag = 0;
		enabled = true;
		new Vector<Object>();
		loader = null;
	}

	protected Object decode(final byte[] bytes) {
		return null;
	}

	protected boolean isBusy() {
		return false;
	}

	protected void startPlayer(final int id) {
	}

	protected final Object getData() {
		return data;
	}

	protected void releasePlayer(final int id) {
	}

	static {
		SoundPlayer.maxVolume = 100;
		instance = new SoundPlayer2();
	}
}
