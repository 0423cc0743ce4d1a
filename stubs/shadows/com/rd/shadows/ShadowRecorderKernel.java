// Robolectric stand-in (not the real thing) for the native recorder kernel behind com.rd.recorder.Recorder; see the class comment.
package com.rd.shadows;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.rd.recorder.AudioPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the native recorder kernel (libRdBase / libRecorderKernel / libLiveRecorder) behind
 * the native methods of com.rd.recorder.Recorder. Nothing is encoded: the output named in the start
 * string gets one plain text line per frame or audio buffer received. A local path is created as a
 * file; an rtmp/rtsp url opens no connection and is only counted in memory, and one with no host
 * (rtmp:///live/a) cannot connect: open failed.
 * Codes: 0 = ok; a failure is packed as -(line << 16 | errorNo) with the errorNo of Recorder's
 * error table (2 = open failed, 8 = video encode failed), -1 when no stream is open.
 */
@Implements(className = "com.rd.recorder.Recorder", isInAndroidSdk = false)
public class ShadowRecorderKernel {

    /** Appended by apiRDVideoEncypt, looked for by apiIsRDEncyptVideo. */
    static final byte[] ENCRYPT_MARK = "\n#rd-encrypted\n".getBytes(StandardCharsets.US_ASCII);
    public static final int ENCRYPT_OK = 0;
    public static final int ENCRYPT_ALREADY = 1;
    public static final int ENCRYPT_NO_FILE = -1;
    public static final int ENCRYPT_IO_ERROR = -2;
    public static final int IS_ENCRYPTED = 1;
    public static final int NOT_ENCRYPTED = 0;
    public static final int IS_ENCRYPTED_NO_FILE = -1;

    private static ShadowRecorderKernel latest;
    /** Set by a test: starting a stream throws, as a failing native start can. */
    public static boolean failStart;

    private final Map<Integer, int[]> settings = new TreeMap<>();
    private final List<String> records = new ArrayList<>();
    private final ArrayDeque<Long> frameTimes = new ArrayDeque<>();
    private Writer out;
    private String startString;
    private String output;
    private boolean open;
    private boolean paused;
    private long startTime;
    private long pauseTime;
    private long pausedTotal;
    private long stopTime = -1;
    private int videoFrames;
    private int audioBuffers;
    private long audioSamples;
    private long eglContext;
    private boolean muted;
    private boolean mixAudio;
    private double mixFactor = 1.0;
    private AudioPlayer boundPlayer;
    private Bitmap osd;
    private int osdWidth;
    private int osdHeight;
    private int osdX;
    private int osdY;
    private byte[] previewData;
    private Bitmap customData;
    private byte[] customMask;
    private long countdown;

    public ShadowRecorderKernel() {
        latest = this;
    }

    /** The kernel of the Recorder made last. */
    public static ShadowRecorderKernel getLatest() {
        return latest;
    }

    /** Robolectric does not reset a custom shadow's static state: call between tests. */
    public static void reset() {
        latest = null;
        failStart = false;
    }

    private static int error(int errorNo) {
        return -((1 << 16) | errorNo);
    }

    private long now() {
        return SystemClock.uptimeMillis();
    }

    /** Recorded time in ms, pauses left out. */
    private long recordedTime() {
        if (startTime == 0) {
            return 0;
        }
        long end = stopTime >= 0 ? stopTime : (paused ? pauseTime : now());
        return end - startTime - pausedTotal;
    }

    private void record(String line) {
        records.add(line);
        if (out != null) {
            try {
                out.write(line);
                out.write('\n');
                out.flush();
            } catch (IOException e) {
                records.add("write failed " + e.getMessage());
            }
        }
    }

    private String osdText() {
        return osd == null ? "" : " osd=" + osdWidth + "x" + osdHeight + "@" + osdX + "," + osdY;
    }

    @Implementation
    protected synchronized int initialize(int type, int[] params) {
        if (type == 8) {
            if (open) {
                stopStreamTransmission(null);
            }
            settings.clear();
            return 0;
        }
        if (params == null) {
            return -1;
        }
        settings.put(type, params.clone());
        return 0;
    }

    @Implementation
    protected synchronized int initializeTransmit(long eglContext) {
        this.eglContext = eglContext;
        return 0;
    }

    @Implementation
    protected synchronized int uninitializeTransmit() {
        eglContext = 0;
        return 0;
    }

    @Implementation
    protected synchronized int startStreamTransmission(String path, int colorFormat, long eglContext, AudioPlayer player) {
        if (failStart) {
            throw new IllegalStateException("start failed");
        }
        if (open) {
            return error(2);
        }
        String[] fields = path == null ? new String[0] : path.split("\\|", -1);
        String target = fields.length > 2 ? fields[2] : "";
        if (target.isEmpty()) {
            return error(2);
        }
        if (target.contains(":///")) {
            return error(2);
        }
        if (!target.contains("://")) {
            try {
                out = new FileWriter(new File(target));
            } catch (IOException e) {
                return error(2);
            }
        }
        startString = path;
        output = target;
        boundPlayer = player != null ? player : boundPlayer;
        records.clear();
        frameTimes.clear();
        videoFrames = 0;
        audioBuffers = 0;
        audioSamples = 0;
        pausedTotal = 0;
        paused = false;
        stopTime = -1;
        startTime = now();
        open = true;
        record("start " + path + " colorFormat=" + colorFormat);
        for (Map.Entry<Integer, int[]> e : settings.entrySet()) {
            record("setting " + e.getKey() + " " + Arrays.toString(e.getValue()));
        }
        return 0;
    }

    @Implementation
    protected synchronized int pauseStreamTransmission(AudioPlayer player) {
        if (!open) {
            return -1;
        }
        if (!paused) {
            pauseTime = now();
            paused = true;
            record("pause t=" + recordedTime());
        }
        return (int) recordedTime();
    }

    @Implementation
    protected synchronized int continueStreamTransmission(AudioPlayer player) {
        if (!open) {
            return -1;
        }
        if (paused) {
            pausedTotal += now() - pauseTime;
            paused = false;
            record("continue t=" + recordedTime());
        }
        return (int) recordedTime();
    }

    @Implementation
    protected synchronized int stopStreamTransmission(AudioPlayer player) {
        if (!open) {
            return -1;
        }
        if (paused) {
            pausedTotal += now() - pauseTime;
            paused = false;
        }
        stopTime = now();
        record("stop t=" + recordedTime() + " video=" + videoFrames + " audio=" + audioBuffers
                + " samples=" + audioSamples);
        open = false;
        int result = 0;
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                result = error(2);
            }
            out = null;
        }
        return result;
    }

    private void frameReceived() {
        long t = now();
        frameTimes.addLast(t);
        while (!frameTimes.isEmpty() && frameTimes.peekFirst() <= t - 1000) {
            frameTimes.removeFirst();
        }
        videoFrames++;
    }

    @Implementation
    protected synchronized int videoTextureEncodeAndTransmit(boolean isFaceFront, int textureId, long timestamp,
                                                             float[] texMtx, int[] previewSize) {
        if (!open) {
            return -1;
        }
        if (paused) {
            return 1;
        }
        StringBuilder size = new StringBuilder();
        for (int i = 0; previewSize != null && i < previewSize.length; i++) {
            size.append(i == 0 ? "" : "x").append(previewSize[i]);
        }
        frameReceived();
        record("video t=" + recordedTime() + " ts=" + timestamp + " tex=" + textureId + " size=" + size
                + " front=" + isFaceFront + osdText());
        return videoFrames;
    }

    @Implementation
    protected synchronized int videoEncodeAndTransmit() {
        if (!open) {
            return -1;
        }
        if (previewData == null) {
            return error(8);
        }
        if (paused) {
            return 1;
        }
        frameReceived();
        record("video t=" + recordedTime() + " bytes=" + previewData.length + osdText());
        return videoFrames;
    }

    @Implementation
    protected synchronized int audioEncodeAndTransmit(short[] rawBuffer, int length) {
        if (!open) {
            return -1;
        }
        if (length <= 0 || rawBuffer == null) {
            return 0;
        }
        if (paused) {
            return 1;
        }
        audioBuffers++;
        audioSamples += length;
        record("audio t=" + recordedTime() + " samples=" + length + (muted ? " muted" : ""));
        return audioBuffers;
    }

    @Implementation
    protected synchronized int getRecordUploadedTime() {
        return (int) recordedTime();
    }

    @Implementation
    protected synchronized int getRecordFps() {
        long t = now();
        int count = 0;
        for (Long frame : frameTimes) {
            if (frame > t - 1000) {
                count++;
            }
        }
        return count;
    }

    @Implementation
    protected synchronized int setAudioMute(boolean isMute) {
        muted = isMute;
        if (open) {
            record("mute " + isMute);
        }
        return 0;
    }

    @Implementation
    protected synchronized void enableMixAudio(boolean enable) {
        mixAudio = enable;
        if (open) {
            record("mix " + enable);
        }
    }

    @Implementation
    protected synchronized void setMixAudioFactor(double factor) {
        mixFactor = factor;
        if (open) {
            record("mixfactor " + factor);
        }
    }

    @Implementation
    protected synchronized int onBind(AudioPlayer readPCM) {
        boundPlayer = readPCM;
        if (open) {
            record("bind " + (readPCM != null));
        }
        return 0;
    }

    @Implementation
    protected synchronized int updateOSD(Bitmap data, int x, int y) {
        osd = data;
        osdWidth = data == null ? 0 : data.getWidth();
        osdHeight = data == null ? 0 : data.getHeight();
        osdX = x;
        osdY = y;
        return 0;
    }

    @Implementation
    protected synchronized void setCameraPreviewData(byte[] buffer) {
        previewData = buffer;
    }

    @Implementation
    protected synchronized void setCustomData(Bitmap data, byte[] mask) {
        customData = data;
        customMask = mask;
    }

    @Implementation
    protected synchronized int setCountdownTime(long countdown) {
        this.countdown = countdown;
        return 0;
    }

    private static boolean hasMark(File file) throws IOException {
        if (file.length() < ENCRYPT_MARK.length) {
            return false;
        }
        byte[] tail = new byte[ENCRYPT_MARK.length];
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            f.seek(file.length() - tail.length);
            f.readFully(tail);
        }
        return Arrays.equals(tail, ENCRYPT_MARK);
    }

    @Implementation
    protected static int apiRDVideoEncypt(String path) {
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            return ENCRYPT_NO_FILE;
        }
        try {
            if (hasMark(file)) {
                return ENCRYPT_ALREADY;
            }
            try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
                f.seek(f.length());
                f.write(ENCRYPT_MARK);
            }
            return ENCRYPT_OK;
        } catch (IOException e) {
            return ENCRYPT_IO_ERROR;
        }
    }

    @Implementation
    protected static int apiIsRDEncyptVideo(String path) {
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            return IS_ENCRYPTED_NO_FILE;
        }
        try {
            return hasMark(file) ? IS_ENCRYPTED : NOT_ENCRYPTED;
        } catch (IOException e) {
            return IS_ENCRYPTED_NO_FILE;
        }
    }

    // ---- read by tests ----

    public synchronized int[] getSetting(int type) {
        int[] values = settings.get(type);
        return values == null ? null : values.clone();
    }

    public synchronized List<String> getRecords() {
        return new ArrayList<>(records);
    }

    public synchronized String getStartString() {
        return startString;
    }

    public synchronized String getOutput() {
        return output;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public synchronized int getVideoFrames() {
        return videoFrames;
    }

    public synchronized int getAudioBuffers() {
        return audioBuffers;
    }

    public synchronized long getAudioSamples() {
        return audioSamples;
    }

    public synchronized long getEglContext() {
        return eglContext;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public synchronized boolean isMixAudio() {
        return mixAudio;
    }

    public synchronized double getMixFactor() {
        return mixFactor;
    }

    public synchronized AudioPlayer getBoundPlayer() {
        return boundPlayer;
    }

    public synchronized Bitmap getOsd() {
        return osd;
    }

    public synchronized byte[] getPreviewData() {
        return previewData;
    }

    public synchronized Bitmap getCustomData() {
        return customData;
    }

    public synchronized byte[] getCustomMask() {
        return customMask;
    }

    public synchronized long getCountdown() {
        return countdown;
    }
}
