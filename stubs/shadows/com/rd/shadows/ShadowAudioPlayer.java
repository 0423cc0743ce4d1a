// Robolectric stand-in (not the real thing) for the native music player behind com.rd.recorder.AudioPlayer; see the class comment.
package com.rd.shadows;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.rd.recorder.AudioPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;

/**
 * Stands in for the native music player (libLiveRecorder) behind the native methods of
 * com.rd.recorder.AudioPlayer. Nothing is decoded: native_setup gives the player a nonzero
 * m_nNativeContext, a data source must be an existing file, its duration is taken from its length
 * as if it were 128 kbit/s audio (length / 16 ms), and start/pause/stop/seekTo drive a position
 * clock on SystemClock. Events reach the player through its postEventFromNative, as native code
 * sends them: MEDIA_PREPARED after prepareAsync, MEDIA_PLAYBACK_COMPLETE at the end (the clock
 * runs on the main looper).
 */
@Implements(value = AudioPlayer.class, isInAndroidSdk = false)
public class ShadowAudioPlayer {

    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;

    private static int nextContext = 1;
    private static ShadowAudioPlayer latest;

    @RealObject
    private AudioPlayer player;

    private Object weakThis;
    private boolean debugable;
    private String dataSource;
    private int duration;
    private boolean prepared;
    private boolean playing;
    private int position;
    private long playStart;
    private int rangeStart;
    private int rangeEnd;
    private boolean autoRepeat;
    private boolean dropFrame;
    private long rateStart;
    private long rateEnd;
    private float rate = 1f;
    private Surface surface;
    private int completions;
    private final Handler clock = new Handler(Looper.getMainLooper());
    private final Runnable endTask = new Runnable() {
        @Override
        public void run() {
            reachEnd();
        }
    };

    public ShadowAudioPlayer() {
        latest = this;
    }

    /** The player made last. */
    public static ShadowAudioPlayer getLatest() {
        return latest;
    }

    /** Robolectric does not reset a custom shadow's static state: call between tests. */
    public static void reset() {
        latest = null;
    }

    private void setContext(int value) {
        ReflectionHelpers.setField(player, "m_nNativeContext", value);
    }

    private void postEvent(int what, int arg1, int arg2) {
        if (weakThis == null) {
            return;
        }
        ReflectionHelpers.callStaticMethod(AudioPlayer.class, "postEventFromNative",
                ClassParameter.from(Object.class, weakThis),
                ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, arg1),
                ClassParameter.from(int.class, arg2),
                ClassParameter.from(Object.class, null));
    }

    private int endPosition() {
        return rangeEnd > rangeStart ? Math.min(rangeEnd, duration) : duration;
    }

    private int currentPosition() {
        if (!playing) {
            return position;
        }
        return (int) Math.min(endPosition(), position + (SystemClock.uptimeMillis() - playStart));
    }

    private void scheduleEnd() {
        clock.removeCallbacks(endTask);
        clock.postDelayed(endTask, Math.max(0, endPosition() - position));
    }

    private synchronized void reachEnd() {
        if (!playing) {
            return;
        }
        if (autoRepeat) {
            position = Math.min(rangeStart, duration);
            playStart = SystemClock.uptimeMillis();
            scheduleEnd();
            return;
        }
        position = endPosition();
        playing = false;
        completions++;
        postEvent(MEDIA_PLAYBACK_COMPLETE, 0, 0);
    }

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected synchronized void native_setup(Object mediaplayer_this, boolean debugable) {
        weakThis = mediaplayer_this;
        this.debugable = debugable;
        synchronized (ShadowAudioPlayer.class) {
            setContext(nextContext++);
        }
    }

    @Implementation
    protected synchronized void native_setVideoSurface(Surface surface) {
        this.surface = surface;
    }

    @Implementation
    protected synchronized void native_setDataSource(String path) throws IOException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new IOException("setDataSource failed: " + path);
        }
        dataSource = path;
        // Unlike a real audio decoder, which reads the duration from the audio itself, this stub
        // takes it from the file length divided by 16. A 16,000-byte file of zeros is therefore
        // accepted as 1000 ms of playable audio.
        duration = (int) (file.length() / 16);
        prepared = false;
        playing = false;
        position = 0;
    }

    @Implementation
    protected synchronized void native_setTimeRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
    }

    @Implementation
    protected synchronized void native_setAutoRepeat(boolean repeat) {
        autoRepeat = repeat;
    }

    @Implementation
    protected synchronized void native_enableDropFrame(boolean enableDropFrame) {
        dropFrame = enableDropFrame;
    }

    @Implementation
    protected synchronized void native_prepareAsync() {
        if (dataSource == null) {
            throw new IllegalStateException("prepareAsync called without a data source");
        }
        prepared = true;
        position = Math.min(rangeStart, duration);
        postEvent(MEDIA_PREPARED, 0, 0);
    }

    @Implementation
    protected synchronized void native_start() {
        if (!prepared) {
            throw new IllegalStateException("start called before prepare");
        }
        if (playing) {
            return;
        }
        if (position >= endPosition()) {
            position = Math.min(rangeStart, duration);
        }
        playing = true;
        playStart = SystemClock.uptimeMillis();
        scheduleEnd();
    }

    @Implementation
    protected synchronized void native_pause() {
        position = currentPosition();
        playing = false;
        clock.removeCallbacks(endTask);
    }

    @Implementation
    protected synchronized void native_stop() {
        playing = false;
        prepared = false;
        position = 0;
        clock.removeCallbacks(endTask);
    }

    @Implementation
    protected synchronized void native_seekTo(int msec) {
        if (!prepared) {
            throw new IllegalStateException("seekTo called before prepare");
        }
        position = Math.max(0, Math.min(msec, endPosition()));
        if (playing) {
            playStart = SystemClock.uptimeMillis();
            scheduleEnd();
        }
    }

    @Implementation
    protected synchronized int native_getCurrentPosition() {
        return currentPosition();
    }

    @Implementation
    protected synchronized int native_getDuration() {
        return duration;
    }

    @Implementation
    protected synchronized boolean native_isPlaying() {
        return playing;
    }

    @Implementation
    protected synchronized void native_setRateRange(long start, long end, float rate) {
        rateStart = start;
        rateEnd = end;
        this.rate = rate;
    }

    @Implementation
    protected static boolean native_getSnapshot(long timeSpan, Bitmap bmp, boolean previous) {
        // An audio source has no picture to take.
        return false;
    }

    @Implementation
    protected synchronized void native_reset() {
        clock.removeCallbacks(endTask);
        dataSource = null;
        duration = 0;
        prepared = false;
        playing = false;
        position = 0;
        rangeStart = 0;
        rangeEnd = 0;
        autoRepeat = false;
    }

    @Implementation
    protected synchronized void native_release() {
        native_reset();
        weakThis = null;
        setContext(0);
    }

    @Implementation
    protected synchronized void native_finalize() {
        native_release();
    }

    // ---- read by tests ----

    public synchronized int getNativeContext() {
        return (Integer) ReflectionHelpers.getField(player, "m_nNativeContext");
    }

    public synchronized String getDataSource() {
        return dataSource;
    }

    public synchronized boolean isPrepared() {
        return prepared;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized int getPosition() {
        return currentPosition();
    }

    public synchronized int getDuration() {
        return duration;
    }

    public synchronized int getRangeStart() {
        return rangeStart;
    }

    public synchronized int getRangeEnd() {
        return rangeEnd;
    }

    public synchronized boolean isAutoRepeat() {
        return autoRepeat;
    }

    public synchronized boolean isDropFrame() {
        return dropFrame;
    }

    public synchronized boolean isDebugable() {
        return debugable;
    }

    public synchronized float getRate() {
        return rate;
    }

    public synchronized long getRateStart() {
        return rateStart;
    }

    public synchronized long getRateEnd() {
        return rateEnd;
    }

    public synchronized Surface getSurface() {
        return surface;
    }

    public synchronized int getCompletions() {
        return completions;
    }
}
