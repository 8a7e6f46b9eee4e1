/*
 * Mutes and restores the music stream volume through the system AudioManager, counting nested mute
 * calls so that only the last matching unmute brings the sound back. Before muting, the current
 * level is saved in volume, and that level is written back on unmute or reset. Every public method
 * except init returns at once unless init found enable true.
 */
package net.galrinia.commons.media;

import android.content.Context;
import android.media.AudioManager;

import net.galrinia.commons.DeviceInfo;
import net.galrinia.commons.gl2d.GL2DApplication;
import net.galrinia.commons.util.SystemHelper;

public class MediaManager {

	private static MediaManager singleton = new MediaManager();

	public static MediaManager getInstance() {
		return singleton;
	}

	private int volume;

	private boolean enable;

	private int lockCount;

	public synchronized void init() {
		// Muting is active only when DeviceInfo.isBrokenAudio() returns true.
		enable = DeviceInfo.isBrokenAudio();
		volume = getVolume();
		reset();
	}

	public synchronized void reset() {
		if (!enable) {
			return;
		}

		// With no mute outstanding, refresh the saved level, skipping a reading of 0; otherwise
		// drop every outstanding mute and restore at once.
		if (lockCount == 0) {
			int vol = getVolume();
			if (vol > 0) {
				volume = vol;
			}
		} else {
			lockCount = 0;
			setMute(false);
		}
	}

	public synchronized void mute() {
		if (!enable) {
			return;
		}

		// Two mutes followed by one unmute leave lockCount at 1, so the stream stays silent.
		lockCount++;
		setMute(true);
	}

	public void unmute() {
		if (!enable) {
			return;
		}

		// The restore runs on a new thread after a 100 ms sleep, so unmute returns at once;
		// unmuteBody is synchronized with mute and reset.
		new Thread(new Runnable() {
			@Override
			public void run() {
				SystemHelper.sleep(100);
				unmuteBody();
			}
		}).start();
	}

	public void rest() {
		if (!enable) {
			return;
		}

		SystemHelper.sleep(16);
	}

	private synchronized void unmuteBody() {
		if (lockCount > 0) {
			lockCount--;
		}

		// lockCount is clamped at zero, so extra unmutes still restore the volume.
		if (lockCount <= 0) {
			setMute(false);
		}
	}

	private AudioManager getAudioManager() {
		GL2DApplication app = GL2DApplication.getInstance();
		if (app == null) {
			return null;
		}

		Context context = app.getContext();
		if (context == null) {
			return null;
		}

		return (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
	}

	private void setMute(boolean isMute) {
		AudioManager manager = getAudioManager();
		if (manager == null) {
			return;
		}

		if (isMute) {
			// A reading of 0 is not saved, so repeated mutes never replace the level to restore
			// with silence.
			int vol = getVolume();
			if (vol > 0) {
				volume = vol;
			}
			manager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		} else {
			manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		}
	}

	private int getVolume() {
		AudioManager manager = getAudioManager();
		if (manager == null) {
			return 0;
		}

		return manager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

}
