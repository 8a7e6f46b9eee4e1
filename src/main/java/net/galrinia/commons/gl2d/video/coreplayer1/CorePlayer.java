/*
 * Plays a video into an OpenGL external texture by pairing a MediaPlayer with a SurfaceTexture
 * built on the name given to setTexName. MediaPlayer and SurfaceTexture callbacks only raise
 * atomic flags; each call to play first lets handleListener consume one flag under the object
 * lock, then moves a State machine through preparing, started, playing, pausing, stopped and
 * ended. Each play call latches a newly arrived frame into the texture, keeps the video near the
 * caller's baseTime by seeking or pausing, and clears the player when frames stop coming.
 * onSystemPause also forgets the texture name, so loading refuses until a new one is set.
 */
package net.galrinia.commons.gl2d.video.coreplayer1;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.view.Surface;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.galrinia.commons.debug.DebugHelper;
import net.galrinia.commons.gl2d.video.CorePlayerIF;
import net.galrinia.commons.gl2d.video.VideoListener;
import net.galrinia.commons.gl2d.video.VideoSettings;
import net.galrinia.commons.media.MediaManager;
import net.galrinia.commons.media.MediaPlayerSupport;
import net.galrinia.commons.resource.ResourceLoader;
import net.galrinia.commons.util.MathHelper;

public class CorePlayer implements CorePlayerIF,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, SurfaceTexture.OnFrameAvailableListener, MediaPlayer.OnErrorListener {

	/**
	 * Seconds; a video that runs ahead of baseTime by more than SYNC_THRESHOLD but at most this
	 * much pauses to wait instead of seeking back.
	 */
	private static final float WAIT_THRESHOLD = 5000.0f / 1000f;
	/**
	 * Seconds of drift tolerated before correctTime acts; also the window after timestamp in which
	 * a paused video resumes without seeking.
	 */
	private static final float SYNC_THRESHOLD = 2000.0f / 1000f;
	/**
	 * Five seconds in nanoseconds during which correctTime skips its checks after a start or a
	 * correction.
	 */
	private static final long SYNC_INTERVAL_NS = 5000 * 1000000L;
	/**
	 * Play calls without a new frame before the texture is latched anyway; at FORCE_RESET_PLAYER,
	 * 64 calls, the player is cleared instead.
	 */
	private static final int FORCE_UPDATE_TEXTURE = 8;
	private static final int FORCE_RESET_PLAYER = FORCE_UPDATE_TEXTURE * 8;
	private static final int TEXTURE_TO_PREPARED = 2;

	private ResourceLoader loader;
	private MediaPlayer player;
	private int videoId = -1;
	private VideoListener instantListener;
	private float baseTime;

	/**
	 * ADVANCE_* states belong to a load begun by advancePrepare before play asks for it;
	 * DEAD_PREPARING marks a preparation whose result is discarded because another id was
	 * requested meanwhile.
	 */
	private enum State {
		NONE, PREPARING, STARTED, PLAYING, PAUSING, STOP, ENDED, ADVANCE_PREPARING, ADVANCE_PREPARED, DEAD_PREPARING;

		public boolean isPreparing() {
			switch (this) {
			case PREPARING:
			case ADVANCE_PREPARING:
			case DEAD_PREPARING:
				return true;
			default:
				return false;
			}
		}

		public boolean isPlaying() {
			switch (this) {
			case STARTED:
			case PLAYING:
				return true;
			default:
				return false;
			}
		}
	}

	private float[] matrix = new float[16];
	private volatile State status;
	private boolean suspendable = true;

	private VideoSettings settings = new VideoSettings();
	private float duration;
	private float timestamp;
	/**
	 * Frames latched since the last load or seek; prepares stays true below TEXTURE_TO_PREPARED.
	 */
	private long usableTexture;
	/**
	 * System.nanoTime value before which correctTime does nothing.
	 */
	private long syncBlockNS;
	private int noUpdateCount;

	private SurfaceTexture surfaceTexture;
	private int texName = -1;
	/**
	 * Flags raised by callbacks and consumed by handleListener or play, so state changes happen on
	 * the caller's thread.
	 */
	private AtomicBoolean updateSurface = new AtomicBoolean();
	private AtomicBoolean onPrepared = new AtomicBoolean();
	private AtomicBoolean onCompletion = new AtomicBoolean();
	private AtomicBoolean onError = new AtomicBoolean();
	private AtomicBoolean muted = new AtomicBoolean();

	public CorePlayer() {
		clear();
	}

	@Override
	public void abortGame() {
		// clear runs first because it still uses settings and the flags; afterwards the instance
		// is unusable, and onFrameAvailable tolerates the nulled flag.
		clear();
		settings = null;
		updateSurface = null;
		onPrepared = null;
		onCompletion = null;
		onError = null;
		muted = null;
		matrix = null;
		loader = null;
		if (texName != -1) {
			GLES20.glDeleteTextures(1, new int[] { texName }, 0);
			texName = -1;
		}
	}

	@Override
	public synchronized void clear() {
		// Releases the player and surface texture but keeps texName and loader, so a later play
		// can load again.
		if (player != null) {
			player.release();
			player = null;
		}
		if (surfaceTexture != null) {
			surfaceTexture.release();
			surfaceTexture = null;
		}
		videoId = -1;
		baseTime = 0;
		instantListener = null;
		settings.reset();
		status = State.NONE;
		duration = 0;
		timestamp = 0;
		usableTexture = 0;
		syncBlockNS = 0;
		noUpdateCount = 0;
		updateSurface.set(false);
		onPrepared.set(false);
		onCompletion.set(false);
		onError.set(false);
		muted.set(false);
		MediaManager.getInstance().reset();
	}

	@Override
	public synchronized void setResourceLoader(ResourceLoader loader) {
		this.loader = loader;
	}

	@Override
	public synchronized void setTexName(int texName) {
		this.texName = texName;
		// An existing surface texture is bound to the old name, so everything is cleared and
		// rebuilt on the next load.
		if (surfaceTexture != null) {
			clear();
		}
	}

	@Override
	public synchronized void setSuspendable(boolean suspendable) {
		this.suspendable = suspendable;
		// A stopped video resumes at once when it may no longer be suspended.
		if (!suspendable && player != null && status == State.STOP) {
			toStart(true);
		}
	}

	@Override
	public synchronized void update() {
	}

	@Override
	public synchronized void stop() {
		if (!suspendable || player == null || !status.isPlaying()) {
			return;
		}
		if (player.isPlaying()) {
			player.pause();
		}
		status = State.STOP;
	}

	@Override
	public synchronized void play(final int id, final float baseTime, boolean seek, VideoListener instantListener) throws IOException {
		// A pending callback event is handled instead of playing on this call; the next call
		// proceeds.
		if (!handleListener()) {
			return;
		}

		this.baseTime = baseTime;
		this.instantListener = instantListener;

		// If loadAndPrepare refuses, for example while another preparation runs, nothing else
		// happens this call.
		if (videoId != id && !loadAndPrepare(id)) {
			return;
		}

		switch (status) {
		case PREPARING:
		case DEAD_PREPARING:
			return;
		case ADVANCE_PREPARING:
			// The caller now wants the advance-loaded video, so onPrepared will start it.
			status = State.PREPARING;
			return;
		case STARTED:
			if (++noUpdateCount >= FORCE_RESET_PLAYER) {
				// onFrameAvailable and updateSurface not working? have to reset
				DebugHelper.d("video force reset");
				clear();
			}
			return;
		case ADVANCE_PREPARED:
			preparedToStart();
			break;
		case STOP:
			toStart(true);
			break;
		case PAUSING: {
			// Example: timestamp 10 and baseTime 7 lie in the window 5..10, so it keeps waiting;
			// baseTime 11 resumes without a seek; baseTime 20 resumes with one.
			float backwardFrom = timestamp - WAIT_THRESHOLD;
			if (backwardFrom <= baseTime && baseTime < timestamp) {
				return;
			}

			if (timestamp <= baseTime && baseTime < timestamp + SYNC_THRESHOLD) {
				toStart(false);
			} else {
				toStart(true);
			}
		}
			break;
		case ENDED:
		case NONE:
			return;
		case PLAYING:
			correctTime();
		default:
			break;
		}

		// Each latched frame refreshes matrix and timestamp and counts toward prepares.
		if (updateSurface.compareAndSet(true, false)) {
			updateTexture();
			++usableTexture;
			if (this.instantListener != null) {
				instantListener.onVideoUpdated(id, baseTime, timestamp);
			}
		} else {
			this.noUpdateCount++;
			// onFrameAvailableが来ない場合は一定回数ごとに強制更新し、続くようならリセットする
			if (this.noUpdateCount % FORCE_UPDATE_TEXTURE == 0) {
				if (this.noUpdateCount < FORCE_RESET_PLAYER) {
					DebugHelper.d("video force update");
					try {
						updateTexture();
					} catch (Exception e) {
						DebugHelper.e(e);
						clear();
					}
				} else {
					DebugHelper.d("video force reset");
					clear();
				}
			}
		}

		if (seek) {
			seekToSec(baseTime);
			// Frames latched before the seek no longer count, so prepares turns true again.
			usableTexture = 0;
		}
	}

	/**
	 * Handles at most one pending event per call, checking error, prepared, then completion, and
	 * returns true only when none was pending; a flagged frame while STARTED moves to PLAYING and
	 * still returns true.
	 */
	private synchronized boolean handleListener() {
		if (onError.compareAndSet(true, false)) {
			clear();
			return false;
		} else if (onPrepared.compareAndSet(true, false)) {
			// getDuration is in milliseconds; duration is kept in seconds like baseTime and
			// timestamp.
			duration = player.getDuration() / 1000f;
			if (status == State.ADVANCE_PREPARING) {
				status = State.ADVANCE_PREPARED;
				return false;
			} else if (status == State.DEAD_PREPARING) {
				status = State.NONE;
				return false;
			}
			preparedToStart();
			return false;
		} else if (onCompletion.compareAndSet(true, false)) {
			// With a loop point, completion seeks back to loopFrom and restarts; otherwise the
			// video ends and the listener is told.
			if (isLoop()) {
				seekToSec(settings.loopFrom);
				player.start();
			} else {
				toEnd();
			}
			return false;
		} else if (updateSurface.get() && status == State.STARTED) {
			status = State.PLAYING;
			DebugHelper.d("video started", videoId);
		}
		return true;
	}

	/**
	 * 時間を更新します
	 */
	@Override
	public synchronized void updateTime(int id, float baseTime) {
		if (videoId == id) {
			this.baseTime = baseTime;
		}
	}

	@Override
	public synchronized boolean advancePrepare(final int id) throws IOException {
		if (videoId != id) {
			if (loadAndPrepare(id)) {
				status = State.ADVANCE_PREPARING;
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public synchronized boolean prepares() {
		return usableTexture < TEXTURE_TO_PREPARED;
	}

	@Override
	public synchronized boolean ends() {
		return status == State.ENDED;
	}

	@Override
	public synchronized boolean isNotActive() {
		switch (status) {
		case ADVANCE_PREPARED:
		case STOP:
		case ENDED:
		case NONE:
			return true;
		default:
			return false;
		}
	}

	@Override
	public synchronized int texName() {
		return texName;
	}

	@Override
	public synchronized float[] texMatrix() {
		return matrix;
	}

	@Override
	public synchronized void onSystemResume() {
		// nop
	}

	@Override
	public synchronized void onSystemPause() {
		clear();
		// loadAndPrepare refuses until setTexName supplies a texture again.
		texName = -1;
	}

	/**
	 * Returns true only when preparation of the id began; while another preparation runs it marks
	 * that one dead, and a playing player is stopped, both refusing so a later call loads once
	 * things settle.
	 */
	private synchronized boolean loadAndPrepare(final int videoId) throws IOException {
		if (texName == -1) {
			return false;
		} else if (status.isPreparing()) {
			// Asyncが終わってから（onPrepared）次を読む
			usableTexture = 0;
			status = State.DEAD_PREPARING;
			return false;
		}

		// Audio stays muted through loading; onPrepared unmutes it.
		MediaManager.getInstance().mute();
		if (player != null && player.isPlaying()) {
			player.stop();
			usableTexture = 0;
			status = State.NONE;
			this.videoId = -1;
			return false;
		}
		this.videoId = videoId;

		if (player == null) {
			this.surfaceTexture = new SurfaceTexture(texName);
			surfaceTexture.setOnFrameAvailableListener(this);
			Surface surface = new Surface(surfaceTexture);
			this.player = new MediaPlayer();
			player.setSurface(surface);
			player.setOnCompletionListener(this);
			player.setOnPreparedListener(this);
			player.setOnErrorListener(this);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			surface.release();
			MediaPlayerSupport.wakeLock(player);
		} else {
			// Reusing the player: reset returns it to idle so new data can be set.
			player.reset();
			if (updateSurface.get()) {
				// 届いているフレームを消費しておく
				updateTexture();
			}
		}

		// Same reset as clear without releasing objects, so flags left by the previous video
		// cannot act on the new one.
		settings.reset();
		status = State.PREPARING;
		duration = 0;
		timestamp = 0;
		usableTexture = 0;
		syncBlockNS = 0;
		noUpdateCount = 0;
		updateSurface.set(false);
		onPrepared.set(false);
		onCompletion.set(false);
		onError.set(false);
		try {
			loader.loadMediaPlayer(videoId, player);
		} catch (IOException e) {
			// Nothing is preparing, so a later play of this id loads it again.
			this.videoId = -1;
			status = State.NONE;
			throw e;
		}
		player.prepareAsync();

		DebugHelper.d("load video", videoId);
		return true;
	}

	private synchronized void seekToSec(final float sec) {
		// Truncated to milliseconds, e.g. 2.5 s seeks to 2500.
		player.seekTo((int) (sec * 1000));
	}

	// baseTimeとの時差を補正する
	private synchronized void correctTime() {
		if (!settings.syncBaseTime) {
			return;
		}

		long nowNS = System.nanoTime();
		if (nowNS < syncBlockNS) {
			return;
		} else if (!MathHelper.between(baseTime, settings.loopFrom + 4.0f, duration - 4.0f)) {
			return;
		}

		// Example: timestamp 12, baseTime 9 gives diff 3, ahead within 5, so it pauses; timestamp
		// 20 seeks back to 9. Either way checks stop for 5 s.
		float diff = Math.abs(baseTime - timestamp);
		if (diff > SYNC_THRESHOLD) {
			syncBlockNS = nowNS + SYNC_INTERVAL_NS;
			if (timestamp > baseTime && diff <= WAIT_THRESHOLD) {
				// baseTimeに合わせる待ちモード
				player.pause();
				status = State.PAUSING;
			} else {
				// 時差が大きい場合は合わせる
				seekToSec(baseTime);
			}
		}
	}

	private synchronized boolean isLoop() {
		return MathHelper.between(settings.loopFrom, 0, duration);
	}

	private synchronized void toStart(boolean seek) {
		// Seeking happens only with baseTime sync on; past the end with no loop point the video
		// ends instead.
		seek = (seek && settings.syncBaseTime);
		boolean remains = baseTime < duration;

		if (remains || isLoop()) {
			if (remains && seek) {
				seekToSec(baseTime);
			}
			player.start();
			// A first start from preparation waits in STARTED for a frame; resumes go straight to
			// PLAYING.
			if (status == State.PREPARING) {
				status = State.STARTED;
			} else {
				status = State.PLAYING;
			}
			syncBlockNS = System.nanoTime() + SYNC_INTERVAL_NS;
		} else {
			toEnd();
		}
	}

	private synchronized void toEnd() {
		if (status != State.ENDED) {
			player.pause();
			status = State.ENDED;
			if (instantListener != null) {
				instantListener.onVideoEnded(videoId, baseTime);
			}
		}
	}

	private synchronized void preparedToStart() {
		if (instantListener != null) {
			// The listener may replace baseTime and fill settings; a loop point at 0 is left to
			// MediaPlayer's own looping.
			baseTime = instantListener.onVideoPrepared(videoId, baseTime, settings);
			if (isLoop() && settings.loopFrom == 0) {
				player.setLooping(true);
			}
		}
		syncBlockNS = System.nanoTime();
		toStart(baseTime > 0);
	}

	private synchronized void updateTexture() {
		// SurfaceTexture timestamps are nanoseconds, converted here to seconds.
		surfaceTexture.updateTexImage();
		surfaceTexture.getTransformMatrix(matrix);
		timestamp = (float) (surfaceTexture.getTimestamp() / 1000000000.0);
		noUpdateCount = 0;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		DebugHelper.d("onPrepared");
		onPrepared.set(true);

		MediaManager.getInstance().unmute();
		muted.set(false);
	}

	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		DebugHelper.d("onCompletion");
		onCompletion.set(true);
	}

	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
		DebugHelper.e("video onError:%d:%d", what, extra);
		onError.set(true);
		// Returning true marks the error handled; the next play clears the player.
		return true;
	}

	@Override
	public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// Only flags the frame; play latches it into the texture.
		if (updateSurface != null) {
			updateSurface.set(true);
		}
	}
}
