// Robolectric stand-in (not the real thing) for the camera device behind android.hardware.Camera; see the class comment.
package com.rd.shadows;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the camera device behind android.hardware.Camera (Robolectric's ShadowCamera gives
 * no frames). Two cameras: 0 back (sensor 90 degrees, flash with torch, auto focus), 1 front
 * (sensor 270 degrees, fixed focus, no flash); preview sizes from 1920x1080 down to 320x240,
 * 1280x720 and 640x480 among them; zoom 0..30. While previewing on a texture or a display, a
 * synthetic NV21 frame of the preview size, different on every frame, comes about 30 times a
 * second on the main looper: to the buffered preview callback (one queued buffer per frame, as on a
 * device; no buffer, no frame), the plain or one-shot preview callback, as frame-available on the
 * preview SurfaceTexture, and, after startFaceDetection, one face in the middle of the frame to
 * the face-detection listener. autoFocus answers success on the main looper. A test can make the
 * next startPreview fail.
 */
@Implements(value = Camera.class)
public class ShadowCameraDevice extends ShadowCamera {

    /** Delay between frames, about 30 per second. */
    public static final long FRAME_INTERVAL_MS = 33;

    private static Camera latest;
    private static boolean failNextStart;

    @RealObject
    private Camera camera;

    /**
     * Every frame, face and focus answer comes on the main looper in this stub, unlike a device,
     * which delivers them on the looper of the thread that opened the camera and uses the main
     * looper only when that thread has none.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayDeque<byte[]> buffers = new ArrayDeque<>();
    private Camera.PreviewCallback callback;
    private boolean withBuffer;
    private boolean oneShot;
    private SurfaceTexture previewTexture;
    private Camera.FaceDetectionListener faceListener;
    private boolean faceDetectionRunning;
    private int displayOrientation;
    private int frames;
    private int facesSent;
    private boolean looping;
    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            deliverFrame();
        }
    };

    private static void ensureCameras() {
        if (ShadowCamera.getNumberOfCameras() == 0) {
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            back.orientation = 90;
            addCameraInfo(0, back);
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            front.orientation = 270;
            addCameraInfo(1, front);
        }
    }

    private static boolean isFront(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        ShadowCamera.getCameraInfo(id, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /** What the device offers, written once into the parameters kept for a camera id. */
    private static void describe(Camera.Parameters p, boolean front) {
        if (p.get("max-zoom") != null) {
            return;
        }
        p.set("preview-size-values", "1920x1080,1280x720,960x540,640x480,352x288,320x240");
        StringBuilder ratios = new StringBuilder();
        for (int i = 0; i <= 30; i++) {
            ratios.append(i == 0 ? "" : ",").append(100 + i * 10);
        }
        p.set("zoom-supported", "true");
        p.set("max-zoom", 30);
        p.set("zoom-ratios", ratios.toString());
        p.set("zoom", 0);
        p.set("smooth-zoom-supported", "false");
        p.set("effect-values", "none,mono,negative,sepia,aqua");
        p.set("effect", "none");
        p.set("whitebalance-values", "auto,incandescent,fluorescent,daylight,cloudy-daylight");
        p.set("whitebalance", "auto");
        p.set("max-num-detected-faces-hw", 4);
        if (front) {
            p.set("focus-mode-values", "fixed");
            p.set("focus-mode", "fixed");
            p.remove("flash-mode-values");
            p.remove("flash-mode");
        } else {
            p.set("focus-mode-values", "auto,continuous-video,continuous-picture,infinity");
            p.set("focus-mode", "auto");
            p.set("flash-mode-values", "off,auto,on,torch");
            p.set("flash-mode", "off");
        }
    }

    @Implementation
    protected static int getNumberOfCameras() {
        ensureCameras();
        return ShadowCamera.getNumberOfCameras();
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
        ensureCameras();
        if (cameraId < 0 || cameraId >= ShadowCamera.getNumberOfCameras()) {
            throw new RuntimeException("Unknown camera ID");
        }
        ShadowCamera.getCameraInfo(cameraId, cameraInfo);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        ensureCameras();
        if (cameraId < 0 || cameraId >= ShadowCamera.getNumberOfCameras()) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera opened = ShadowCamera.open(cameraId);
        describe(opened.getParameters(), isFront(cameraId));
        latest = opened;
        return opened;
    }

    /** The first back-facing camera, or null when there is none (as on a device). */
    @Implementation
    protected static Camera open() {
        int count = getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            if (!isFront(i)) {
                return open(i);
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected void setDisplayOrientation(int degrees) {
        // A device turns the preview only; the sensor orientation in CameraInfo stays.
        displayOrientation = degrees;
    }

    @Override
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture surfaceTexture) {
        previewTexture = surfaceTexture;
    }

    /** The next startPreview, of whichever camera, fails as on a device ("startPreview failed"). */
    public static void failNextStartPreview() {
        failNextStart = true;
    }

    @Implementation
    @Override
    protected void startPreview() {
        if (failNextStart) {
            failNextStart = false;
            throw new RuntimeException("startPreview failed");
        }
        super.startPreview();
        if (!looping) {
            looping = true;
            main.postDelayed(frameTask, FRAME_INTERVAL_MS);
        }
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        faceDetectionRunning = false;
        looping = false;
        main.removeCallbacks(frameTask);
    }

    @Implementation
    @Override
    protected void release() {
        stopPreview();
        super.release();
    }

    private void setCallback(Camera.PreviewCallback cb, boolean withBuffer, boolean oneShot) {
        callback = cb;
        this.withBuffer = withBuffer;
        this.oneShot = oneShot;
        if (cb == null) {
            // Removing the callback gives the queued buffers back, as the device does.
            synchronized (buffers) {
                buffers.clear();
            }
        }
    }

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback cb) {
        super.setPreviewCallback(cb);
        setCallback(cb, false, false);
    }

    @Implementation
    @Override
    protected void setOneShotPreviewCallback(Camera.PreviewCallback cb) {
        super.setOneShotPreviewCallback(cb);
        setCallback(cb, false, true);
    }

    @Implementation
    @Override
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
        super.setPreviewCallbackWithBuffer(cb);
        setCallback(cb, true, false);
    }

    @Implementation
    @Override
    protected void addCallbackBuffer(byte[] buffer) {
        // A null buffer is ignored, as by the device.
        if (buffer != null) {
            synchronized (buffers) {
                buffers.addLast(buffer);
            }
        }
    }

    @Override
    public List<byte[]> getAddedCallbackBuffers() {
        synchronized (buffers) {
            return new ArrayList<>(buffers);
        }
    }

    @Implementation
    protected void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
        faceListener = listener;
    }

    @Implementation
    protected void startFaceDetection() {
        if (faceDetectionRunning) {
            throw new RuntimeException("Face detection is already running");
        }
        faceDetectionRunning = true;
    }

    @Implementation
    protected void stopFaceDetection() {
        faceDetectionRunning = false;
    }

    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback cb) {
        super.autoFocus(cb);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (hasRequestedAutoFocus()) {
                    invokeAutoFocusCallback(true, camera);
                }
            }
        });
    }

    /** Y: a diagonal ramp moved on by every frame; UV: a tint changing with the frame number. */
    static void fillNv21(byte[] data, int width, int height, int frame) {
        int ySize = width * height;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                data[row + x] = (byte) (x + y + frame * 4);
            }
        }
        byte v = (byte) (128 + frame % 32);
        byte u = (byte) (128 - frame % 32);
        for (int i = ySize; i + 1 < ySize + ySize / 2; i += 2) {
            data[i] = v;
            data[i + 1] = u;
        }
    }

    private void deliverFrame() {
        if (!looping || !isPreviewing() || isReleased()) {
            looping = false;
            return;
        }
        main.postDelayed(frameTask, FRAME_INTERVAL_MS);
        if (previewTexture == null && getPreviewDisplay() == null) {
            // No target yet: the device does not start the preview stream.
            return;
        }
        frames++;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The stub always sizes and fills frames as NV21 at width * height * 3 / 2 bytes (640x480
        // gives 460800), whatever preview format the parameters name, unlike a device, which
        // delivers the format that was set.
        int length = size.width * size.height * 3 / 2;
        Camera.PreviewCallback cb = callback;
        if (cb != null) {
            byte[] data = null;
            if (withBuffer) {
                synchronized (buffers) {
                    while (data == null && !buffers.isEmpty()) {
                        byte[] b = buffers.pollFirst();
                        // A buffer too small for the frame is dropped, as by the device.
                        if (b.length >= length) {
                            data = b;
                        }
                    }
                }
            } else {
                data = new byte[length];
                if (oneShot) {
                    callback = null;
                }
            }
            if (data != null) {
                fillNv21(data, size.width, size.height, frames);
                cb.onPreviewFrame(data, camera);
            }
        }
        if (previewTexture != null) {
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(previewTexture)));
        }
        if (faceDetectionRunning && faceListener != null) {
            Camera.Face face = new Camera.Face();
            // Face coordinates run from -1000 to 1000: a face in the middle of the frame.
            face.rect = new Rect(-250, -250, 250, 250);
            face.score = 100;
            face.id = 1;
            face.leftEye = new Point(-100, -80);
            face.rightEye = new Point(100, -80);
            face.mouth = new Point(0, 120);
            facesSent++;
            faceListener.onFaceDetection(new Camera.Face[]{face}, camera);
        }
    }

    // ---- read by tests ----

    /** The camera opened last. */
    public static Camera getLatest() {
        return latest;
    }

    public int getFrameCount() {
        return frames;
    }

    public int getFacesSent() {
        return facesSent;
    }

    public boolean isFaceDetectionRunning() {
        return faceDetectionRunning;
    }

    public SurfaceTexture getPreviewTexture() {
        return previewTexture;
    }

    public Camera.PreviewCallback getPreviewCallback() {
        return callback;
    }
}
