/*
 * Plays one sound at a time on a single reused MediaPlayer on the music stream. The loader fills
 * the player by resource id, and an optional provider scales the volume. The player is released
 * when playback completes or on abortGame, and a new one is built by the next play.
 */
package net.galrinia.commons.media;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class SinglePlayer implements MediaPlayer.OnCompletionListener {

	public MediaPlayer player;

	private MediaPlayerDataLoadable loader;
	private MediaVolumeProvidable volumeProvidable;
	private boolean bmute;

	public SinglePlayer(MediaPlayerDataLoadable loader) {
		this.loader = loader;
		bmute = false;
	}

	public void setVolumeProvider(MediaVolumeProvidable volumeProvidable) {
		this.volumeProvidable = volumeProvidable;
	}

	/**
	 * An existing player is reset and refilled. Otherwise a new one is created and the completion
	 * listener is wired. Loading and prepare must come before start.
	 */
	public synchronized void play(int resId) throws IOException {
		if (player == null) {
			player = new MediaPlayer();
			player.setOnCompletionListener(this);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			MediaPlayerSupport.wakeLock(player);
		} else {
			player.reset();
		}

		loader.loadMediaPlayer(resId, player);
		player.prepare();
		float vol = mediaVolume(resId);
		player.setVolume(vol, vol);
		player.start();
	}

	public synchronized void abortGame() {
		loader = null;
		volumeProvidable = null;
		if (player != null) {
			player.release();
		}
		player = null;
	}

	public void setMute(boolean bmute) {
		this.bmute = bmute;
	}

	/**
	 * The result is 1 times the provider's factor, or 0 when muted; a factor of 0.5 gives 0.5.
	 * setMute only affects later play calls.
	 */
	private float mediaVolume(int assetId) {
		float vol = 1F;

		if (bmute) {
			vol = 0F;
		}

		MediaVolumeProvidable provider = volumeProvidable;
		if (provider != null) {
			vol *= provider.getVolume(assetId);
		}
		return vol;
	}

	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		// Only the current player is released; a callback from any other player changes nothing.
		if (mp == player) {
			player.release();
			player = null;
		}
	}
}
