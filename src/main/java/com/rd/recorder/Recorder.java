/*
 * Drives a native recording and streaming engine from Java. Each configuration setter passes an
 * int array to the native initialize call under its own type code. Start, stop and per-frame
 * encode work runs on a dedicated HandlerThread, through messages that handleMessage dispatches.
 * startRecord builds a pipe-separated parameter string and posts it; startStream then calls the
 * native start on the worker and marks recording on success. Camera buffers and texture frames are
 * queued as coalesced messages and encoded natively; failures are mapped through ERROR_TABLE, stop
 * the stream and are reported both to the callback Handler and by broadcast. The recording,
 * started and stopping flags are shared between caller threads and the worker, and release ends
 * the worker thread.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.AudioConfig;
import com.rd.recorder.PreviewParams;
import com.rd.recorder.util.FileLogger;

import java.security.InvalidParameterException;
import java.util.Locale;

@SuppressLint("NewApi")
class Recorder implements Handler.Callback {
    private int m_nNativeHandle;

    /**
     * Receives the result messages posted by notifyResult; release sets it to null, so later
     * failures post nothing to it.
     */
    private Handler callbackHandler;
    private Context context;
    private EGLContext eglContext;
    private int textureId;
    private boolean recording;
    private boolean started;
    /**
     * Used in the worker thread's name, as the first field of the start parameter string and in
     * the stop result broadcast.
     */
    private int recordId = 0;
    /**
     * startRecord accepts only 1 and 2; the error paths also pick different fallback codes for
     * each of these two types.
     */
    private int recordType = 0;
    public int getRecordType() {
        return recordType;
    }
    private int pendingMode;

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }


    private String sourceUrl = null;
    private String sourceParams = "";
    private double playbackSpeed = 1.0;

    /**
     * 停止中
     */
    private boolean stopping;
    /**
     * Passed to startStreamTransmission on each start; -1 makes initTransmit wait for an
     * EGLContext and pass its handle to initializeTransmit.
     */
    private int colorFormat = ImageFormat.NV21;
    private HandlerThread handlerThread;
    /**
     * Start, stop and encode calls all run on this handler's thread, so for one recorder they
     * never overlap with each other.
     */
    private Handler workerHandler;


    /*
     * 获取颜色格式
     */
    int getColorFormat() {
        return colorFormat;
    }

    /**
     * 设置颜色格式
     */
    void setColorFormat(int colorFormat) {
        // Only NV21 (17) is accepted, or -1 when the API level is at least Jelly Bean MR2. Any other
        // value throws and keeps the previous format.
        boolean invalid = colorFormat != ImageFormat.NV21
                && !(colorFormat == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
        if (invalid) {
            throw new InvalidParameterException("颜色空间不支持");
        }

        this.colorFormat = colorFormat;
    }

    /**
     * 设置EGLContext，其他线程可以共享此环境
     */
    void setEglContext(EGLContext context) {
        eglContext = context;
    }

    void initTransmit() {
        // Does anything only for color format -1 on API 18 and later; in every other case nothing
        // is initialized here.
        if (getColorFormat() == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // 等待EGLContext被设置
            while (true) {
                // Spins on the caller's thread, with no sleep between checks, until setEglContext
                // supplies a context or the color format changes away from -1.
                if (getColorFormat() == -1 && eglContext == null) {
                } else {
                    break;
                }
            }
            long handle;
            // getNativeHandle exists from API 21; earlier versions use the int-based getHandle,
            // widened to long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                handle = eglContext.getNativeHandle();
            } else {
                handle = eglContext.getHandle();
            }
            initializeTransmit(handle);
        }
    }

    native int uninitializeTransmit();

    private native int initializeTransmit(long eglContext);

    void setTextureId(int textureId) {
        synchronized (this) {
            this.textureId = textureId;
        }
    }

    private void setRecording(boolean recording) {
        synchronized (this) {
            this.recording = recording;
        }
    }

    boolean isRecording() {
        synchronized (this) {
            return recording;
        }
    }

    boolean isStarted() {
        synchronized (this) {
            return started;
        }
    }

    void setStarted(boolean started) {
        this.started = started;
    }

    private boolean localOnly = false;

    /**
     * 为true时不启动推流
     */
    void setLocalOnly(boolean local) {
        // When true, startStream skips startStreamTransmission and posts a stop instead of
        // dispatching a start event.
        localOnly = local;
    }

    private native int initialize(int type, int[] params);


    /**
     * 启用混音
     */
    public native void enableMixAudio(boolean enable);


    /**
     * 增益
     */
    private native void setMixAudioFactor(double factor);


    public void setMixFactor(int factor) {
        // factor is a percentage: 50 becomes a gain of 0.5, and 150 becomes 1.5.
        setMixAudioFactor(factor/100.0);
    }

    private int bufferSize = 10000;
    private final int defaultLimit = 10000;

    /**
     * 设置缓冲区
     */
    private int setBufferTime() {
        // Sends RecorderManager's packet timeout as setting type 9; startStream calls this after
        // each native start.
        return initialize(9, new int[]{RecorderManager.packetTimeout()});
    }

    void setVideoFlip(boolean horizontal) {
        initialize(6, new int[] { horizontal ? 1 : 0 });
    }

    void setPreviewParams(final PreviewParams params) {
        if (params != null) {
            int result = initialize(3, params.getParams());
            if (result != 0) {
                LogUtil.e("Recorder", "配置了无效视频参数！");
            }
        }

        // The front-mirror flag is sent even when params is null, so every call refreshes it.
        initialize(10, new int[]{RecorderManager.getSharedConfig().isEnableFrontMirror() ? 1 : 0});
    }

    void setAudioConfig(final AudioConfig config) {
        if (config != null) {
            int result = initialize(2, config.getConfiguration());
            if (result != 0) {
                LogUtil.e("Recorder", "配置了无效音频参数！");
            }
        }
    }

    void setRotation(int rotation) {
        initialize(5, new int[] { rotation });
    }

    public native int onBind(AudioPlayer player);

    /**
     * Runs on the worker thread for MSG_WHAT_START_STREAM, taking the parameter string that
     * startRecord built.
     */
    private void startStream(final String path) {
        boolean mixAudio = false;
        // Starts as a failure, so a start that throws before its result is assigned fails.
        int flag = -1;
        String resultInfo = "";
        // The body runs exactly once; it holds no break or continue.
        do {
            try {
                if (!localOnly) {
                    // The EGL handle argument is always 0 here; the mix settings are applied only
                    // after the start call returns.
                    flag = startStreamTransmission(path, getColorFormat(), 0, RecorderManager.getAudioPlayer());
                    setBufferTime();
                    mixAudio = RecorderManager.isEnableMixAudio();
                    enableMixAudio(RecorderManager.isEnableMixAudio());
                    if (mixAudio)
                        setMixFactor(RecorderManager.getMixFactor());
                }
            } catch (Exception e) {

                LogUtil.i(toString(), "onStartRecordException" + e.getMessage());
                FileLogger.writeLog(toString() + "onStartRecord:Exception：" + resultInfo + "ex-" + e.toString());
                e.printStackTrace();
                resultInfo = e.getMessage();
            }

            // Any non-zero native result counts as failure; an exception thrown by the start
            // leaves flag at -1 and also lands here.
            if (flag != 0) {
                ErrorResult error = findError(flag);
                if (error != null) {

                    LogUtil.e(toString(), "onStartRecordException" + error.message + "-" + error.appResult);
                    resultInfo = error.message;
                    flag = error.appResult;
                    FileLogger.writeLog(toString() + "//11-onStartRecord:" + flag + "-" + resultInfo);
                } else {
                    if (recordType == 1) {
                        flag = -8;
                    }
                }

                FileLogger.writeLog(toString() + "onStartRecord:" + flag);

                synchronized (Recorder.this) {
                    started = false;
                }

                FileLogger.writeLog(toString() + "onStartRecord:" + started);
            } else {
                // Success is reported to listeners as 1, not as the native 0.
                flag = 1;
                setRecording(true);
            }

            // started is cleared on both paths, so it only spans the time between startRecord and
            // the worker finishing this method.
            synchronized (Recorder.this) {
                started = false;
            }

            // With localOnly, flag stays -1 and recording is never set, so the stop posted here
            // reaches doStop, which finds nothing recording and only clears stopping.
            if (localOnly) {
                requestStop(false);
            } else {
                RecorderManager.dispatchEvent(recordType, flag, resultInfo);
            }
        } while (false);
    }

    /**
     * Returns false if a stop is already pending; otherwise it queues a stop on the worker and
     * returns true.
     */
    boolean requestStop(boolean cancel) {
        synchronized (this) {
            if (stopping) {
                return false;
            }
            stopping = true;
            if (workerHandler != null) {
                // Cancels the periodic status messages and any earlier pending stop, so only this
                // stop runs.
                workerHandler.removeMessages(MSG_WHAT_LIVE_UPLOAD_TIME);
                workerHandler.removeMessages(MSG_WHAT_STOP_RECORD);
                // cancel false puts 1 in arg1, so doStop runs with interrupted true and sends no
                // result broadcast; cancel true puts 0, which sends it.
                workerHandler.obtainMessage(MSG_WHAT_STOP_RECORD, cancel ? 0 : 1, cancel ? 0 : 1).sendToTarget();
            }
            return true;
        }
    }

    /**
     * Stops the native stream on the worker thread and, unless interrupted, broadcasts a record
     * result with the mapped code.
     */
    protected void doStop(boolean interrupted) {
        synchronized (this) {
            // Clearing stopping here, when there is nothing to stop, lets a later requestStop post
            // again.
            if (!recording) {
                stopping = false;
                return;
            }
        }
        String resultInfo = "";
        // Both frame message kinds are dropped first, so none of them runs after the native stop
        // on this thread.
        workerHandler.removeMessages(MSG_WHAT_ONFRAME_READ);
        workerHandler.removeMessages(MSG_WHAT_ONFRAME_ACTION);
        int flag = stopStreamTransmission(RecorderManager.getAudioPlayer());
        setRecording(false);
        if (!interrupted) {
            int ecode = -1;
            // Negative results map through findError; 1 reports code 4, and 0 or any other
            // positive value reports 1.
            if (flag < 0) {
                ErrorResult error = findError(flag);
                if (error != null) {
                    resultInfo = error.message;
                    ecode = error.appResult;
                }
            } else if (flag == 1) {
                ecode = 4;
            } else {
                ecode = 1;
            }
            Intent response = RecorderMessageReceiver.createRecordResultIntent(
                    recordId,
                    recordType,
                    ecode,
                    resultInfo);

            context.sendBroadcast(response);
        }

        started = false;
        synchronized (this) {
            stopping = false;
        }
    }

    private native int startStreamTransmission(String path, int colorFormat, long eglContext, AudioPlayer player);
    public native int pauseStreamTransmission(AudioPlayer player);
    public native int continueStreamTransmission(AudioPlayer player);
    private native int stopStreamTransmission(AudioPlayer player);
    private native void setCameraPreviewData(byte[] buffer);
    private native void setCustomData(Bitmap data, byte[] mask);

    /**
     * Hands the camera buffer to the native side at once and queues one READ message to encode it;
     * it does nothing while not recording.
     */
    void onPreviewData(byte[] buffer) {
        synchronized (this) {
            if (recording && workerHandler != null) {
                setCameraPreviewData(buffer);
                // Coalesces frames: if the worker lags, only one READ stays queued, and it encodes
                // whatever buffer was set last.
                workerHandler.removeMessages(MSG_WHAT_ONFRAME_READ);
                workerHandler.sendEmptyMessage(MSG_WHAT_ONFRAME_READ);
            }
        }
    }

    /**
     * Carries the texture matrix and preview size of one texture frame from onVideoFrame to
     * handleEncode; it stores the arrays as given, without copying them.
     */
    private static class FrameData {
        float[] texMatrix;
        int[] previewSize;

        public FrameData(float[] texMatrix, int[] previewSize) {
            this.texMatrix = texMatrix;
            this.previewSize = previewSize;
        }
    }

    private boolean paused = false;

    public boolean isPaused() {
        synchronized (this) {
            return paused;
        }
    }

    /**
     * 中断录制
     */
    int pause() {
        // Returns -1 without calling native code when not recording; otherwise it clears queued
        // READ frames and sets paused before the native pause.
        if (isRecording()) {
            workerHandler.removeMessages(MSG_WHAT_ONFRAME_READ);
            paused = true;
            int nPauseStatus = pauseStreamTransmission(RecorderManager.getAudioPlayer());
            LogUtil.e("onLivePause", nPauseStatus + "...");
            return nPauseStatus;
        } else {
            return -1;
        }
    }

    /**
     * 恢复录制
     */
    int resume() {
        // Returns -1 unless paused; paused is cleared before the native call, whatever that call
        // returns.
        if (isPaused()) {
            paused = false;
            return continueStreamTransmission(RecorderManager.getAudioPlayer());
        }
        return -1;
    }

    /**
     * 编码并发送一帧
     */
    private void handleEncode(Message message) {
        // Frames that arrive after recording has stopped are dropped without being encoded.
        if (isRecording()) {
            int ret;
            if (message.what == MSG_WHAT_ONFRAME_ACTION) {
                // Masking arg2 stops sign extension. For timestamp 0x180000000, arg1 is 1 and arg2
                // is -2147483648; the mask restores 0x80000000, so the result is 6442450944 again.
                long timestamp = (((long)message.arg1) << 32) | (message.arg2 & 0xffffffffL);
                FrameData frameData = (FrameData) message.obj;
                ret = videoTextureEncodeAndTransmit(
                        RecorderManager.isFaceFront(), textureId, timestamp, frameData.texMatrix, frameData.previewSize);
            } else {
                // Both this encode and setCameraPreviewData in onPreviewData hold the lock, so the
                // two never run at the same time.
                synchronized (Recorder.this) {
                    ret = videoEncodeAndTransmit();
                }
            }
            handleEncodeResult(ret);
        }
    }

    /**
     * A result of 0 or less is a failure: it stops the stream and reports the mapped code. A
     * positive result only dispatches status.
     */
    private void handleEncodeResult(int ret) {
        String resultInfo = "";
        if (ret <= 0) {

            FileLogger.writeLog("handleVideoEncodeOrNotify--nEcodeResultOrNotifyStaus <= 0:" + ret);

            ErrorResult error = findError(ret);
            if (error != null) {
                resultInfo = error.message;
                ret = error.appResult;

                FileLogger.writeLog("handleVideoEncodeOrNotify->" + ret + "---kei" + error.message);

            } else {
                if (recordType == 1) {
                    ret = -10;
                    resultInfo = "推送直播数据失败！";
                } else if (recordType == 2) {
                    ret = -1;
                    resultInfo = "本地录制失败！";
                }


                FileLogger.writeLog("handleVideoEncodeOrNotify-live>" + ret + "---kei" + resultInfo);

            }

            // A mapped code of 0 is replaced by -1, so every failure report from this branch
            // carries a non-zero code.
            if (ret == 0) {

                FileLogger.writeLog("recorder.handleVideoEncodeOrNotify->" + ret + "--" + resultInfo);
                LogUtil.e("recorder.handleVideoEncodeOrNotify->" , ret + "--" + resultInfo);
                ret = -1;
            }

            // doStop(true) stops the native stream and clears recording without its own broadcast;
            // the failure is reported by the callback message and the failed intent below.
            doStop(true);
            notifyResult(ret);

            Intent response = RecorderMessageReceiver.createFailedIntent(0, recordType);
            response.putExtra("result", ret);
            response.putExtra("result_info", resultInfo);
            context.sendBroadcast(response);
        } else {
            // Upload time and fps from the native side are dispatched only for record types 1 and
            // 2.
            if (recordType == 1 || recordType == 2) {
                RecorderManager.dispatchStatus(getRecordUploadedTime(), getRecordFps());
            }
        }
    }

    private native int videoTextureEncodeAndTransmit(boolean isFaceFront,int textureId, long timestamp, float[] texMtx, int[] previewSize);
    private native int videoEncodeAndTransmit();

    public native int audioEncodeAndTransmit(short[] rawBuffer, int length);

    public native int updateOSD(Bitmap data, int x, int y);

	private native int setCountdownTime(long countdown);

	public native int setAudioMute(boolean isMute);

    public static native int apiIsRDEncyptVideo(String path);
    public static native int apiRDVideoEncypt(String path);

    private native int getRecordUploadedTime();
    private native int getRecordFps();


    void onVideoFrame(long timestamp, float[] texMatrix, int[] previewSize) {
        synchronized (this) {
            if (recording && workerHandler != null) {
                workerHandler.removeMessages(MSG_WHAT_ONFRAME_ACTION);
                FrameData frameData = new FrameData(texMatrix, previewSize);
                // Message has only int arguments, so the 64-bit timestamp is split: the high 32
                // bits go in arg1 and the low 32 bits in arg2.
                workerHandler.obtainMessage(MSG_WHAT_ONFRAME_ACTION, (int)(timestamp >> 32), (int)timestamp, frameData).sendToTarget();
            }
        }
    }


    /**
     * Sends the debug flag as setting type 7 and starts a worker thread named after the id, whose
     * messages this object handles.
     */
    Recorder(final Context context, int id, final Handler callbackHandler) {
        this.context = context;
        this.recordId = id;
        this.callbackHandler = callbackHandler;
        initialize(7, new int[]{RecorderManager.isDebugable() ? 1 : 0});
        handlerThread = new HandlerThread("RecorderThread" + recordId);
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper(), this);
    }

    @SuppressLint("NewApi")
    void release() {
        // Setting type 8, with no array, is sent before the worker is torn down.
        initialize(8, null);
        if (workerHandler != null) {
            workerHandler.removeMessages(MSG_WHAT_ONFRAME_READ);
            workerHandler.removeMessages(MSG_WHAT_ONFRAME_ACTION);
            workerHandler = null;
        }
        if (handlerThread != null) {
            if (CoreUtils.hasJELLY_BEAN_MR2()) {
                // quitSafely lets messages that are already due be delivered before the looper
                // stops; handleMessage ignores them because workerHandler is already null.
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
            handlerThread = null;
        }
        callbackHandler = null;
    }

    /**
     * 设置录制视频源参数
     */
    void setSource(String sourceUrl, String params, double speed) {
        this.sourceUrl = sourceUrl;
        this.sourceParams = params;

        // Speed is clamped to the range 0.1 to 10: 20 becomes 10, and 0.05 becomes 0.1.
        this.playbackSpeed = Math.max(MIN_SPEED, Math.min(MAX_SPEED, speed));
    }

    private final double MIN_SPEED = 0.1;
    private final double MAX_SPEED = 10.0;

    /**
     * 开始录制
     *
     * @throws RecorderStateException
     */
    @SuppressLint("DefaultLocale")
    synchronized void startRecord() throws RecorderStateException {
        // Only posts the start; the outcome comes later from startStream through dispatchEvent. A
        // running recording is refused with code -4, and an unknown type with code -1.
        do {
            if (isRecording()) {
                throw new RecorderStateException(-4, "录制进行中...");
            }

            synchronized (this) {
                if (recordType == 2) {
                    // With id 3 and speed 1.0, the string ends in "|0|<params>|1.000000";
                    // Locale.US keeps the decimal point a dot.
                    String params = String.format(Locale.US, "%d|%s|%s|0|%s|%f",
                            recordId,
                            RecorderManager.getSharedConfig().getSourceRTSPUrl(), sourceUrl,
                            sourceParams, playbackSpeed);
                    // started is set before posting; startStream clears it once the worker has
                    // handled the start.
                    started = true;
                    // Dropping an earlier pending start means repeated calls made before the
                    // worker runs start it only once, with the latest parameters.
                    workerHandler.removeMessages(MSG_WHAT_START_STREAM);
                    workerHandler.obtainMessage(MSG_WHAT_START_STREAM, params).sendToTarget();
                } else if (recordType == 1) {
                    String params = String.format(Locale.US, "%d|%s|%s|%s",
                            recordId,
                            RecorderManager.getSharedConfig().getSourceRTSPUrl(),
                            sourceUrl,
                            "" + RecorderManager.getSharedConfig().getBufferTime());
                    started = true;
                    FileLogger.writeLog(toString() + "startRecord" + "MSG_WHAT_START_RECORD" + "live");
                    workerHandler.removeMessages(MSG_WHAT_START_STREAM);
                    workerHandler.obtainMessage(MSG_WHAT_START_STREAM, params).sendToTarget();
                } else {
                    started = false;
                    FileLogger.writeLog(toString() + "Start record  failed,wrong recording type");

                    throw new RecorderStateException(-1, "Start record  failed,wrong recording type!");
                }
                break;
            }
        } while (false);

    }


    /**
     * Message codes for the worker queue; handleMessage switches on them.
     */
    private static final int MSG_WHAT_ONFRAME_READ = 4;
    private static final int MSG_WHAT_ONFRAME_ACTION = 7;
    private static final int MSG_WHAT_START_STREAM = 5;
    private static final int MSG_WHAT_STOP_RECORD = 6;
    private static final int MSG_WHAT_LIVE_UPLOAD_TIME = 9;
    public boolean handleMessage(Message msg) {
        try {
            // Once release has cleared workerHandler, any message still delivered is ignored.
            if (workerHandler != null) {
                switch (msg.what) {
                    case MSG_WHAT_ONFRAME_ACTION:
                    case MSG_WHAT_ONFRAME_READ:
                        handleEncode(msg);
                        break;
                    case MSG_WHAT_START_STREAM:
                        startStream(String.valueOf(msg.obj));
                        break;
                    case MSG_WHAT_STOP_RECORD:
                        FileLogger.writeLog("handleMessage->" + "MSG_WHAT_STOP_RECORD6");
                        doStop(msg.arg1 == 1);
                        break;
                    case MSG_WHAT_LIVE_UPLOAD_TIME:
                        FileLogger.writeLog("handleMessage->" + "MSG_WHAT_READ_LIVE_UPLOADED_TIME9");
                        // Reuses the positive-result path of handleEncodeResult to dispatch
                        // status, then reposts itself every 100 ms while recording; removeMessages
                        // keeps a single copy queued.
                        handleEncodeResult(1);
                        workerHandler.removeMessages(MSG_WHAT_LIVE_UPLOAD_TIME);
                        if (isRecording()) {
                            workerHandler.sendMessageDelayed(workerHandler.obtainMessage(MSG_WHAT_LIVE_UPLOAD_TIME), 100);
                        }
                        break;
                    default:
                        FileLogger.writeLog(toString() + "handleMessage-default" + msg.what);
                        break;
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so the worker looper keeps processing
            // messages.
            FileLogger.writeLog(toString() + "Check handler" + msg.what + "," + e.getMessage());
            LogUtil.e("Recorder", "Check handler" + msg.what + "," + e.getMessage());
        }
        // Always returns true, so every message counts as handled.
        return true;
    }

    /**
     * Posts what 1, with recordType in arg1 and the result in arg2.
     */
    private void notifyResult(final int result) {
        if (callbackHandler != null) {
            callbackHandler.obtainMessage(1, recordType, result).sendToTarget();
        }
    }

    /**
     * Maps native error numbers to app result codes and messages; findError scans it in order and
     * returns the first entry whose errorNo matches.
     */
    private static final ErrorResult[] ERROR_TABLE = {
            new ErrorResult(2, -8, "打开文件或连接服务器失败！"),
            new ErrorResult(3, -10, "推送直播数据失败！"),
            new ErrorResult(4, -11, "打开视频编码器失败！"),
            new ErrorResult(5, -12, "打开音频编码器失败！"),
            new ErrorResult(6, -13, "打开视频解码器失败！"),
            new ErrorResult(7, -14, "打开音频编码器失败！"),
            new ErrorResult(8, -15, "视频编码失败！"),
            new ErrorResult(9, -16, "音频编码失败！"),
            new ErrorResult(10, -17, "视频解码失败！"),
            new ErrorResult(11, -18, "音频编码失败！"),
            new ErrorResult(14, -19, "无效参数！"),
    };

    public static ErrorResult findError(int errorCode) {
        int errorLine = 0; // 错误行数
        int errorNo = 0; // 错误号
        // Only codes below -65535 carry packed data: the negated value holds the error number in
        // its low 16 bits and the error line above them. For example, -(3 << 16 | 4) = -196612
        // gives line 3 and error number 4, which maps to appResult -11. Any code from -65535
        // upward leaves errorNo at 0.
        if (errorCode < -65535) {
            errorLine = -errorCode;
            errorNo = errorLine & 0xffff;
            errorLine = errorLine >> 16;
        }
        for (int i = 0; i < ERROR_TABLE.length; i++) {
            if (ERROR_TABLE[i].errorNo == errorNo) {
                LogUtil.e("Recorder", String.format("errorLine:%d,errorNo:%d,appResult:%d", errorLine, ERROR_TABLE[i].errorNo, ERROR_TABLE[i].appResult));

                return ERROR_TABLE[i];
            }
        }
        // Never returns null: with no matching entry, a new ErrorResult is built from the negated
        // error number, an empty message and the unpacked line.
        return new ErrorResult(-errorNo, -errorNo, "", errorLine);
    }

}
