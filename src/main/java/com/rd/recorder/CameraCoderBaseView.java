/*
 * Abstract FrameLayout base for camera views: it opens an android.hardware.Camera, picks a
 * supported preview size, feeds the shared Recorder, and captures microphone audio plus an
 * on-screen overlay for it. openCamera runs configureRecorder, which calls setupPreview and
 * setCameraParameters before the subclass's startCamera begins the preview. startRecord checks
 * state, then either starts at once or leaves the start pending until resumeOsd. The start is
 * queued to recordHandler and an AudioRecordThread pushes PCM into the recorder. Output rotation
 * is the display-driven camera rotation plus the rotation set through setOutputRotation, and it
 * decides whether width and height are swapped. destroy stops the audio thread before releasing
 * the recorder.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.AudioConfig;
import com.rd.recorder.PreviewParams;
import com.rd.recorder.util.StoragePaths;
import com.rd.recorder.OrientationUtils;
import com.rd.recorder.util.FileLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements Handler.Callback because the Recorder is built with a Handler that wraps this view,
 * so that handler's messages reach handleMessage below.
 */
abstract class CameraCoderBaseView extends FrameLayout implements Handler.Callback {
    /**
     * Null while the camera is closed: openCamera sets it and releaseCamera clears it, and most
     * camera calls below check it first.
     */
    protected Camera camera;
    /**
     * Index passed to Camera.open and Camera.getCameraInfo, and also read by computeRotation and
     * PreviewEffects.setPreviewInfo.
     */
    protected int cameraId;

    protected Recorder recorder;

    /**
     * True when the output rotation is 90 or 270, so frames leave turned a quarter turn and width
     * and height trade places. For example, a rotation of 0 plus a camera rotation of 90 gives 90,
     * which is swapped.
     */
    public boolean isSwapped() {
        if (getOutputRotation() % 180 != 0){
            return true;
        }
        return false;
    }

    public void notifyOrientationChanged() {
        if (osdBuilder != null)
            osdBuilder.onOriChange(osdView);
    }

    /**
     * Lays the overlay view out again for the current swap state, then refreshes the update task's
     * cached sizes so the next overlay bitmap uses them.
     */
    public void updateOsdLayout() {
        if (osdBuilder != null)
            osdBuilder.updateOsd(osdView, isSwapped());
        if (osdUpdateTask != null)
            osdUpdateTask.refresh();
    }

    /**
     * Bundles the overlay relayout and the PreviewEffects size update into one Runnable that can
     * be posted after the layout changes.
     */
    Runnable layoutUpdater = new Runnable() {
        @Override
        public void run() {
            updateOsdLayout();
            updatePreviewSize();
        }
    };

    /**
     * Extra rotation in degrees, set through setOutputRotation and added to the camera rotation in
     * getOutputRotation.
     */
    protected int rotation = 0;

    protected ICameraZoomHandler zoomHandler;

    private boolean cameraPreview = true;
    /**
     * Fallback width and height for setupPreview, chosen in the constructor: 1280x720 for a
     * CameraPreview, otherwise 640x480.
     */
    private int[] defaultPreviewSize = null;
    /**
     * Cached preview config, loaded lazily from RecorderManager's shared video config; openCamera
     * and destroy set it to null so the next read loads it again.
     */
    private PreviewParams previewParams;

    protected ICustomData customData;

    private Handler handler;

    protected boolean enabled = true;

    /**
     * This class only reads the flag. While it is false, startRecord leaves the start pending,
     * startAudioRecord returns at once and the overlay task draws nothing.
     */
    protected boolean isPrepared = false;
    public void setZoomHandler(ICameraZoomHandler zoomHandler) {
        this.zoomHandler = zoomHandler;
    }

    protected abstract void setCustomData(ICustomData customData);

    public boolean isRecording() {
        if (recorder == null){
            return false;
        }
        return recorder.isRecording();
    }

    /**
     * While an audio thread exists, its running flag decides the answer, so a thread whose read
     * loop ended reports false. Without a thread, the recorder's started flag is used.
     */
    public boolean isPreparing() {
        if (audioThread != null)
            return audioThread.isRecording();

        if (recorder == null)
            return false;

        return recorder.isStarted();
    }

    public boolean isPaused() {
        if (recorder == null)
            return false;

        return recorder.isPaused();
    }

    protected abstract void setBeautify(boolean enabled);

    /**
     * Lazily fills previewParams from the shared video config, so callers never see null unless
     * RecorderManager returns null.
     */
    protected PreviewParams getPreviewSettings() {
        if (previewParams == null)
            previewParams = RecorderManager.getSharedConfig().getVideoConfig();
        return previewParams;
    }

    private String colorEffect = Camera.Parameters.EFFECT_NONE;
    protected abstract int[] getDefaultSize();

    /**
     * Order matters here: handler is created before the Recorder that receives it, and faceHandler
     * before the FaceDetectionListener built from it.
     */
    public CameraCoderBaseView(Context context) {
        super(context);
        // Decides which defaults and overlay sizing rules apply: a CameraPreview keeps the aspect
        // ratio and sizes the overlay from the preview size.
        cameraPreview = this instanceof CameraPreview;
        // The orientation listener exists only when orientationEnabled is set at construction, and
        // it stays off until the window becomes visible.
        if (RecorderManager.orientationEnabled) {
            orientationListener = new OrientationListener(context,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        startPending = false;
        faceHandler = new FaceMessageHandler();
        if (cameraPreview) {
            defaultPreviewSize = new int[] { 1280, 720 };
        } else {
            defaultPreviewSize = new int[] { 640, 480 };
        }
        handler=new Handler(this);
        recorder = new Recorder(context, 0,handler);
        faceDetectionListener = new FaceDetectionListener(faceHandler);

        // Use the front camera when several exist and it is enabled, else the back one.
        if (getCameraCount() > 1) {
            if (RecorderManager.getSharedConfig().isEnableFront()) {
                cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            } else {
                cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            }
        } else {
            cameraId = 0;
        }
    }

    /**
     * Reports one camera when CoreUtils.hasFroyo is false; otherwise it asks the Camera class for
     * the real count.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public int getCameraCount(){
		if (CoreUtils.hasFroyo()) {
			return Camera.getNumberOfCameras();
		} else {
			return 1;
		}
	}

    /**
     * Drops cached previewParams first so getPreviewSettings reloads the global config for the new
     * camera. Any failure releases the camera, leaves it null and is reported as error -2 rather
     * than thrown.
     */
    protected void openCamera() {
        try {
            previewParams = null;

            if (CoreUtils.hasFroyo()) {
                camera = Camera.open(cameraId);
            } else {
                camera = Camera.open();
            }
            // configureRecorder runs before startCamera so the camera already has its preview
            // size, fps and focus settings, and the recorder its matching params, when the
            // subclass starts the preview.
            configureRecorder();
            startCamera();
            // The zoom handler is given each newly opened camera and resets its zoom state for it.
            if (zoomHandler != null) {
                zoomHandler.setMainCamera(camera);
                zoomHandler.initializeZoom();
            }

        } catch (Exception e) {
            releaseCamera();
            RecorderManager.reportStateError(getContext(), 0,
                    new RecorderStateException(
                            -2, e
                                    .getMessage()));
        }
    }

    protected abstract void resetOrientation();

    protected FaceMessageHandler faceHandler = null;
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * built this view. The detection listener gets this handler in the constructor and hands faces
     * over through it.
     */
    class FaceMessageHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // faces reported by the detection listener
                case 501:
                    // Only the newest faces matter: a queued run is removed before the runnable is
                    // posted again with the new array. Until startFaceDetection succeeds,
                    // faceDetectRunnable is null and faces are dropped.
                    Camera.Face[] faces=(Camera.Face[]) msg.obj;
                    if(faceDetectRunnable!=null){
                        faceDetectRunnable.setFaces(faces);
                        removeCallbacks(faceDetectRunnable);
                        post(faceDetectRunnable);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    protected Bitmap faceBitmap = null;
    /**
     * Turns the latest face array into faceBitmap through PreviewEffects; setFaces replaces the
     * array before each post.
     */
    private class FaceDetectRunnable implements Runnable {
        Camera.Face[] faces;
        public void setFaces(Camera.Face[] faces) {
            this.faces = faces;
        }
        @Override
        public void run() {
            faceBitmap = PreviewEffects.createFaceBitmap(faces);
        }
    }
    private FaceDetectRunnable faceDetectRunnable;

    protected abstract void startCamera() throws IOException;

    /**
     * Shapes the shared video config from what the camera actually got: the chosen preview size
     * and facing are copied over, and fps is capped at 30, so 60 becomes 30 and 25 stays 25.
     * Rotation is the current output rotation, and startRecord sets it again just before
     * recording.
     */
    protected void configureRecorder() {
        setupPreview();
        setCameraParameters();
        PreviewParams preview = getPreviewSettings();
        PreviewParams recordParams = RecorderManager.getSharedConfig()
                .getVideoConfig();
        recordParams.setPreviewSize(preview.getWidth(), preview.getHeight());
        recordParams.setFrontCamera(preview.isFrontCamera());
        recordParams.setFps(Math.min(30, recordParams.getFps()));
        recorder.setPreviewParams(recordParams);
        recorder.setVideoFlip(RecorderManager.getSharedConfig().isEnableHW());
        recorder.setAudioConfig(RecorderManager.getSharedConfig().getAudioConfig());
        recorder.setRotation(getOutputRotation());
    }

    /**
     * Chooses and applies the preview size and records it in previewParams. With low preview on,
     * by config or by device, 640x360 is used if listed and 640x480 otherwise. Else the configured
     * size is snapped to a supported one by chooseSize. If that throws, it tries again from
     * defaultPreviewSize, then stores the facing, applies beautify and asks RecorderManager to lay
     * out the preview.
     */
    protected void setupPreview() {
        // Called only for its side effect: it makes sure previewParams is loaded before it is
        // written below.
        getPreviewSettings();

        int defaultW = defaultPreviewSize[0];
        int defaultH=defaultPreviewSize[1];
        try {
            Camera.Parameters params = camera.getParameters();
            params.setRecordingHint(RecorderManager.getSharedConfig()
                    .isEnableRecordingHint());
            Camera.Size chosenSize = null;

            if (RecorderManager.getSharedConfig().isEnableLowPreview() || RecorderManager.isDeviceLowBeautifyEnabled()) {
                chosenSize = findPreviewSize(params
                        .getSupportedPreviewSizes());
                if (chosenSize != null) {
                    params.setPreviewSize(chosenSize.width,
                            chosenSize.height);
                    previewParams.setPreviewSize(chosenSize.width,
                            chosenSize.height);
                } else {
                    params.setPreviewSize(defaultW, defaultH);
                    previewParams.setPreviewSize(defaultW, defaultH);
                }
            } else {
                // The configured size is only a starting point; chooseSize replaces chosenSize
                // with a supported size before it is copied back.
                chosenSize = camera.new Size(previewParams.getWidth(),
                        previewParams.getHeight());
                chooseSize(chosenSize, params.getSupportedPreviewSizes());
                previewParams.setPreviewSize(chosenSize.width,
                        chosenSize.height);
                params.setPreviewSize(previewParams.getWidth(),
                        previewParams.getHeight());
            }

            camera.setParameters(params);
        } catch (Exception e) {
            // The retry reads fresh Parameters from the camera, so nothing set in the failed
            // attempt carries over.
            e.printStackTrace();
            FileLogger.writeLog(toString() + "preparePreview-Exception"
                    + e.getMessage() + "..");
            LogUtil.e("CameraCoderBaseView", "preparePreview->" + e.getMessage()
                    + "..");
            // Starts from the view's default size instead of the configured one, so chooseSize
            // snaps 1280x720 or 640x480 to a listed size.
            Camera.Size previewSize = camera.new Size(defaultW, defaultH);

            Camera.Parameters parameters = camera.getParameters();
            parameters.setRecordingHint(RecorderManager.getSharedConfig()
                    .isEnableRecordingHint());
            Camera.Size lowSize = null;
            if (RecorderManager.getSharedConfig().isEnableLowPreview() || RecorderManager.isDeviceLowBeautifyEnabled()) {
                lowSize = findPreviewSize(parameters
                        .getSupportedPreviewSizes());
                if (lowSize != null) {
                    parameters.setPreviewSize(lowSize.width,
                            lowSize.height);

                    previewParams.setPreviewSize(lowSize.width,
                            lowSize.height);
                } else {
                    chooseSize(previewSize, parameters
                            .getSupportedPreviewSizes());
                    parameters.setPreviewSize(previewSize.width,
                            previewSize.height);
                    previewParams.setPreviewSize(previewSize.width,
                            previewSize.height);
                }
            } else {
                chooseSize(previewSize, parameters
                        .getSupportedPreviewSizes());
                parameters.setPreviewSize(previewSize.width,
                        previewSize.height);
                previewParams.setPreviewSize(previewSize.width,
                        previewSize.height);
            }
            // In this retry path an exception is not caught, so it reaches openCamera, which
            // releases the camera and reports error -2.
            camera.setParameters(parameters);
        }

        // Facing comes from CameraInfo for cameraId; when CoreUtils.hasFroyo is false, the camera
        // counts as back-facing.
        if (CoreUtils.hasFroyo()) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            previewParams.setFrontCamera(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }else{
            previewParams.setFrontCamera(false);
        }

        setBeautify(RecorderManager.getSharedConfig().isEnableBeautify());

        RecorderManager.layoutPreview();
    }

    /**
     * Wraps the layout call so it can be posted instead of run inline.
     */
    protected Runnable layoutTask = new Runnable() {
        @Override
        public void run() {
            RecorderManager.layoutPreview();
        }
    };
    /**
     * Starts from 640x480 and changes only the height to 360 when 640x360 is listed. For example,
     * the list [1280x720, 640x360] gives 640x360 and [1280x720, 640x480] gives 640x480. The result
     * is always a new Size, never null.
     */
    private Camera.Size findPreviewSize(List<Camera.Size> sizes) {
        final int max = sizes.size();
        Camera.Size size = camera.new Size(640, 480);

        for (int i = 0; i < max; i++) {
            Camera.Size sz = sizes.get(i);
            if (sz.width == 640 && sz.height == 360) {
                size.height = sz.height;
                break;
            }
        }
        return size;
    }

    /**
     * Posted and cancelled through faceHandler; releaseCamera removes it, so a pending start is
     * dropped once the camera goes away.
     */
    Runnable faceDetectionStarter = new Runnable() {
        @Override
        public void run() {
            startFaceDetection();
        }
    };

    protected boolean faceDetectionActive = false;
    public boolean isFaceDetectionActive() {
        return faceDetectionActive;
    }


    /**
     * Hands PreviewEffects the preview size as it looks after the camera rotation. A 1280x720
     * preview with a camera rotation of 90 or 270 is passed as width 720 and height 1280.
     */
    public void updatePreviewSize() {
        PreviewParams preview = getPreviewSettings();
        if (computeCameraRotation()%180!=0) {// swap width and height
            PreviewEffects.setPreviewInfo(getContext(), cameraId,
                    getOutputRotation(), preview.getHeight(),
                    preview.getWidth());
        } else {
            PreviewEffects.setPreviewInfo(getContext(), cameraId,
                    getOutputRotation(), preview.getWidth(),
                    preview.getHeight());
        }
    }



    /**
     * After the first success, later calls only refresh the preview info while
     * faceDetectionStarted stays true. The listener is attached before detection starts, and a new
     * FaceDetectRunnable is created so faceHandler can post face results. Any exception clears
     * both flags, and the method then returns false.
     */
    public boolean startFaceDetection() {
        try {
            if (camera != null) {
                updatePreviewSize();
                if (!faceDetectionStarted) {
                    try {
                        camera.setFaceDetectionListener(faceDetectionListener);
                        camera.startFaceDetection();
                        faceDetectionStarted = true;
                        faceDetectionActive = true;
                        faceDetectRunnable=new FaceDetectRunnable();
                    } catch (Exception e) {
                        e.printStackTrace();
                        faceDetectionStarted = false;
                        faceDetectionActive = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            faceDetectionStarted = false;
            faceDetectionActive = false;
        }
        return faceDetectionActive;
    }

    /**
     * Asks the camera to stop only when detection was started and active, then detaches the
     * listener. It always clears the started flag, runs the subclass's onStopped, releases
     * PreviewEffects and returns true.
     */
    protected boolean stopFaceDetection() {
        if (camera != null && faceDetectionStarted && faceDetectionActive) {
            try {
                camera.stopFaceDetection();
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera.setFaceDetectionListener(null);
        }
        faceDetectionStarted = false;
        onStopped();
        releaseEffects();
        return true;
    }

    public void releaseEffects() {
        PreviewEffects.release();
    }

    protected abstract void onStopped();

    public boolean isFaceDetectionOn() {
        return faceDetectionStarted;
    }

    private boolean faceDetectionStarted = false;

    /**
     * Rewrites previewSize in place with a listed size that has exactly the requested
     * width-to-height ratio. The first pass wants a long side between the requested long side and
     * 1280; the second, used only when the requested width is 640, wants a width no larger than
     * requested. Otherwise the result is 640x480. Example: a request of 1280x720 with the list
     * [1920x1080, 1280x720, 960x540] keeps 1280x720, because 1920 is over 1280 and 960 is under
     * the requested 1280.
     */
    private void chooseSize(Camera.Size previewSize,
                            List<Camera.Size> previewSizes) {
        final float requestedRatio = (float) previewSize.width
                / previewSize.height;
        float sizeRatio = 0;
        int originalW = previewSize.width;
        int originalH = previewSize.height;
        int defaultW = 640;
        int defaultH = 480;
        int originalLongSide = Math.max(originalW, originalH);
        boolean found = false;
        final short TARGET_MAX_SIZE = 1280;
        final int max = previewSizes.size();
        List<Camera.Size> ratioSizes = new ArrayList<Camera.Size>();
        for (int i = 0; i < max; i++) {
            Camera.Size sz = previewSizes.get(i);
            sizeRatio = ((float) sz.width) / sz.height;
            int longSide = Math.max(sz.width, sz.height);

            // The ratio check is exact float equality, so 854x480 does not match a 16:9 request.
            // Each match overwrites previewSize, so the last match in list order wins unless the
            // exact size is found below.
            if ((sizeRatio == requestedRatio)
                    && (originalLongSide <= longSide && longSide <= TARGET_MAX_SIZE)) {
                found = true;
                previewSize.width = sz.width;
                previewSize.height = sz.height;
                ratioSizes.add(sz);
            }
        }
        if (found) {
            // Among the ratio matches, the exact requested size is preferred over the last match.
            final int N = ratioSizes.size();
            for (int k = 0; k < N; k++) {
                Camera.Size ratioSize = ratioSizes.get(k);
                if (ratioSize.width == originalW
                        && originalH == ratioSize.height) {
                    previewSize.width = ratioSize.width;
                    previewSize.height = ratioSize.height;
                    break;
                }
            }
        }
        if (!found) {
            // Only reached with no match in the first pass, so previewSize still holds the
            // request; the width test is therefore true only for requests 640 wide, such as
            // 640x480 falling back to 320x240.
            for (int j = 0; j < max; j++) {
                Camera.Size sz = previewSizes.get(j);
                sizeRatio = ((float) sz.width / sz.height);
                if ((sz.width <= originalW)
                        && sizeRatio == requestedRatio
                        && previewSize.width == defaultW) {
                    previewSize.width = sz.width;
                    previewSize.height = sz.height;
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            // No listed size fit, so the fixed 640x480 is used whether or not the camera lists it.
            previewSize.width = defaultW;
            previewSize.height = defaultH;
        }
    }


    /**
     * Returns -1 with no recorder, -2 when not recording, -3 when already paused, otherwise what
     * recorder.pause returns.
     */
    public int pauseRecord() {
        if (recorder == null)
            return -1;

        if (!recorder.isRecording())
            return -2;
        if (recorder.isPaused())
            return -3;

        return recorder.pause();
    }

    /**
     * Returns -1 with no recorder, -2 when not recording, -3 when not paused, otherwise the
     * recorder's record time.
     */
    public int resumeRecord() {
        if (recorder == null)
            return -1;

        if (!recorder.isRecording())
            return -2;
        if (!recorder.isPaused())
            return -3;

        return recorder.resume();
    }

    // Mode 1 streams live to an rtmp address.
    public void startRecord(int mode, String rtmpURL, String cropPath, double speed)
            throws RecorderStateException {
        // The type is read back from the recorder, so the live checks below follow the value the
        // recorder stored.
        recorder.setRecordType(mode);
        int compressMode = recorder.getRecordType();

        // Checks run in a fixed order: a recorder still starting or already recording gives -4,
        // then a live mode address that is empty or does not begin with rtmp gives -9, then a live
        // mode with no network gives -6.
        if (recorder.isStarted()) {
            throw new RecorderStateException(
                    -4, "\u5f55\u5236\u51c6\u5907\u4e2d..");
        } else {
            if (recorder.isRecording()) {
                throw new RecorderStateException(
                        -4, "\u5f55\u5236\u8fdb\u884c\u4e2d..");
            }
            if (compressMode == 1) {
                if (TextUtils.isEmpty(rtmpURL) || !rtmpURL.startsWith("rtmp")) {
                    throw new RecorderStateException(
                            -9,
                            "\u76f4\u64ad\u5730\u5740\u65e0\u6548!");
                }
            }
        }

        if (!recordStarted && !canRecord()) {
            recordStarted = false;
        }

        if (compressMode == 1
                && CoreUtils.checkNetworkInfo(getContext()) == 0) {
            throw new RecorderStateException(
                    -6, "\u65e0\u7f51\u7edc\u8fde\u63a5!");
        }

        recorder.setSource(rtmpURL, cropPath, speed);
        recorder.setRotation(getOutputRotation());
        // From here the start is pending; if the view is not yet prepared, resumeOsd starts it
        // later through startAudioRecord.
        startPending = true;

        if (isPrepared) {
            onRecordPrepared();
            startAudioRecord();
        }
    }
    protected abstract boolean canRecord();

    protected abstract boolean switchCamera();

    /**
     * Retries a start that startRecord left pending, then rebuilds the overlay. A start failure is
     * reported to RecorderManager instead of being thrown.
     */
    public void resumeOsd() {
        if (startPending)
            try {
                startAudioRecord();
            } catch (RecorderStateException e) {
                e.printStackTrace();
                RecorderManager.reportException(e);
            }
        attachOsd();
    }

    protected abstract void onRecordPrepared();

    /**
     * Marks the recorder started and queues MSG_RECORD_START, so recorder.startRecord runs in a
     * later loop turn of recordHandler, not inside this call. Audio is captured only when an
     * AudioConfig exists and no audio thread runs yet; otherwise only the video start is queued.
     * If audio setup throws, the recorder is asked to stop, the queued start is removed and error
     * -3 is thrown.
     */
    private void startAudioRecord() throws RecorderStateException {
        if (!isPrepared) {
            return;
        }

        if (recorder != null) {
            recorder.setLocalOnly(false);
            recorder.setStarted(true);
        }

        if (RecorderManager.getSharedConfig().getAudioConfig() == null || audioThread != null) {
            // Removing before sending keeps at most one queued start message, even after repeated
            // calls.
            recordHandler.removeMessages(MSG_RECORD_START);
            recordHandler.obtainMessage(MSG_RECORD_START).sendToTarget();
            return;
        }
        try {
            if (recorder != null) {
                recorder.setStarted(true);
            }
            recordHandler.removeMessages(MSG_RECORD_START);
            recordHandler.obtainMessage(MSG_RECORD_START).sendToTarget();
            audioThread = new AudioRecordThread();
            audioThread.init(RecorderManager.getSharedConfig().getAudioConfig());
            audioThread.begin();
        } catch (Exception e) {
            recorder.requestStop(true);
            recordHandler.removeMessages(MSG_RECORD_START);
            audioThread = null;
            if (recorder != null) {
                recorder.setStarted(false);
            }
            throw new RecorderStateException(
                    -3,
                    "Audio recorder start failed!\uff01", e);
        }
    }

    private final int MSG_RECORD_START = 100;
    private final int MSG_AUDIO_ERROR = 101;
    /**
     * True from startRecord until recorder.startRecord succeeds in recordHandler; resumeOsd uses
     * it to retry.
     */
    private boolean startPending = false;

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread
     * constructing this view. The audio thread posts errors here so the stop work runs off the
     * capture thread.
     */
    private Handler recordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RECORD_START:
                    try {
                        recorder.startRecord();
                        startPending = false;
                        // A failed start leaves startPending true, so a later resumeOsd tries
                        // again.
                        recordStarted = true;
                    } catch (RecorderStateException e) {
                        e.printStackTrace();
                        Log.e("CameraCoderBaseView", "startRecord", e);
                        RecorderManager.reportException(e);
                    }
                    break;
                case MSG_AUDIO_ERROR:
                    // Turns an audio failure into a full stop: the recorder stops, the audio
                    // thread is joined and released, and -3 is reported. Joining works here
                    // because this handler never runs on the audio thread itself.
                    recorder.setLocalOnly(true);
                    recorder.setStarted(false);
                    recorder.requestStop(true);
                    if (audioThread != null)
                        audioThread.stopRecord();
                    audioThread = null;
                    RecorderManager.reportException(new RecorderStateException(
                            -3,
                            "Audio recorder start failed!"));
                    break;
                default:
                    break;
            }
        }
    };

    protected boolean released;

    /**
     * Same lazy load as getPreviewSettings, so it answers from the shared config before any camera
     * has been opened.
     */
    public boolean isFrontCamera() {
        if (previewParams == null) {
            previewParams = RecorderManager.getSharedConfig()
                    .getVideoConfig();
        }
        return previewParams.isFrontCamera();
    }

    /**
     * Ignored while recording, so the rotation given to the recorder in startRecord holds for the
     * whole recording; an unchanged value also does nothing.
     */
    public void setOutputRotation(int rotation) {
        if (!recorder.isRecording() && this.rotation != rotation) {
            this.rotation = rotation;
            if (osdBuilder != null) {
                osdBuilder.applyOrientation(this.rotation, osdView);
            }
        }
    }

    /**
     * Owns one AudioRecord: init builds it, begin starts capture and the thread, run feeds PCM to
     * the recorder, and stopRecord ends the loop and frees it. The running flag is the signal
     * between stopRecord and run.
     */
    protected class AudioRecordThread extends Thread {
        private AudioRecord audioRecord = null;
        private Boolean running = false;
        private int bufferSize = 0;

        private void setRunning(Boolean running) {
            synchronized (this.running) {
                this.running = running;
            }
        }

        private boolean isRecording() {
            synchronized (running) {
                return running;
            }
        }

        public void init(AudioConfig config) {
            // 8 bits per sample selects 8-bit PCM and any other value 16-bit; one channel is mono
            // and any other count is stereo.
            int encoding = (config.getBitPerSample() == 8) ? AudioFormat.ENCODING_PCM_8BIT
                    : AudioFormat.ENCODING_PCM_16BIT;

            int channel = config.getNumChannels() == 1 ? (AudioFormat.CHANNEL_IN_MONO)
                    : AudioFormat.CHANNEL_IN_STEREO;

            // The platform minimum buffer for this rate, layout and encoding; run uses the same
            // count as the length of its short array.
            bufferSize = AudioRecord.getMinBufferSize(
                    config.getInSamplerate(), channel, encoding);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
                    config.getInSamplerate(), channel, encoding, bufferSize);

        }

        /**
         * A startRecording failure is only printed; running is still set and the thread is started
         * anyway.
         */
        public void begin() {
            try {
                audioRecord.startRecording();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setRunning(true);
            start();
        }

        /**
         * Clears running, then waits until run has finished before stopping and releasing
         * AudioRecord. This keeps a read from touching a released recorder. A recorder that is not
         * recording is only released, as stop throws for one that never initialised.
         */
        public void stopRecord() {
            if (isRecording()) {
                setRunning(false);
            }
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (audioRecord != null) {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                    audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
        }

        /**
         * Counts read attempts in the current run; zero marks the first one, which gets the
         * special handling below.
         */
        long readCount = 0;

        @Override
        public void run() {
            final short[] buffer = new short[bufferSize];
            int result = 0;
            // stopRecord waits for this thread to end, so this notify wakes nobody.
            synchronized (audioRecord) {
                audioRecord.notifyAll();
            }
            readCount = 0;
            while (isRecording()) {
                try {
                    if (readCount == 0) {
                        // The first read asks for a single sample, so a capture that cannot start
                        // shows up at once with readCount 0. Later reads fill the whole buffer.
                        result = audioRecord.read(buffer, 0, 1);
                    } else {
                        result = audioRecord.read(buffer, 0, bufferSize);
                    }

                    // A zero or negative result ends the loop. Only a failure on the very first
                    // read posts MSG_AUDIO_ERROR; later failures just stop the capture.
                    if (result <= 0) {
                        LogUtil.e("AudioRecordThread", readCount
                                + "Read PCM data failed! result = "
                                + Integer.toString(result));
                        setRunning(false);
                        if (readCount == 0) {
                            recordHandler.removeMessages(MSG_AUDIO_ERROR);
                            recordHandler.obtainMessage(MSG_AUDIO_ERROR)
                                    .sendToTarget();
                        }
                    }
                    readCount++;
                } catch (Exception e) {
                    e.printStackTrace();
                    readCount++;
                    FileLogger.writeLog(toString()
                            + ".exception.audio."
                            + "Read PCM data failed! result = "
                            + Integer.toString(result));
                    // Every exception posts an error, but the loop keeps going until recordHandler
                    // stops the thread.
                    recordHandler.removeMessages(MSG_AUDIO_ERROR);
                    recordHandler.obtainMessage(MSG_AUDIO_ERROR).sendToTarget();
                }
                // Samples go on only while the recorder is recording, so audio read before the
                // queued video start runs is dropped. result is the sample count of this read.
                if (recorder.isRecording())
                    recorder.audioEncodeAndTransmit(buffer, result);
            }
            synchronized (audioRecord) {
                audioRecord.notifyAll();
            }
        }
    }

    protected abstract void takeSnapshot();

    /**
     * Unlike muteAudio, this also stores the state that isAudioMuted reports.
     */
    public void setAudioMute(boolean muted) {
        this.audioMuted = muted;
        recorder.setAudioMute(muted);
    }

    public void muteAudio(boolean mute) {
        recorder.setAudioMute(mute);
    }

    protected abstract void onDestroy();

    /**
     * The audio thread is stopped and joined before the recorder is released, so no read loop can
     * still pass samples to it. Overlay and face callbacks are cleared after the subclass's
     * onDestroy.
     */
    public void destroy() {

        if (audioThread != null) {
            audioThread.stopRecord();
            audioThread = null;
        }
        if (recorder != null) {
            recorder.release();
        }
        onDestroy();

        if (faceDetectRunnable != null && faceHandler != null) {
            faceHandler.removeCallbacks(faceDetectRunnable);
            faceDetectRunnable = null;
        }

        removeAllViews();
        previewParams = null;
        clearOsd();
    }

    public int getBaseRotation() {
        // The camera rotation alone, without the rotation set through setOutputRotation.
        return (0 + computeCameraRotation()) % 360;
    }
    public int getOutputRotation() {
        // For example, a rotation of 90 plus a camera rotation of 270 gives 360 % 360 = 0, so the
        // output is not swapped.
        return (rotation + computeCameraRotation()) % 360;
    }

    /**
     * The audio thread is stopped and the recorder set local-only even when no recording runs;
     * false then means nothing was recording. Otherwise it returns what requestStop reports.
     */
    public boolean stopRecord() {
        if (audioThread != null) {
            audioThread.stopRecord();
            audioThread = null;
        }
        recorder.setLocalOnly(true);
        if (recorder.isRecording() == false) {
            return false;
        }

        if (camera != null) {
            camera.addCallbackBuffer(null);
        }

        recordStarted = false;
        return recorder.requestStop(true);
    }

    /**
     * Returns false only if the zoom handler throws; with no handler it still returns true.
     */
    protected boolean setZoomToDefault() {
        try {
            if (zoomHandler != null)
                zoomHandler.setZoomState(0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Applies focus, white balance, metering, zoom, colour effect and torch in one setParameters
     * call. Returns false when the camera is closed or any step throws; the exception is logged,
     * not rethrown.
     */
    @SuppressLint("NewApi")
    protected boolean setCameraParameters() {
        if (camera == null) {
            LogUtil.i("CameraCoderBaseView",
                    "The Camera is closed the time!");
            return false;
        }
        try {
            Camera.Parameters params = camera.getParameters();
            params.set("max-num-detected-faces-hw", 2);

            // fps is given in thousandths, so 30 * 1000 asks for a range topping out at 30 fps;
            // the return value is not used here.
            matchFps(params, 30 * 1000);
            params.setRecordingHint(RecorderManager.getSharedConfig()
                    .isEnableRecordingHint());
            List<String> focusModes = params.getSupportedFocusModes();
            // Auto focus is preferred because focusOn only triggers a focus pass in that mode;
            // continuous video is the second choice, and if neither is listed the mode is left
            // unchanged.
            if (isSupported(Camera.Parameters.FOCUS_MODE_AUTO, focusModes)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } else if (isSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                    focusModes)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

            // Spot metering is tried only with the front camera.
            if (isFrontCamera()) {
                // Spot metering is set through a vendor key only when that key's listed values
                // contain it.
                String exposureSetting = "auto-exposure-values";
                String exposureSettings = params.get(exposureSetting);
                if (exposureSettings != null
                        && exposureSettings.indexOf("spot-metering") >= 0) {
                    params.set("auto-exposure", "spot-metering");
                }
            }

            // Set the zoom value.
            if (params.isZoomSupported() && zoomHandler != null) {
                params.setZoom(zoomHandler.getZoomValue());
            }

            // Reapplies the effect stored by setColorEffect, so a choice made before the camera
            // opened takes effect here.
            List<String> effects = params.getSupportedColorEffects();
            if (isSupported(colorEffect, effects)) {
                params.setColorEffect(colorEffect);
            }

            // Reapplies the state kept by setTorch, so a torch turned on before the camera opened
            // takes effect here.
            params.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH
                    : Camera.Parameters.FLASH_MODE_OFF);
            params.set("max-num-detected-faces-hw", 2);
            camera.setParameters(params);
            camera.getParameters();
            return true;
        } catch (Exception e) {
            FileLogger.writeLog("setCameraParameters->" + e.getMessage()
                    + "..");
        }
        return false;
    }

    /**
     * @param params
     * @param fps frames per second times 1000
     * @return int
     */
    private int matchFps(Camera.Parameters params, int fps) {
        int best = -1;
        boolean found = true;
        List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();
        for (int[] range : fpsRanges) {
            if (best == -1) {
                best = range[0];
            }
            if (range[0] <= best && range[1] == fps) {
                best = range[0];
                found = true;
                params.setPreviewFpsRange(range[0], range[1]);
            }
        }

        if (found) {
            return fps;
        }

        // Otherwise the current range decides: equal bounds give that value, and a range of 15000
        // to 30000 gives 30000 / 2 = 15000.
        int[] current = new int[2];
        params.getPreviewFpsRange(current);

        int result;
        if (current[0] == current[1]) {
            result = current[0];
        } else {
            result = current[1] / 2;
        }

        LogUtil.i("CameraCoderBaseView", "Couldn't find match for " + fps
                + ", using " + result);
        return result;
    }

    // Whether the torch is on.
    private boolean torchOn;

    /**
     * The request is stored even with no camera, so setCameraParameters applies it on the next
     * open. The mode is applied only when the torch is listed, and the method returns true either
     * way.
     */
    public boolean setTorch(boolean on) {
        torchOn = on;
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                if (isSupported(Camera.Parameters.FLASH_MODE_TORCH,
                        params.getSupportedFlashModes())) {
                    params.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH
                            : Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(params);
                }
            } catch (Exception e) {
                LogUtil.e("CameraCoderBaseView",
                        "setFlashMode->" + e.getMessage() + "..");
                e.printStackTrace();
            }
        }
        return true;
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    /**
     * A null list, as Camera.Parameters may give for an unsupported feature, counts as not
     * supported.
     */
    private boolean isSupported(String value, List<String> supported) {
        return supported == null ? false : supported.indexOf(value) >= 0;
    }

    public abstract List<String> getColorEffects();

    /**
     * Stores the effect for later opens; with an open camera, an unlisted effect is not set, but
     * the parameters are still written back.
     */
    public void setColorEffect(String colorEffect) {
        this.colorEffect = colorEffect;
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                List<String> effects = params.getSupportedColorEffects();
                if (isSupported(this.colorEffect, effects)) {
                    LogUtil.i("CameraCoderBaseView", "setColorEffect:"
                            + this.colorEffect);
                    params.setColorEffect(this.colorEffect);
                }
                camera.setParameters(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void focusCenter() {
        focusAt(getWidth() / 2, getHeight() / 2);
    }

    /**
     * Focuses at the given point, or the center when it lies outside the view.
     *
     * @param x
     * @param y
     */
    public void focusAt(int x, int y) {
        // Points on or outside the view edges fall back to the centre: in a 1080x1920 view, a tap
        // at (0, 500) focuses at (540, 960). The work is posted to the UI thread through
        // View.post.
        int cx = x;
        int cy = y;
        if (x <= 0 || x >= getWidth() || y <= 0 || y >= getHeight()) {
            cx = getWidth() / 2;
            cy = getHeight() / 2;
        }

        final int mx = cx;
        final int my = cy;
        post(new Runnable() {
            @Override
            public void run() {
                focusOn(mx, my);
            }
        });
    }

    /**
     * The point is not used to pick a focus area. A back camera in auto focus mode runs a one-shot
     * autoFocus with an empty callback and returns; front cameras never autofocus. Exceptions from
     * reading parameters or focusing are swallowed.
     */
    protected void focusOn(float x, float y) {
        if (camera != null) {
            if (previewParams.isFrontCamera() == false) {
                try {
                    Camera.Parameters params = camera.getParameters();
                    if (params.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            public void onAutoFocus(boolean success,
                                                    Camera camera) {
                            }
                        });
                        return;
                    }
                } catch (Exception e) {
                }

            }
            settings.audioEnabled = false;
        }
    }

    protected RecordSettings settings = new RecordSettings();

    /**
     * Snapshot and output options; only the snapshotting flag is read and written under a lock,
     * the other fields are plain.
     */
    protected static class RecordSettings {
        public int width = 0;
        public int height = 0;
        public int quality = 80;
        public boolean reportResult = false;
        private boolean snapshotting = false;

        public void setSnapshotting(boolean value) {
            synchronized (this) {
                snapshotting = value;
            }
        }

        public boolean isSnapshotting() {
            synchronized (this) {
                return snapshotting;
            }
        }

        public boolean audioEnabled, recordVideo;
        public String outputPath;
    }

    public String getOutputPath() {
        synchronized (this) {
            return settings.outputPath;
        }
    }

    /**
     * A null or empty path gets a newly generated jpg image path from StoragePaths.
     */
    public void setOutputPath(String path) {
        if (TextUtils.isEmpty(path))
            settings.outputPath = StoragePaths
                    .createImagePath("jpg");
        else
            settings.outputPath = path;
    }

    public void setSettings(int width, int height, int quality, boolean reportResult) {
        settings.width = width;
        settings.height = height;
        settings.quality = quality;
        settings.reportResult = reportResult;
    }

    public boolean isAudioRecordEnabled() {
        return settings.audioEnabled;
    }

    public void setAudioRecordEnabled(boolean enabled) {
        settings.audioEnabled = enabled;
    }

    public boolean isRecordVideo() {
        return settings.recordVideo;
    }

    public void setRecordVideo(boolean enabled) {
        settings.recordVideo = enabled;
    }

    public boolean isSnapshotting() {
        return settings.isSnapshotting();
    }

    protected boolean isAudioMuted() {
        return audioMuted;
    }

    private boolean audioMuted = false;

    private OrientationListener orientationListener;

    /**
     * Display rotation combined with the mount angle of the current camera; it changes as the
     * screen rotates.
     */
    int computeCameraRotation() {
        return computeRotation(getDisplayRotation(getContext()), cameraId);
    }

    /**
     * Maps the default display's Surface rotation constant to degrees; an unknown value counts as
     * 0.
     */
    static int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public int getCameraRotation() {
        return computeCameraRotation();
    }

    /**
     * Computes the camera rotation for the given display rotation.
     *
     * @param degrees
     * @param cameraId
     * @return int
     */
    private static int computeRotation(int degrees, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    int state = 0;

    /**
     * Repeating task that draws the overlay view into a bitmap and hands it to the recorder every
     * 100 ms while recording and not paused. It reads its sizes from the preview settings and the
     * swap state through refresh.
     */
    private class OsdUpdateTask implements Runnable {
        private Rect rect = new Rect();
        private int viewWidth = 0;
        private int viewHeight = 0;
        private int cropX = 1;
        private int cropY = 1;
        private PreviewParams params;

        public OsdUpdateTask() {
            refresh();
        }

        private boolean landscape = true;

        /**
         * A CameraPreview sizes the overlay from the preview size, trading width and height when
         * not swapped. Other views use their own measured size in both cases.
         */
        public void refresh() {
            params = getPreviewSettings();
            landscape = isSwapped();
            cropX = params.getCropX();
            cropY = params.getCropY();
            if (cameraPreview) {
                if (landscape) {
                    viewWidth = params.getWidth();
                    viewHeight = params.getHeight();
                } else {
                    viewWidth = params.getHeight();
                    viewHeight = params.getWidth();
                }
            } else {
                if (landscape) {
                    viewWidth = getWidth();
                    viewHeight = getHeight();
                } else {
                    viewWidth = getWidth();
                    viewHeight = getHeight();
                }
            }
        }

        private int[] buffer = new int[2];

        @Override
        public void run() {
            // Returning here does not reschedule, so the 100 ms loop stops until attachOsd posts a
            // new task.
            if (osdBuilder == null || previewParams == null) {
                return;
            }
            // Holds the recorder's lock while drawing and handing over the bitmap.
            synchronized (recorder) {
                if (!isPrepared) {
                    return;
                }
                osdBuilder.refreshView(osdView);
                if (recorder.isRecording() && !recorder.isPaused()) {
                    refresh();

                    rect.set(0, 0, viewWidth, viewHeight);

                    Bitmap bitmap = osdBuilder.createBitmap(osdView, rect,
                            params.getWidth(), params.getHeight(), rotation,
                            landscape, cropX, cropY);
                    if (bitmap != null)
                        recorder.updateOSD(bitmap, rect.left, rect.top);
                }
                // Reschedules itself even when nothing was drawn, so the loop keeps running while
                // the view is prepared.
                osdBuilder.postDelayedRunnable(osdView, this, 100L);
            }
        }
    }

    private boolean osdEnabled = false;

    /**
     * Turning it on rebuilds the overlay from scratch, and turning it off tears it down.
     */
    public void setOsdEnabled(boolean enabled) {
        this.osdEnabled = enabled;
        if (this.osdEnabled) {
            attachOsd();
        } else
            clearOsd();
    }

    protected OSDBuilder osdBuilder;
    View osdView;

    FrameLayout getContainer() {
        return this;
    }

    private OsdUpdateTask osdUpdateTask;



    private boolean ownsOsdBuilder = true;

    /**
     * Always clears first, so at most one overlay view and update task exist. A builder made for
     * this context is owned and cleaned up on clear; the shared builder from RecorderManager is
     * borrowed and is not.
     */
    void attachOsd() {
        clearOsd();
        osdBuilder = RecorderManager.createOsdBuilder(getContext());

        if (osdBuilder != null) {
            ownsOsdBuilder = true;
        } else {
            ownsOsdBuilder = false;
            osdBuilder = RecorderManager.getOsdBuilder();
        }

        if (osdBuilder != null) {
            osdBuilder.setKeepAspect(cameraPreview);
            osdView = osdBuilder.addOsd(this, isSwapped(), rotation);
            osdUpdateTask = new OsdUpdateTask();
            osdBuilder.postRunnable(osdUpdateTask);
        }
    }

    /**
     * Detaches the overlay view and stops its task, cleans up only an owned builder, and resets
     * the recorder's overlay even when no builder was attached.
     */
    void clearOsd() {
        if (osdBuilder != null) {
            osdBuilder.detachOsd(osdView, this, osdUpdateTask);
            if (ownsOsdBuilder) {
                osdBuilder.cleanUp();
            }
            // The default builder is dropped too, so a later clear cannot take it for owned.
            osdView = null;
            osdBuilder = null;
        }
        // Reset so the next attachOsd starts from an owned default.
        ownsOsdBuilder = true;
        if (recorder != null)
            recorder.updateOSD(null, -1, -1);
    }


    protected boolean previewStarted = false;

    /**
     * Cancels a pending face-detection start, then stops detection and clears the preview
     * callbacks before stopping the preview and releasing the camera. With camera null afterwards,
     * a second call only resets the face flag.
     */
    public void releaseCamera() {
        if (faceHandler != null) {
            faceHandler.removeCallbacks(faceDetectionStarter);
        }

        if (camera != null) {
            stopFaceDetection();
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);
            // stopPreview is called only when a preview was started, as tracked by previewStarted.
            if (previewStarted) {
                camera.stopPreview();
                previewStarted = false;
            }
            camera.release();
            camera = null;
        }
        faceDetectionStarted = false;

    }

    // Forwards detected faces to faceHandler.
    private FaceDetectionListener faceDetectionListener;


    /**
     * On a what-1 message, once the recorder is no longer recording, the audio thread is stopped
     * and dropped. Other messages return false, so they go unhandled here.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            if (!recorder.isRecording() && audioThread != null) {
                audioThread.stopRecord();
                audioThread = null;
            }
            return true;
        }
        return false;
    }

    /**
     * Non-null only between startAudioRecord and the next stop, error, destroy or what-1 message;
     * isPreparing and startAudioRecord test it.
     */
    private AudioRecordThread audioThread;
    protected boolean recordStarted;

    protected int defaultRotation = 90;

    /**
     * Last display rotation seen by the orientation listener; a change is what triggers
     * RecorderManager.onOrientationChanged.
     */
    private int displayRotation = 0;

    public int getLastDisplayRotation() {
        return displayRotation;
    }


    /**
     * Tracks the device tilt to report display rotation changes and to tell PreviewEffects whether
     * the device is held upright.
     */
    private class OrientationListener extends OrientationEventListener {
        int orientation = OrientationEventListener.ORIENTATION_UNKNOWN;

        public OrientationListener(Context context, int rate) {
            super(context, rate);
        }

        private int rawOrientation;
        private int screenRotation = 0;

        /**
         * Rounds the raw sensor angle against the previous value and refreshes screenRotation.
         * onOrientationChanged ignores the return value and reads screenRotation.
         */
        public int updateRotation() {
            orientation = OrientationUtils.roundOrientation(rawOrientation,
                    orientation);
            screenRotation = getDisplayRotation(getContext());
            return (orientation + screenRotation) % 360;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // The sensor reports an unknown value when the device lies flat; it is ignored, so the
            // last state stays in force.
            if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return;
            }
            rawOrientation = orientation;
            updateRotation();
            // A screen rotation change is passed on only when not recording, but displayRotation
            // is updated in either case.
            if (displayRotation != screenRotation) {
                if (!isRecording()) {
                    LogUtil.i("change", orientation + "---tdisplayRotation--"
                            + displayRotation);
                    RecorderManager.onOrientationChanged();
                }

                displayRotation = screenRotation;
            } else {
                // At display 0, angles 30 to 325 count as not upright. Otherwise the sum must lie
                // within 35 of 360: display 90 with tilt 270 sums to 360 and is upright, while
                // tilt 200 sums to 290 and is not.
                int sum = displayRotation + orientation;
                if (displayRotation == 0) {
                    if (orientation >= 30 && orientation <= 325) {
                        PreviewEffects.setUpright(false);
                    } else {
                        PreviewEffects.setUpright(true);
                    }
                } else {
                    if (Math.abs(sum - 360) > 35) {
                        PreviewEffects.setUpright(false);
                    } else {
                        PreviewEffects.setUpright(true);
                    }
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (orientationListener != null)
            orientationListener.disable();
    }

    /**
     * The listener runs only while the window is visible, which stops sensor updates in the
     * background.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (orientationListener != null) {
            if (visibility == View.VISIBLE)
                orientationListener.enable();
            else
                orientationListener.disable();
        }
    }

    /**
     * Forwards to the recorder; nothing happens before one exists.
     */
    public void setMixAudio(boolean mixAudio) {
        if (recorder != null)
            recorder.enableMixAudio(mixAudio);
    }

    public void setVolume(int progress) {
        if (recorder != null)
            recorder.setMixFactor(progress);
    }

    /**
     * Binds the shared audio player to the recorder; does nothing when RecorderManager has no
     * player.
     */
    public void bindAudioPlayer() {
        AudioPlayer audioPlayer = RecorderManager.getAudioPlayer();
        if (audioPlayer != null && recorder != null) {
            recorder.onBind(audioPlayer);
        }
    }
}
