package com.rd.recorder;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class AudioPlayer {

	public static final native void native_init();

	public AudioPlayer() {
		native_init();
	}

	private int m_nNativeContext; // accessed by native methods

	public void setEnableDropFrame(boolean enableDropFrame) {
		this.enableDropFrame = enableDropFrame;
	}

	private boolean enableDropFrame;

	public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
		openSource(path, false);
	}

	public void setAutoRepeat(boolean repeat) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
		native_setAutoRepeat(repeat);
	}

	public void setTimeRange(int start, int end) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
		native_setTimeRange(start, end);
	}

	private void openSource(String path, boolean mustSetSurface) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
		// Leading and trailing whitespace is dropped before the path reaches native code, so "
		// a.mp3 " and "a.mp3" open the same source.
		path = path.trim();
		// The event handler and native setup have to exist before the context check below, because
		// native_setup is the step expected to fill m_nNativeContext; when it stays 0, no source
		// is opened and no exception is raised.
		initEventHandler();

		if (m_nNativeContext != 0) {
			// The drop-frame flag is sent before the data source is set, so setEnableDropFrame
			// only takes effect if it is called before setDataSource.
			native_enableDropFrame(enableDropFrame);
			native_setDataSource(path);
		}
	}

	/**
	 * Events go to the looper of the calling thread, falling back to the main looper; with
	 * neither, eventHandler stays null and every native event and progress tick is silently
	 * discarded.
	 */
	private void initEventHandler() {
		Looper looper;
		if ((looper = Looper.myLooper()) != null) {
			eventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			eventHandler = new EventHandler(this, looper);
		} else {
			eventHandler = null;
		}

		// Native setup keeps a weak reference to this object
		native_setup(new WeakReference<AudioPlayer>(this), RecorderManager.isDebugable());
	}

	private final native void native_setup(Object mediaplayer_this, boolean debugable);

	private native void native_setVideoSurface(Surface surface);

	private Surface surface;

	private native void native_setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

	private native void native_setTimeRange(int start, int end);

	private native void native_setAutoRepeat(boolean repeat);

	private native void native_release();

	private native void native_reset();

	/**
	 * Native state is freed here only when a native context exists; a player running on the
	 * MediaPlayer fallback has nothing native to free.
	 */
	protected void finalize() {
		if (m_nNativeContext != 0) {
			native_finalize();
		}
	}

	private final native void native_finalize();

	/**
	 * called by native code to post event.
	 * 
	 * @param mediaPlayer_ref
	 * @param what
	 * @param arg1
	 * @param arg2
	 * @param obj
	 */
	private static void postEventFromNative(Object mediaPlayer_ref, int what, int arg1, int arg2, Object obj) {
		// Native code holds only the weak reference, so an event that arrives after this player is
		// collected is dropped instead of keeping the player alive.
		AudioPlayer mp = (AudioPlayer) ((WeakReference<?>) mediaPlayer_ref).get();
		if (mp == null) {
			return;
		}

		if (mp.eventHandler != null) {
			mp.eventHandler.sendMessage(mp.eventHandler.obtainMessage(what, arg1, arg2, obj));
		}
	}

	@SuppressLint("HandlerLeak")
	private class EventHandler extends Handler {
		private AudioPlayer mp;

		public EventHandler(AudioPlayer mp, Looper looper) {
			super(looper);
			this.mp = mp;
		}

		@Override
		public void handleMessage(Message msg) {
			// Once the native context is 0, every queued event is dropped, including prepared and
			// completion callbacks still waiting in the queue.
			if (mp.m_nNativeContext == 0) {
				Log.w("RdAudioPlayer", "mediaplayer went away with unhandled events");
				return;
			}
			switch (msg.what) {
			case MEDIA_NOP:
				return;

			case MEDIA_PREPARED:
				if (onPreparedListener != null) {
					onPreparedListener.onPrepared(mp);
				}
				// RecorderManager is told about the prepared player whether or not a prepared
				// listener is set.
				RecorderManager.bindAudioPlayer(AudioPlayer.this);
				return;

			case MEDIA_PLAYBACK_COMPLETE:
				if (onCompletionListener != null) {
					onCompletionListener.onCompletion(mp);
				}
				// Progress polling ends at completion, so no progress callbacks arrive after the
				// end of playback until start is called again.
				removeCallbacks(progressRunnable);
				return;

			case MEDIA_SET_VIDEO_SIZE:
				if (onVideoSizeChangedListener != null) {
					onVideoSizeChangedListener.onVideoSizeChanged(mp, msg.arg1, msg.arg2);
				}
				return;

			case MEDIA_ERROR:
				Log.e("RdAudioPlayer", "Error (" + msg.arg1 + "," + msg.arg2 + ")");
				// The listener's return value is stored but never acted on; progress polling stops
				// whether or not the error was handled.
				boolean error_was_handled = false;
				if (onErrorListener != null) {
					error_was_handled = onErrorListener.onError(mp, msg.arg1, msg.arg2);
				}
				removeCallbacks(progressRunnable);
				return;

			case MEDIA_INFO:
				// Track-lagging info is still passed to the listener; only its log line is left
				// out, since it can repeat often.
				if (msg.arg1 != MEDIA_INFO_VIDEO_TRACK_LAGGING) {
					Log.i("RdAudioPlayer", "Info (" + msg.arg1 + "," + msg.arg2 + ")");
				}
				if (onInfoListener != null) {
					onInfoListener.onInfo(mp, msg.arg1, msg.arg2);
				}
				// No real default action so far.
				return;

			default:
				Log.e("RdAudioPlayer", "Unknown message type " + msg.what);
			}
		}
	}

	private static final int MEDIA_NOP = 0;
	private static final int MEDIA_PREPARED = 1;
	private static final int MEDIA_PLAYBACK_COMPLETE = 2;
	private static final int MEDIA_SET_VIDEO_SIZE = 5;
	private static final int MEDIA_ERROR = 100;
	private static final int MEDIA_INFO = 200;

	/**
	 * A bad interleaving error was reported by the source. It may indicate that
	 * the file is corrupted.
	 */
	public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;

	/** The media cannot be seeked (e.g live stream) */
	public static final int MEDIA_INFO_NOT_SEEKABLE = 801;

	/**
	 * New media metadata is available.
	 */
	public static final int MEDIA_INFO_METADATA_UPDATE = 802;
	public static final int MEDIA_INFO_UNKNOWN = 1;

	public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;

	/**
	 * MediaPlayer is temporarily pausing playback internally in order to buffer
	 * more data.
	 */
	public static final int MEDIA_INFO_BUFFERING_START = 701;

	/**
	 * MediaPlayer is resuming playback after filling buffers.
	 */
	public static final int MEDIA_INFO_BUFFERING_END = 702;

	private native boolean native_isPlaying();

	/**
	 * Each control method below prefers the native player whenever m_nNativeContext is nonzero,
	 * and uses mediaPlayer only as a fallback; when both are missing, the call does nothing.
	 */
	public void prepareAsync() throws IllegalStateException {

		if (m_nNativeContext != 0) {
			native_prepareAsync();
		} else {
			if (mediaPlayer != null) {
				mediaPlayer.prepareAsync();
			}
		}
	}

	private native void native_prepareAsync();

	/**
	 * Pending progress ticks are removed before the player is reset, so no stale position is
	 * reported after the reset.
	 */
	public void reset() {
		logDebug("reset");
		if (eventHandler != null) {
			eventHandler.removeCallbacks(progressRunnable);
		}

		if (m_nNativeContext != 0) {
			native_reset();
		} else {
			if (mediaPlayer != null) {
				mediaPlayer.reset();
			}
		}
	}

	/**
	 * Releases resources associated with this AudioPlayer object. After calling
	 * it, the AudioPlayer object is not usable anymore.
	 */
	public void release() {
		logDebug("release");
		// Listeners are cleared first, so any event still queued is delivered to no callback.
		onCompletionListener = null;
		onErrorListener = null;
		onInfoListener = null;
		onPreparedListener = null;
		onVideoSizeChangedListener = null;
		if (m_nNativeContext != 0) {
			native_release();
		} else {
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
		}
		if (eventHandler != null) {
			eventHandler.removeCallbacks(progressRunnable);
		}
		this.surface = null;
		this.surfaceHolder = null;
		System.gc();
	}

	public boolean isPlaying() {
		if (m_nNativeContext != 0) {
			return native_isPlaying();
		} else {
			if (mediaPlayer != null) {
				return mediaPlayer.isPlaying();
			}
		}
		return false;
	}

	public void start() throws IllegalStateException {
		logDebug("start");
		if (m_nNativeContext != 0) {
			native_start();
			if (eventHandler != null) {
				// The first progress tick comes 100 ms after start; after that, progressRunnable
				// reposts itself every 300 ms.
				eventHandler.postDelayed(progressRunnable, 100);
			}
		} else {
			if (mediaPlayer != null) {
				mediaPlayer.start();
				if (eventHandler != null) {
					eventHandler.postDelayed(progressRunnable, 100);
				}
			}
		}
	}

	private native void native_start();

	public void pause() throws IllegalStateException {
		logDebug("pause");
		if (m_nNativeContext != 0) {
			native_pause();
			if (eventHandler != null) {
				eventHandler.removeCallbacks(progressRunnable);
			}
		} else {
			if (mediaPlayer != null) {
				mediaPlayer.pause();
				if (eventHandler != null) {
					eventHandler.removeCallbacks(progressRunnable);
				}
			}
		}
	}

	private native void native_pause();

	public void stop() throws IllegalStateException {
		logDebug("stop");
		if (m_nNativeContext != 0) {
			native_stop();
			if (eventHandler != null) {
				eventHandler.removeCallbacks(progressRunnable);
			}
		} else {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				if (eventHandler != null) {
					eventHandler.removeCallbacks(progressRunnable);
				}
			}
		}
	}

	private native void native_stop();

	/**
	 * Seeks to specified time position.
	 * 
	 * @param msec
	 *            the offset in milliseconds from the start to seek to
	 * @throws IllegalStateException
	 *             if the internal player engine has not been initialized
	 */
	public void seekTo(int msec) throws IllegalStateException {
		logDebug("seekTo:" + msec);

		if (m_nNativeContext != 0) {
			native_seekTo(msec);
		} else {
			if (mediaPlayer != null) {
				mediaPlayer.seekTo(msec);
			}
		}
	}

	/**
	 * Gets the current playback position.
	 * 
	 * @return the current position in milliseconds, -1 if no player is available
	 */
	public int getCurrentPosition() {
		if (m_nNativeContext != 0) {
			return native_getCurrentPosition();
		} else {
			if (mediaPlayer != null) {
				return mediaPlayer.getCurrentPosition();
			}
			// -1 marks "no player" and is different from a valid position of 0.
			return -1;
		}
	}

	/**
	 * Gets the duration of the file.
	 * 
	 * @return the duration in milliseconds, 0 if no player is available
	 */
	public int getDuration() {
		if (m_nNativeContext != 0) {
			return native_getDuration();
		} else {
			if (mediaPlayer != null) {
				return mediaPlayer.getDuration();
			}
			return 0;
		}
	}

	private native void native_seekTo(int msec) throws IllegalStateException;

	private native int native_getCurrentPosition();

	private native int native_getDuration();

	private native void native_setRateRange(long start, long end, float rate);

	private static synchronized native boolean native_getSnapshot(long timeSpan, Bitmap bmp, boolean previous);

	private native void native_enableDropFrame(boolean enableDropFrame);

	public interface OnPreparedListener {
		/**
		 * Called when the media file is ready for playback.
		 * 
		 * @param mp
		 *            the player that is ready for playback
		 */
		void onPrepared(AudioPlayer mp);
	}

	public interface OnCompletionListener {
		/**
		 * Called when the end of a media source has been reached during
		 * playback.
		 * 
		 * @param mp
		 *            the player that reached the end of the file
		 */
		void onCompletion(AudioPlayer mp);
	}

	public interface OnErrorListener {
		/**
		 * Called to indicate an error.
		 * 
		 * @param mp
		 *            the player the error pertains to
		 * @param what
		 *            the type of error that has occurred
		 * @param extra
		 *            an extra code, specific to the error
		 * 
		 * @return True if the method handled the error, false if it didn't.
		 */
		boolean onError(AudioPlayer mp, int what, int extra);
	}

	/**
	 * Interface definition for a callback to be invoked to communicate some
	 * info and/or warning about the media or its playback.
	 */
	public interface OnInfoListener {
		/**
		 * Called to indicate an info or a warning.
		 * 
		 * @param mp
		 *            the player the info pertains to.
		 * @param what
		 *            the type of info or warning.
		 * @param extra
		 *            an extra code, specific to the info.
		 * 
		 * @return True if the method handled the info, false if it didn't.
		 */
		boolean onInfo(AudioPlayer mp, int what, int extra);
	}

	private interface OnVideoSizeChangedListener {
		/**
		 * Called to indicate the video size.
		 * 
		 * @param mp
		 *            the player associated with this callback
		 * @param width
		 *            the width of the video
		 * @param height
		 *            the height of the video
		 */
		void onVideoSizeChanged(AudioPlayer mp, int width, int height);
	}

	private interface OnBufferingUpdateListener {
		/**
		 * @param mp
		 *            the player the update pertains to
		 * @param percent
		 *            the percentage (0-100) of the content that has been
		 *            buffered
		 */
		void onBufferingUpdate(AudioPlayer mp, int percent);
	}

	private SurfaceHolder surfaceHolder;

	private MediaPlayer mediaPlayer;

	private OnPreparedListener onPreparedListener;

	private OnCompletionListener onCompletionListener;

	private OnErrorListener onErrorListener;


	public void setOnPreparedListener(OnPreparedListener listener) {
		onPreparedListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		onCompletionListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		onErrorListener = listener;
	}

	public interface onProgressListener {
		public void onProgress(int progress);
	}

	private onProgressListener progressListener;

	public void setProgressListener(onProgressListener listener) {
		progressListener = listener;
	}

	/**
	 * Each tick removes itself before reposting, so a second start call cannot leave two polling
	 * chains running; a chain ends only through removeCallbacks in pause, stop, reset, release,
	 * completion or error.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (progressListener != null) {
				progressListener.onProgress(getCurrentPosition());
			}
			if (eventHandler != null) {
				eventHandler.removeCallbacks(this);
				eventHandler.postDelayed(this, 300);
			}
		}
	};


	private OnInfoListener onInfoListener;

	public void setOnInfoListener(OnInfoListener listener) {
		onInfoListener = listener;
	}

	private EventHandler eventHandler;
	private OnVideoSizeChangedListener onVideoSizeChangedListener;

	private void logDebug(String string) {
		if (RecorderManager.isDebugable()) {
			Log.d("RdAudioPlayer", string);
		}
	}

}
