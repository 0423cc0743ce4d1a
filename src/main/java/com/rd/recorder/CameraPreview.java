/*
 * Shows the camera preview through an OpenGL ES 2.0 surface and feeds the same frames to the
 * recorder and to snapshots. onSurfaceReady sets the recorder to take its input from the shared
 * EGL texture, then posts a PreviewStarter that opens the camera, attaches the SurfaceTexture and
 * one reusable byte buffer, and starts the preview. Each new camera frame asks the GL view to
 * render. onRenderFrame passes the rendered texture to the encoder while recording and, once a
 * snapshot is armed, hands the next frame to the SnapshotTask, whose bitmap is reoriented, scaled,
 * saved and optionally reported by broadcast. The released flag marks a restart or camera switch
 * in progress; the next camera frame or a failure clears it.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.rd.lib.utils.BitmapUtils;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.widget.GLSurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as both the frame-available listener, which triggers GL renders, and the buffered preview
 * callback, which receives raw frames in previewBuffer.
 */
class CameraPreview extends CameraCoderBaseView implements SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback {

    /**
     * The GL view that hosts the renderer; it fills this layout and is the only child added here.
     */
    private GLSurfaceView surfaceView;
    private GL2Renderer renderer;

    /**
     * create new instance of SurfaceView to draw preview
     *
     * @param context
     */
    public CameraPreview(Context context) {
        super(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        surfaceView = new GLSurfaceView(context);

        renderer = new GL2Renderer(this);
        // Requests an OpenGL ES 2.0 context before the renderer is attached to the view.
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setEGLConfigChooser(false, 16, 0);
        surfaceView.setRenderer(renderer);
        addView(surfaceView, layoutParams);
    }

    /**
     * Keeps the data on this view and gives the same object to the renderer, so both work from one
     * instance.
     */
    @Override
    public void setCustomData(ICustomData customData) {
        this.customData = customData;
        renderer.setCustomData(this.customData);
    }

    GLSurfaceView getSurfaceView() {
        return surfaceView;
    }

    /**
     * Does nothing in this view; the camera is opened in PreviewStarter.run, which is posted from
     * onSurfaceReady.
     */
    @Override
    protected void startCamera() {

    }

    boolean restartPending = false;

    /**
     * Recycles the face bitmap if it is still live, then drops the reference so later code finds
     * null rather than a recycled bitmap.
     */
    @Override
    protected void onStopped() {
        if (faceBitmap != null) {
            if (!faceBitmap.isRecycled()) {
                faceBitmap.recycle();
            }
            faceBitmap = null;
        }
    }

    /**
     * Runs onStopped first so the face bitmap is gone before the orientation changes. Removing
     * each callback before posting it makes repeated calls collapse into a single pending run of
     * each task.
     */
    @Override
    protected void resetOrientation() {
        onStopped();
        notifyOrientationChanged();
        // Marks a restart as pending; orientation is refreshed after 50 ms and the layout task
        // runs after 300 ms, so the orientation step always lands first.
        restartPending = true;
        uiHandler.removeCallbacks(orientationTask);
        uiHandler.postDelayed(orientationTask, 50);
        uiHandler.removeCallbacks(layoutTask);
        uiHandler.postDelayed(layoutTask, 300);
    }

    /**
     * Refreshes the renderer's preview size, then sets the camera's display orientation from the
     * current rotation.
     */
    Runnable orientationTask = new Runnable() {
        @Override
        public void run() {
            refreshRenderer();
            updateDisplayOrientation();
        }
    };

    /**
     * Defers layoutUpdater by 50 ms instead of running it inside the configuration callback.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.postDelayed(layoutUpdater, 50);
    }

    /**
     * After the base configuration, tells the renderer whether the front camera is in use and
     * resets the preview geometry before the buffer is sized.
     */
    @Override
    protected void configureRecorder() {
        super.configureRecorder();
        renderer.setCameraFacingFront(getPreviewSettings().isFrontCamera());
        // The buffer below holds one frame at 12 bits per pixel, so a 1280x720 preview gives 1280
        // * 720 * 1.5 = 1382400 bytes.
        resetPreview();
        // 容量为yuv数据的1.5倍
        previewBuffer = new byte[(int) ((getPreviewSettings().getWidth()
                * getPreviewSettings().getHeight() * 1.5))];
    }

    /**
     * Swaps output width and height when the camera rotation is not a multiple of 180. For
     * example, an output of 1280x720 at rotation 90 gives {720, 1280}, and at rotation 0 gives
     * {1280, 720}.
     */
    @Override
    public int[] getDefaultSize() {
        PreviewParams previewSettings = getPreviewSettings();
        final int rotation = getCameraRotation();
        int[] wh = new int[2];
        if (rotation % 180 != 0) {
            wh[0] = previewSettings.getOutputHeight();
            wh[1] = previewSettings.getOutputWidth();
        } else {
            wh[0] = previewSettings.getOutputWidth();
            wh[1] = previewSettings.getOutputHeight();
        }

        return wh;
    }

    /**
     * Applies display orientation, OSD layout, renderer preview size and preview size in that
     * order; configureRecorder, restartPreview and reopenPreview call it.
     */
    public void resetPreview() {
        updateDisplayOrientation();
        updateOsdLayout();
        refreshRenderer();
        updatePreviewSize();
    }

    public void refreshRenderer() {
        renderer.updatePreviewSize();
    }

    /**
     * Recording is allowed only once recordStarted is set.
     */
    @Override
    protected boolean canRecord() {
        return this.recordStarted;
    }

    /**
     * Null until addColorEffect or initDefaultEntries creates it; holds filter ids as decimal
     * strings.
     */
    private ArrayList<String> colorEffects;

    /**
     * Returns null when no list exists. Otherwise it returns a copy sorted in ascending numeric
     * order, so callers cannot reorder the stored list. Every entry is parsed during the sort, so
     * a non-numeric entry throws NumberFormatException.
     */
    @Override
    public List<String> getColorEffects() {
        List<String> list = colorEffects;
        if (colorEffects != null) {
            list = new ArrayList<String>();
            list.addAll(colorEffects);
            Collections.sort(list, new NumericStringComparator(false));
        }
        return list;
    }

    /**
     * Creates the resumeOsd task once and posts it 300 ms later. onRecordPrepared cancels it and
     * drops it, so the next call builds a fresh one. Two calls before it runs queue the same task
     * twice.
     */
    public void scheduleDelayedTask() {
        if (deferredTask == null) {
            deferredTask = new Runnable() {

                public void run() {
                    resumeOsd();
                }
            };
        }
        uiHandler.postDelayed(deferredTask, 300);
    }

    /**
     * Cancels any pending resumeOsd task; releaseHandlers also calls this during onDestroy.
     */
    @Override
    public void onRecordPrepared() {
        if (deferredTask != null) {
            uiHandler.removeCallbacks(deferredTask);
            deferredTask = null;
        }
    }

    Runnable deferredTask = null;

    /**
     * The pending start task: set in onSurfaceReady, and cleared when it runs or when
     * releaseHandlers cancels it.
     */
    private PreviewStarter previewStarter;

    /**
     * On first use, or when isReplace is true, the list is filled with the five default ids 0 to 4
     * before eff is appended. For example, addColorEffect(7, true) leaves [0, 1, 2, 3, 4, 7]. The
     * stored list itself is returned, and duplicates are kept.
     */
    public List<String> addColorEffect(int eff, boolean isReplace) {
        if (this.colorEffects == null) {
            colorEffects = new ArrayList<String>();
            initDefaultEntries();
        } else if (isReplace) {
            colorEffects.clear();
            initDefaultEntries();
        }
        this.colorEffects.add(String.valueOf(eff));
        return colorEffects;
    }

    /**
     * Appends rather than replaces, so calling it on a list that already has entries adds the five
     * defaults again.
     */
    public void initDefaultEntries() {
        if (colorEffects == null) {
            colorEffects = new ArrayList<String>();
        }
        colorEffects.add("0");
        colorEffects.add("1");
        colorEffects.add("2");
        colorEffects.add("3");
        colorEffects.add("4");
    }

    /**
     * A null or empty effect changes nothing. With beautify enabled, the renderer gets the chosen
     * filter followed by the beautify base filter. For example, "3" gives {3,
     * BASE_FILTER_ID_BEAUTIFY} with beautify and {3} without it.
     */
    @Override
    public void setColorEffect(String effect) {
        if (!TextUtils.isEmpty(effect)) {
            int filterId;
            try {
                // A non-numeric effect falls back to filter 0.
                filterId = Integer.parseInt(effect);
            } catch (Exception e) {
                filterId = 0;
            }

            int[] values;
            if (RecorderManager.isBeautifyEnabled()) {
                values = new int[]{filterId, RecorderManager.BASE_FILTER_ID_BEAUTIFY};
            } else {
                values = new int[]{filterId};
            }
            if (renderer != null) {
                renderer.setTextures(values);
            }
        }
    }

    /**
     * filterName and extraFilterName are both parsed as integer filter ids; if filterName fails it
     * becomes 0, and if extraFilterName then fails it reuses filterName's value.
     */
    public void setBeautyParams(String filterName, String extraFilterName, double ratio) {
        // Both names must be non-empty; otherwise neither filter set is changed.
        if (!TextUtils.isEmpty(filterName) && !TextUtils.isEmpty(extraFilterName)) {
            int filterId;
            try {
                filterId = Integer.parseInt(filterName);
            } catch (Exception e) {
                filterId = 0;
            }
            int[] filterIds;
            if (RecorderManager.isBeautifyEnabled()) {
                filterIds = new int[]{filterId, RecorderManager.BASE_FILTER_ID_BEAUTIFY};
            } else {
                filterIds = new int[]{filterId};
            }

            // an unparsable second value keeps the first one
            try {
                filterId = Integer.parseInt(extraFilterName);
            } catch (Exception e) {
            }
            // The second set gets the beautify base filter on the same terms as the first, and the
            // renderer receives both sets together with ratio.
            int[] extraFilterIds;
            if (RecorderManager.isBeautifyEnabled()) {
                extraFilterIds = new int[]{filterId, RecorderManager.BASE_FILTER_ID_BEAUTIFY};
            } else {
                extraFilterIds = new int[]{filterId};
            }
            if (renderer != null) {
                renderer.setTexturesWithRatio(filterIds, extraFilterIds, ratio);
            }
        }
    }

    /**
     * After the base release, also clears the renderer's stored preview size.
     */
    @Override
    public void releaseCamera() {
        super.releaseCamera();
        renderer.clearPreviewSize();
    }

    /**
     * Stores the rotation in defaultRotation, which adjustOrientation and onRenderFrame read for
     * snapshots; without an open camera nothing changes.
     */
    public void updateDisplayOrientation() {
        if (camera != null) {
            defaultRotation = getCameraRotation();
            camera.setDisplayOrientation(defaultRotation);
        }
    }

    private class PreviewStarter implements Runnable {

        /**
         * The renderer's SurfaceTexture that the camera will draw into.
         */
        SurfaceTexture texture;

        /**
         * Starts the camera preview on the given texture; posted from onSurfaceReady and cancelled
         * by releaseHandlers.
         */
        public PreviewStarter(SurfaceTexture texture) {
            this.texture = texture;
        }


        public void run() {
            // onDestroy clears isPrepared, so a start that fires after destruction opens no camera
            // but still clears previewStarter.
            if (isPrepared) {
                openCamera();
                if (camera != null) {
                    // The listener is registered before startPreview, so the very first frame
                    // already requests a render.
                    texture.setOnFrameAvailableListener(CameraPreview.this);
                    try {
                        // The buffer is queued before frames are delivered, and onPreviewFrame
                        // re-queues it after each one, so this single buffer cycles for the whole
                        // preview.
                        camera.addCallbackBuffer(previewBuffer);
                        camera.setPreviewCallbackWithBuffer(CameraPreview.this);
                        camera.setPreviewTexture(texture);
                        int rotation = getCameraRotation();
                        // Kept in defaultRotation so that snapshots taken later are oriented for
                        // this rotation.
                        defaultRotation = rotation;
                        camera.setDisplayOrientation(rotation);
                        camera.startPreview();
                        previewStarted = true;
                        // Face detection is started on its own handler only after the preview is
                        // running, and success is reported with code 1.
                        faceHandler.post(faceDetectionStarter);
                        RecorderManager.notifyPrepared(1, "打开预览成功");
                    } catch (Exception e) {
                        LogUtil.e(RecorderManager.TAG, "onSetCameraTexture->-2-msg:->" + e.getMessage() + "------viewPrepared:" + isPrepared);
                        // The failure is reported as state -2 only while the view is still
                        // prepared; in both cases the camera is released.
                        if (isPrepared) {
                            RecorderStateException e1 = new RecorderStateException(
                                    -2,
                                    e.getMessage());
                            RecorderManager.reportStateError(getContext(),
                                    0, e1);
                        }
                        releaseCamera();
                    }
                }
            }
            // Cleared on every path so releaseHandlers does not try to cancel a task that already
            // ran.
            previewStarter = null;
        }
    }

    /**
     * Takes the renderer's SurfaceTexture and EGL context. It gives the context to the recorder so
     * the recorder encodes from the same texture, and it passes the shared config's hardware flag
     * as the video flip setting. The start is delayed by 100 ms and can be cancelled through
     * previewStarter.
     */
    @SuppressLint("NewApi")
    void onSurfaceReady(SurfaceTexture texture, EGLContext context, int textureId) {
        // -1 makes the encoder take its frames from the shared EGL texture.
        this.recorder.setColorFormat(-1);
        this.recorder.setEglContext(context);
        this.recorder.setVideoFlip(RecorderManager.getSharedConfig().isEnableHW());
        this.recorder.initTransmit();
        previewStarter = new PreviewStarter(texture);

        postDelayed(previewStarter, 100);
    }

    /**
     * Cancels the OSD resume and any pending preview start, then posts clearOsd to uiHandler so
     * the OSD is cleared on that handler's thread.
     */
    private void releaseHandlers() {
        onRecordPrepared();
        if (previewStarter != null) {
            this.removeCallbacks(previewStarter);
            previewStarter = null;
        }
        uiHandler.post(new Runnable() {
            public void run() {
                clearOsd();
            }
        });
    }

    /**
     * isPrepared is cleared first, so a PreviewStarter that runs later opens nothing. The camera
     * is released before recording stops, and then the pending tasks are cancelled. uiHandler also
     * runs this for MSG_RELEASE.
     */
    @Override
    public void onDestroy() {
        this.isPrepared = false;

        releaseCamera();
        stopRecord();
        releaseHandlers();
    }


    /**
     * The first frame after restartPreview, reopenPreview or switchCamera clears released and
     * unpauses the renderer, which switchCamera paused, so another switch or restart can run.
     * Every frame then requests a render.
     */
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (released) {
            renderer.setPaused(false);
            released = false;
        }
        surfaceView.requestRender();
    }

    /**
     * Message id that makes uiHandler run onDestroy.
     */
    final int MSG_RELEASE = 566;
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RELEASE:
                    onDestroy();

                    break;

                default:
                    break;
            }
        }
    };


    /**
     * Set 300 ms after takeSnapshot and cleared by the next onRenderFrame, which performs the
     * capture.
     */
    private boolean snapshotRequested = false;
    private SnapshotTask snapshotTask;

    /**
     * Does nothing unless isRecordVideo and isAudioRecordEnabled both return true. The callback
     * reorients the bitmap and saves it with the task's quality and path. If settings.reportResult
     * is set, it sends one broadcast: 1 with the path on success, or -1 with null otherwise. It
     * then resets quality to 80 and ends the snapshotting state.
     */
    @Override
    protected void takeSnapshot() {
        if (isRecordVideo() && isAudioRecordEnabled()) {
            // Marks the snapshot as in progress, as CameraRecordView's EncodeThread does, so
            // RecorderManager refuses another request until this one has ended.
            settings.setSnapshotting(true);
            snapshotTask = new SnapshotTask(new SnapshotTask.SnapshotCallback() {
                @Override
                public void onSnapshot(Bitmap b) {
                    if (b != null) {
                        boolean saved = false;
                        if (b != null) {
                            Bitmap oriented = adjustOrientation(b);

                            // adjustOrientation can return the same bitmap, so the source is
                            // recycled only when a new one was drawn; saveSnapshot recycles the
                            // one it is given.
                            if (b != oriented) {
                                b.recycle();
                            }

                            saved = saveSnapshot(oriented, snapshotTask.getQuality(), snapshotTask.getPath());

                        }
                        if (settings.reportResult) {
                            getContext().sendBroadcast(
                                    RecorderMessageReceiver.createResultIntent(
                                            saved ? 1 : -1,
                                            saved ? snapshotTask.getPath() : null));
                            // Cleared after sending, so each request broadcasts at most once.
                            settings.reportResult = false;
                        }
                    } else {

                        if (settings.reportResult) {
                            getContext().sendBroadcast(
                                    RecorderMessageReceiver.createResultIntent(
                                            -1, null));
                            settings.reportResult = false;
                        }
                    }

                    settings.quality = 80;
                    settings.setSnapshotting(false);
                }
            });

            // The capture is deferred: after 300 ms the flag is set, and the next rendered frame
            // performs it.
            postDelayed(new Runnable() {


                @Override
                public void run() {
                    snapshotRequested = true;
                }
            }, 300);
        }

    }


    /**
     * Receives one rendered frame, with the texture ids and transform needed to encode it and to
     * capture a snapshot from it.
     */
    public void onRenderFrame(EGLContext sharedContext, SurfaceTexture texture,
                              final int textureId, float[] matrix, int[] size, int cameraTextureId,
                              int facingCameraId, int previewWidth, int previewHeight, boolean mirror,
                              final int captureTextureId) {

        // While recording, the frame texture goes to the encoder, stamped with the
        // SurfaceTexture's timestamp in nanoseconds.
        if (this.recorder.isRecording()) {
            long timestamp = texture.getTimestamp();
            if (timestamp == 0) {
                // fall back to the system clock when the texture carries no timestamp
                timestamp = System.nanoTime();
            }
            this.recorder.setTextureId(textureId);
            this.recorder.onVideoFrame(timestamp, matrix, size);
        }
        // The flag is cleared before capturing, so one request gives at most one capture. Without
        // an open camera, parameters or a snapshot task, the request is dropped.
        if (snapshotRequested) {
            snapshotRequested = false;
            if (camera != null) {
                Camera.Parameters cp = camera.getParameters();
                if (cp != null) {
                    Camera.Size previewSize = cp.getPreviewSize();

                    // This frame's mirror state is kept for adjustOrientation, which runs later in
                    // the snapshot callback.
                    mirrored = mirror;

                    if (snapshotTask != null) {
                        // At 90 or 270 degrees the capture size is the preview size swapped, so a
                        // 1280x720 preview is captured as 720x1280.
                        if (defaultRotation == 90 || defaultRotation == 270) {
                            // 需要转换通道的长宽
                            snapshotTask.capture(sharedContext,
                                    previewSize.height, previewSize.width, captureTextureId,
                                    texture, settings.outputPath,
                                    settings.quality);

                        } else {
                            snapshotTask.capture(sharedContext,
                                    previewSize.width, previewSize.height, captureTextureId,
                                    texture, settings.outputPath,
                                    settings.quality);

                        }

                    }
                }
            }

        }
    }

    private boolean mirrored = false;

    /**
     * Builds a flip or 180-degree turn from the camera facing, defaultRotation and mirrored, then
     * draws b through it into a new ARGB_8888 bitmap of the same size. In three cases b itself is
     * returned: front camera at 90 or 270 with mirroring, and back camera at 270 without it. Any
     * other rotation value leaves the matrix as identity, so the result is a plain copy.
     */
    private Bitmap adjustOrientation(Bitmap b) {

        Matrix m = new Matrix();
        if (isFrontCamera()) {
            if (defaultRotation == 90) {
                if (mirrored) {
                    return b;
                }
                m.postScale(-1, 1);
                // Scaling x by -1 and then shifting by the width flips horizontally while keeping
                // the image on the canvas. With width 720, x = 0 maps to 720 and x = 720 maps to
                // 0.
                m.postTranslate(b.getWidth(), 0);
            } else if (defaultRotation == 0) {
                if (mirrored) {
                    // A 180-degree turn about the centre keeps the bitmap inside its own bounds.
                    m.postRotate(180, b.getWidth() / 2.0f, b.getHeight() / 2.0f);
                } else {
                    // A vertical flip: y becomes height - y.
                    m.postScale(1, -1);
                    m.postTranslate(0, b.getHeight());
                }
            } else if (defaultRotation == 180) {

                if (mirrored) {
                    m.postRotate(180, b.getWidth() / 2.0f, b.getHeight() / 2.0f);
                } else {
                    m.postScale(1, -1);
                    m.postTranslate(0, b.getHeight());
                }
            } else if (defaultRotation == 270) {
                if (mirrored) {
                    return b;
                }
                m.postScale(-1, 1);
                m.postTranslate(b.getWidth(), 0);
            }
        } else {
            if (defaultRotation == 90) {
                m.postScale(-1, 1);
                m.postTranslate(b.getWidth(), 0);
            } else if (defaultRotation == 0) {
                if (mirrored) {
                    m.postScale(1, -1);
                    m.postTranslate(0, b.getHeight());
                } else {
                    // A 180-degree turn followed by a horizontal flip equals a vertical flip: (x,
                    // y) goes to (w - x, h - y) and then to (x, h - y).
                    m.postRotate(180, b.getWidth() / 2.0f, b.getHeight() / 2.0f);
                    m.postScale(-1, 1);
                    m.postTranslate(b.getWidth(), 0);
                }
            } else if (defaultRotation == 180) {
                m.postScale(1, -1);
                m.postTranslate(0, b.getHeight());
            } else if (defaultRotation == 270) {
                if (!mirrored) {
                    return b;
                }
                m.postScale(-1, 1);
                m.postTranslate(b.getWidth(), 0);
            }
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // The output keeps b's size, because each matrix here is an identity, a flip or a
        // 180-degree turn.
        Bitmap oriented = Bitmap.createBitmap(b.getWidth(), b.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(oriented);
        canvas.drawBitmap(b, m, paint);
        canvas.save();
        return oriented;

    }

    /**
     * b and the scaled copy are recycled whether the save succeeds or fails; false means nothing
     * was saved.
     */
    private boolean saveSnapshot(Bitmap b, final int quality, String fileName) {
        Bitmap scaled = null;
        int bitmapWidth = b.getWidth();
        int bitmapHeight = b.getHeight();
        // Compares the aspect ratio of the bitmap with the target size. When the ratios differ, it
        // scales only if the target is smaller in both dimensions; otherwise b is saved as is.
        // When the ratios match, it zooms to the target. For example, a 720x1280 bitmap with a
        // 360x640 target has equal ratios of 0.5625 and is zoomed to 360x640.
        double r1 = bitmapWidth / (bitmapHeight + 0.0);
        double r2 = settings.width / (settings.height + 0.0);
        if (r2 != r1) {// 不是同样的缩放比例
            if (settings.width < bitmapWidth && settings.height < bitmapHeight) {
                scaled = BitmapUtils.getScaleBitmap(b, settings.width,
                        settings.height);
            }

        } else {
            scaled = BitmapUtils.getZoomBitmap(b, settings.width,
                    settings.height);
        }

        try {
            if (scaled != null) {
                BitmapUtils.saveBitmapToFile(scaled, quality, fileName);
                scaled.recycle();// 回收不用的
            } else {

                BitmapUtils.saveBitmapToFile(b, quality, fileName);

            }
            b.recycle();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (scaled != null) {
                scaled.recycle();
            }
            b.recycle();
            return false;
        }
    }

    /**
     * Stops the preview, reapplies setup and geometry, and starts the same camera again. released
     * is set first, so further restarts and switches are refused until onFrameAvailable sees the
     * next frame.
     */
    public void restartPreview() {
        if (!released) {
            released = true;
            try {
                if (camera != null) {
                    camera.stopPreview();
                    previewStarted = false;
                    setupPreview();
                    resetPreview();
                    camera.startPreview();
                    previewStarted = true;
                    startFaceDetection();
                }
            } catch (Exception e) {
                // No frame will clear released after a failed setup, so it is cleared here and a
                // later restart can run; the failure is reported as a failed preview start.
                released = false;
                RecorderManager.reportStateError(getContext(), 0, new RecorderStateException(-2, e.getMessage()));
            }
        }
    }

    /**
     * Runs the same steps as restartPreview, under the same released guard.
     */
    public void reopenPreview() {
        if (!released) {
            // 这代表正在切换
            released = true;
            try {
                if (camera != null) {
                    camera.stopPreview();
                    previewStarted = false;
                    setupPreview();
                    resetPreview();
                    camera.startPreview();
                    previewStarted = true;
                    startFaceDetection();
                }
            } catch (Exception e) {
                released = false;
                RecorderManager.reportStateError(getContext(), 0, new RecorderStateException(-2, e.getMessage()));
            }
        }

    }

    /**
     * Despite its name this switches to the next camera: it releases the current one, opens index
     * (cameraId + 1) % cameraCount and restarts the preview. It returns false if a switch is
     * already in progress or the open fails.
     */
    @Override
    public boolean switchCamera() {
        if (!released) {
            released = true;

            // Callbacks are removed and the texture is detached before release, so the old camera
            // stops delivering into the shared buffer and texture.
            if (this.camera != null) {
                stopFaceDetection();
                camera.setPreviewCallback(null);
                camera.setPreviewCallbackWithBuffer(null);
                camera.stopPreview();
                previewStarted = false;
                try {
                    camera.setPreviewTexture(null);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                camera.release();

                camera = null;

            }
            int cameraCount = getCameraCount();
            // Wraps around, so with two cameras id 0 becomes 1 and id 1 becomes 0.
            cameraId = (cameraId + 1) % cameraCount;
            try {
                // Older platforms open the default camera instead of the indexed one.
                if (CoreUtils.hasFroyo()) {
                    camera = Camera.open(cameraId);
                } else {
                    camera = Camera.open();
                }
                if (camera == null) {
                    return false;
                }
                if (zoomHandler != null) {
                    zoomHandler.setMainCamera(camera);
                }

                setupPreview();

                recorder.setPreviewParams(getPreviewSettings());

                setCameraParameters();
                if (zoomHandler != null) {
                    zoomHandler.initializeZoom();

                }

                renderer.setCameraFacingFront(getPreviewSettings().isFrontCamera());
                // The rotation is recomputed for the new camera and stored in defaultRotation for
                // snapshots.
                defaultRotation = computeCameraRotation();
                camera.setDisplayOrientation(defaultRotation);
                try {
                    // The same buffer is queued on the new camera and the renderer's existing
                    // SurfaceTexture is reused, so the GL side keeps its surface.
                    camera.addCallbackBuffer(previewBuffer);
                    camera.setPreviewCallbackWithBuffer(this);
                    camera.setPreviewTexture(renderer.getSurfaceTexture());
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
                // The renderer stays paused until the new camera's first frame, when
                // onFrameAvailable unpauses it and clears released.
                renderer.setPaused(true);
                camera.startPreview();
                previewStarted = true;
                startFaceDetection();
                // Face detection is started once more after a second.
                faceHandler.postDelayed(faceDetectionStarter, 1000);

                // A switch made after recording started resets zoom to its default.
                if (recordStarted) {
                    setZoomToDefault();
                }


            } catch (Exception e) {
                // A failed open or setup closes the camera again (the renderer keeps its preview
                // size) and clears released, so a later switch or restart can run.
                super.releaseCamera();
                released = false;
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Reapplies the renderer's current filter, adding or dropping the beautify base filter to
     * match RecorderManager's current setting.
     */
    @Override
    protected void setBeautify(boolean update) {
        if (renderer != null) {
            int[] values;
            if (RecorderManager.isBeautifyEnabled()) {
                values = new int[]{renderer.getTexture(), RecorderManager.BASE_FILTER_ID_BEAUTIFY};
            } else {
                values = new int[]{renderer.getTexture()};
            }
            renderer.setTextures(values);

        }
    }

    /**
     * Message 1 resets the renderer's frame count and is consumed. Every other message returns
     * false after the base class has handled it.
     */
    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1:
                if (renderer != null) {
                    renderer.resetFrameCount();
                }
                return true;

            default:
                return false;
        }

    }

    /**
     * Forwards the raw frame, with the preview width and height, to a registered callback. data is
     * previewBuffer itself and is re-queued right afterwards, so the callback must copy anything
     * it keeps.
     */
    @SuppressWarnings("deprecation")
    public void onPreviewFrame(byte[] data, Camera paramCamera) {
        if (this.camera != null) {
            if (RecorderManager.getPreviewCallBack() != null) {
                PreviewParams previewParams = getPreviewSettings();
                RecorderManager.getPreviewCallBack().onPreviewFrame(data,
                        previewParams.getWidth(), previewParams.getHeight());
            }
            // The buffer is handed back even without a callback, so frames keep arriving for a
            // callback registered later.
            camera.addCallbackBuffer(previewBuffer);
        }

    }

    /**
     * The single reusable preview buffer, sized in configureRecorder.
     */
    private byte[] previewBuffer;


    /**
     * Orders numeric strings by their int value, so "10" sorts after "2" in ascending mode, unlike
     * plain string order.
     */
    private class NumericStringComparator implements Comparator<Object> {

        private boolean descending;

        /**
         * 构造函数，descending表示排序结果是否是降序
         *
         * @param descending
         */
        public NumericStringComparator(boolean descending) {
            super();
            this.descending = descending;
        }

        /**
         * 这里比较两个数字字符串的大小
         *
         * @param a
         * @param b
         * @return >0则a > b；<0则a < b；=0则a = b
         */
        public int compareValues(String a, String b) {
            // The sign of the difference of the parsed values gives the order; a non-numeric
            // string throws NumberFormatException.
            if (descending) {
                return Integer.parseInt(b) - Integer.parseInt(a);
            } else {
                return Integer.parseInt(a) - Integer.parseInt(b);
            }
        }

        /**
         * Casts both arguments to String, so elements of any other type throw ClassCastException.
         */
        @Override
        public int compare(Object a, Object b) {
            return this.compareValues((String) a, (String) b);
        }
    }
}
