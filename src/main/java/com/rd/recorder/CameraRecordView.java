/*
 * Shows the camera preview in a SurfaceView that fills this view and sends each preview frame to
 * the recorder and, when a snapshot is requested, to a background thread. That thread decodes the
 * frame, mirrors, rotates and scales it, and saves it to the output path. Creating the surface
 * posts a delayed camera open, and destroying it cancels pending tasks and releases the camera.
 * Frames arrive through one reusable callback buffer that is queued again after each frame. The
 * snapshot settings are shared between the UI thread and the encode thread, which locks on this
 * view while using them.
 */
package com.rd.recorder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.rd.lib.utils.BitmapUtils;
import com.rd.lib.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * 录音和视频的用的视图
 */
@SuppressWarnings("deprecation")
class CameraRecordView extends CameraCoderBaseView implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    /**
     * Single NV21 frame buffer, sized in configureRecorder and handed back to the camera after
     * every frame; frames are delivered only while it is queued.
     */
    private byte[] previewBuffer;
    private final String logTag = "CameraCoderView";

    /**
     * Copy of the frame a snapshot is encoded from; it grows when a larger frame arrives and is
     * reused otherwise, and the encode thread touches it under a lock on this view.
     */
    protected ByteBuffer yuvBuffer;

    @Override
    public void onRecordPrepared() {
    }

    @Override
    public void setCustomData(ICustomData data) {
        customData = data;
    }

    public CameraRecordView(Context context) {
        super(context);
        isPrepared = true;

        //don't remove this line
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        surfaceView = new SurfaceView(getContext());
        addView(surfaceView, lp);

        // Ties the camera to the surface lifecycle: surfaceCreated schedules the open and
        // surfaceDestroyed releases the camera.
        surfaceView.getHolder().addCallback(this);

    }

    /**
     * Does nothing when no camera is open. The buffer is queued before the buffered callback is
     * enabled, and the display orientation is set before the preview starts.
     */
    @Override
    protected void startCamera() throws IOException {

        surfaceHolder = surfaceView.getHolder();
        if (camera != null) {
            camera.setPreviewDisplay(surfaceHolder);
            camera.addCallbackBuffer(previewBuffer);
            camera.setPreviewCallbackWithBuffer(this);


            defaultRotation = getCameraRotation();
            camera.setDisplayOrientation(defaultRotation);
            camera.startPreview();
            previewStarted = true;
            // released is true while switchCamera reopens the camera, so the prepared notification
            // is sent only for a normal open, not for a camera switch.
            if (!released)
                RecorderManager.notifyPrepared(1, "\u6253\u5f00\u9884\u89c8\u6210\u529f");

        }
    }


    @Override
    protected void resetOrientation() {

        // 调整预览方向
        if (camera != null) {
            defaultRotation = getCameraRotation();
            camera.setDisplayOrientation(defaultRotation);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Layout is recomputed 50 ms later instead of inline; surfaceDestroyed cancels a pending
        // update.
        postDelayed(layoutUpdater, 50);
    }

    @Override
    protected void configureRecorder() {
        super.configureRecorder();
        if (getPreviewSettings() != null) {
            // NV21 takes 12 bits per pixel, a full Y plane plus a quarter-size interleaved VU
            // plane; for 1280x720 that is 1280*720*12/8 = 1,382,400 bytes.
            previewBuffer = new byte[(int) ((getPreviewSettings().getWidth()
                    * getPreviewSettings().getHeight() * 12.0) / 8.0)];
            layoutTask.run();
        }
    }


    @Override
    public boolean switchCamera() {
        // Set before release so startCamera skips the prepared notification; reopenCamera clears
        // it again in its finally block.
        released = true;

        // 关闭预览并释放资源
        if (camera != null) {
            camera.stopPreview();
            previewStarted = false;
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }

        previewStarted = false;

        int cameraCount = getCameraCount();
        // Cycles through the cameras: with two cameras id 0 becomes 1 and id 1 wraps back to 0.
        cameraId += 1;
        cameraId %= cameraCount;

        return reopenCamera();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            try {
                layoutTask.run();
            } catch (Exception e) {
                LogUtil.i(logTag, e.getMessage());
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Reapplies the camera parameters and queues the preview buffer again; any exception,
     * including one from a null camera, makes this return false instead of throwing.
     */
    @Override
    protected boolean canRecord() {
        try {
            setCameraParameters();
            camera.addCallbackBuffer(previewBuffer);
            camera.setPreviewCallbackWithBuffer(this);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i(logTag, "doStartVideoRecord error!");
            return false;
        }
    }


    /**
     * Opens cameraId, or the default camera at SDK 8 and below. It then sets up the preview, gives
     * the recorder the output rotation and preview parameters before the preview starts, and
     * initializes zoom. Returns false if the open yields null or any step throws; released is
     * cleared in every case.
     */
    private boolean reopenCamera() {
        try {
            if (Build.VERSION.SDK_INT > 8) {
                camera = android.hardware.Camera.open(cameraId);
            } else {
                camera = android.hardware.Camera.open();
            }

            if (camera != null) {
                setupPreview();
                recorder.setRotation(getOutputRotation());
                recorder.setPreviewParams(getPreviewSettings());

                startCamera();

                setCameraParameters();
                if (zoomHandler != null) {
                    zoomHandler.setMainCamera(camera);
                    zoomHandler.initializeZoom();
                }
                invalidate();

                //录制中则重新设置变焦
                if (recordStarted)
                    setZoomToDefault();

                layoutTask.run();

            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            released = false;
        }
        return true;
    }


    /**
     * Posted 100 ms after the surface is created and cancelled in surfaceDestroyed, so no camera
     * is opened for a surface that is already gone.
     */
    private Runnable openCameraTask = new Runnable() {

        @Override
        public void run() {
            isPrepared = true;
            openCamera();
            muteAudio(isAudioMuted());
        }

    };

    private int counter = 0;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        postDelayed(openCameraTask, 100);
    }

    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);

        // After the base class handles the message, only code 1 is reported as handled.
        return msg.what == 1 ? true : false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        // Fixes the surface buffer to the view's current size, then refreshes the overlay for it.
        holder.setFixedSize(getWidth(), getHeight());
        resumeOsd();
        updateOsdLayout();
    }

    /**
     * Clears the prepared state and cancels both posted tasks before the camera is released.
     * stopRecord runs here only when the recorder reports it is not recording.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isPrepared = false;
        removeCallbacks(layoutUpdater);
        removeCallbacks(openCameraTask);

        releaseCamera();
        if (!recorder.isRecording())
            stopRecord();
    }

    @Override
    public void onDestroy() {
        isPrepared = false;
        releaseCamera();
        stopRecord();
    }


    /**
     * Ignores frames once the camera field is null. Otherwise it feeds the recorder while
     * recording, starts a snapshot if one is requested, and queues previewBuffer again so the next
     * frame can arrive.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (this.camera != null) {
            if (recordStarted && recorder.isRecording()) {
                feedRecorder(data);
            }

            if (isRecordVideo()) {
                encodeFrame(data);
            }

            this.camera.addCallbackBuffer(previewBuffer);

        }
    }

    private void feedRecorder(byte[] data) {
        recorder.onPreviewData(data);
    }

    @Override
    public List<String> getColorEffects() {
        try {
            // Returns null when no camera is open or the parameters cannot be read, because every
            // exception is swallowed.
            Camera.Parameters params = camera.getParameters();
            if (params == null)
                return null;
            return params.getSupportedColorEffects();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        yuvBuffer = null;
        surfaceHolder = null;
        surfaceView = null;

    }

    /**
     * Snapshot worker. The constructor copies the frame on the caller's thread, so the camera can
     * reuse its buffer at once, and run() encodes that copy later.
     */
    private class EncodeThread extends Thread {
        public EncodeThread(byte[] data) {
            synchronized (CameraRecordView.this) {
                if (yuvBuffer == null) {
                    yuvBuffer = ByteBuffer.allocate(data.length);
                }
                // Reallocated only for a larger frame, so snapshots of the same size reuse one
                // buffer.
                if (yuvBuffer.capacity() < data.length) {
                    yuvBuffer = ByteBuffer.allocate(data.length);
                }
                // Rewound before the copy so the frame starts at index 0 of the backing array that
                // run() reads.
                yuvBuffer.rewind();
                yuvBuffer.put(data);

            }
        }

        @Override
        public void run() {
            Bitmap source = null;

            // While this flag is set, encodeFrame and takeSnapshot start no other thread; it is
            // cleared at the end of run().
            settings.setSnapshotting(true);

            // Without a camera or its parameters nothing is encoded, yet the state below is reset.
            Camera.Size size = null;
            try {
                if (CameraRecordView.this.camera != null)
                    size = CameraRecordView.this.camera.getParameters().getPreviewSize();
            } catch (Exception e) {
            }

            synchronized (CameraRecordView.this) {
                if (size != null && yuvBuffer != null) {
                    try {
                        // 创建bitmap
                        YuvImage yuvImage = new YuvImage(yuvBuffer.array(), ImageFormat.NV21,
                                size.width, size.height, null);

                        if (yuvImage != null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();

                            // The frame is round-tripped through JPEG so BitmapFactory can decode
                            // it; the quality is never below 80, so a setting of 60 still encodes
                            // at 80.
                            yuvImage.compressToJpeg(new Rect(0, 0, size.width, size.height),
                                    Math.max(80, CameraRecordView.this.settings.quality), baos);
                            source = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
                            baos.close();

                            // 调整
                            int w = source.getWidth();
                            int h = source.getHeight();

                            Matrix matrix = new Matrix();

                            // Front-camera frames are mirrored horizontally before rotation.
                            if (CameraRecordView.this.isFrontCamera()) {
                                matrix.postScale(-1, 1);
                            }

                            // 90 is applied as is, and other angles are inverted: 270 also rotates
                            // by 90, 180 by 180, and 0 gives (360-0)%360 = 0, so no rotation.
                            if (CameraRecordView.this.defaultRotation == 90) {
                                matrix.postRotate(90);
                            } else {
                                int inversedDegree = (360 - CameraRecordView.this.defaultRotation) % 360;
                                if (inversedDegree != 0) {
                                    matrix.postRotate(inversedDegree);
                                }
                            }

                            Bitmap dstBitmap = Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);

                            // Scaling keeps the frame's aspect ratio and fills the requested size.
                            // For example, a 720x1280 frame (0.5625) with a 480x480 request (1.0)
                            // takes the last branch, giving 480 by 480/0.5625 = 853.
                            double frameAspect = dstBitmap.getWidth() / (dstBitmap.getHeight() + 0.0);
                            double requestedAspect = CameraRecordView.this.settings.width
                                    / (CameraRecordView.this.settings.height + 0.0);

                            Bitmap dst = null;
                            if (CameraRecordView.this.settings.height > 0 && CameraRecordView.this.settings.width > 0) {
                                if (frameAspect == requestedAspect) {
                                    dst = BitmapUtils.getScaleBitmap(dstBitmap, CameraRecordView.this.settings.width,
                                            CameraRecordView.this.settings.height);
                                } else if (frameAspect > requestedAspect) {
                                    dst = BitmapUtils.getScaleBitmap(dstBitmap,
                                            (int) (frameAspect * CameraRecordView.this.settings.height),
                                            CameraRecordView.this.settings.height);
                                } else {
                                    dst = BitmapUtils.getScaleBitmap(dstBitmap, CameraRecordView.this.settings.width,
                                            (int) (CameraRecordView.this.settings.width / frameAspect));
                                }
                            }

                            String path = CameraRecordView.this.getOutputPath();
                            BitmapUtils.saveBitmapToFile(dst,
                                    CameraRecordView.this.settings.quality, path);
                            if (!dstBitmap.isRecycled())
                                dstBitmap.recycle();
                            if (!dst.isRecycled())
                                dst.recycle();

                            if (!source.isRecycled())
                                source.recycle();

                            // After a save, the request is reset to its defaults and the path is
                            // broadcast once; clearing reportResult keeps a later failure from
                            // reporting again.
                            synchronized (CameraRecordView.this) {
                                CameraRecordView.this.settings.width = 0;
                                CameraRecordView.this.settings.height = 0;
                                CameraRecordView.this.settings.quality = 80;

                                if (CameraRecordView.this.settings.reportResult) {
                                    CameraRecordView.this.getContext().sendBroadcast(
                                            RecorderMessageReceiver.createResultIntent(1, path));
                                    CameraRecordView.this.settings.reportResult = false;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while encoding or saving is reported once, with code -1 and
                        // no path.
                        synchronized (CameraRecordView.this) {
                            if (CameraRecordView.this.settings.reportResult) {
                                CameraRecordView.this.getContext().sendBroadcast(
                                        RecorderMessageReceiver.createResultIntent(-1, null));
                                CameraRecordView.this.settings.reportResult = false;
                            }
                        }
                    }
                }
            }

            // The request is cleared first, so no preview frame starts a capture with the reset
            // size; the busy flag goes last, so no new request is cleared here.
            synchronized (CameraRecordView.this) {
                setRecordVideo(false);
            }
            // A Thread cannot be started twice, so clearing the field lets encodeFrame create a
            // new one for the next request.
            CameraRecordView.this.encodeThread = null;
            settings.setSnapshotting(false);
            System.gc();
        }

    }

    private EncodeThread encodeThread = null;

    /**
     * Holds at most one pending thread, which copies the current frame. It is started only when no
     * snapshot is running and it has not been started yet. While it runs, later frames neither
     * replace it nor start another.
     */
    private void encodeFrame(byte[] data) {
        if (encodeThread == null) {
            encodeThread = new EncodeThread(data);
        }

        if (settings.isSnapshotting() == false && encodeThread != null
                && encodeThread.getState() == Thread.State.NEW) {
            encodeThread.start();
        }
    }

    @Override
    protected void onStopped() {
    }

    @Override
    public void setBeautify(boolean enabled) {
    }

    @Override
    protected void takeSnapshot() {
        // Not started for non-video or while a snapshot is being taken.
        if (!isRecordVideo() || isSnapshotting()) {
            return;
        }

        // Only a thread that encodeFrame has already created and not yet started is started here;
        // with none pending, the next preview frame creates and starts one.
        if (encodeThread != null && encodeThread.getState() == Thread.State.NEW) {
            encodeThread.start();
        }
    }

    @Override
    protected int[] getDefaultSize() {
        PreviewParams previewParams = getPreviewSettings();
        int degrees = getCameraRotation();

        int[] displaySize = new int[2];
        // At 90 or 270 degrees the width and height swap, so a 1280x720 preview yields {720,
        // 1280}; at 0 or 180 they stay as they are.
        if (degrees % 180 != 0) {
            displaySize[0] = previewParams.getHeight();
            displaySize[1] = previewParams.getWidth();
        } else {
            displaySize[0] = previewParams.getWidth();
            displaySize[1] = previewParams.getHeight();
        }

        return displaySize;
    }

}
