/*
 * Plays sounds through the MIDP media API. decode builds a Player from raw bytes, choosing the
 * type by their first byte, and loadSound realizes and prefetches it. startPlayer rewinds and
 * starts it and sets its volume, and releasePlayer stops and closes it. currentId is set only
 * after a start succeeds and reset to -1 only once a release succeeds.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer2 extends SoundPlayer {
	SoundPlayer2() {
		String types[] = Manager.getSupportedContentTypes(null);
		for(int i = 0; i < types.length; i++)
			if(types[i].equals("audio/x-wav")) {
				// decode then uses audio/x-wav for 'R' data.
				xWavSupported = true;
				return;
			}

	}

	public final void setVolume(int percent) {
		super.setVolume(percent);
		Player player = null;
		// The level is applied to the player only while currentId is set.
		if(currentId == -1)
			return;
		if((player = (Player)getData()) == null)
			return;
		((VolumeControl)player.getControl("VolumeControl"))
			.setLevel(volume);
	}

	protected final Object decode(byte data[]) {
		String contentType = null;
		switch(data[0]) {
		case 77: // 'M'
			contentType = "audio/midi";
			break;

		case 35: // '#'
			contentType = "audio/amr";
			break;

		case 82: // 'R'
			if(xWavSupported)
				contentType = "audio/x-wav";
			else
				contentType = "audio/wav";
			break;
		}
		// An unknown first byte gives null, as does a failed createPlayer.
		if(contentType == null)
			return null;
		Player player = null;
		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			player = Manager.createPlayer(stream, contentType);
			stream.close();
		} catch(Exception exception) {}
		return player;
	}

	public final void loadSound(int id) {
		super.loadSound(id);
		try {
			Player player = (Player)getData();
			// Failures here are ignored, so a sound that could not be prefetched may still be
			// started later.
			player.realize();
			try {
				player.prefetch();
			} catch(Exception exception) {}
		} catch(Exception exception) {}
	}

	protected final void startPlayer(int id) {
		Player player = null;
		if((player = (Player)getData()) == null)
			return;
		try {
			player.setLoopCount(loopCount);
			player.setMediaTime(0L);
		} catch(Exception exception) {}
		// A failed loop count or rewind does not stop the start attempt.
		try {
			player.start();
			((VolumeControl)player.getControl("VolumeControl")).setLevel(getVolumePercent());
			currentId = id;
		} catch(Exception exception1) {}
	}

	protected final void releasePlayer(int id) {
		Player player = null;
		// A player that failed to start is held with currentId -1, and is released here too.
		if(currentId == -1 && data == null)
			return;
		if((player = (Player)getData()) == null)
			return;
		try {
			// On failure, currentId is left set.
			if(player.getState() == Player.STARTED)
				player.stop();
			// stop leaves a player PREFETCHED, so a started player is also deallocated.
			if(player.getState() == Player.PREFETCHED)
				player.deallocate();
			player.close();
			data = null;
		} catch(Exception exception) {
			return;
		}
		currentId = -1;
	}

	protected final boolean isBusy() {
		if(currentId == -1)
			return false;
		Player player = (Player)getData();
		return player.getState() == Player.STARTED;
	}
}
