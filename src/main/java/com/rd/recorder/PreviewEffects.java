/*
 * Static state set by setPreviewInfo (app context, front-facing camera, rotation, upright preview
 * size) and read by createFaceBitmap. That method maps each face from driver coordinates into
 * preview pixels and has the shared sticker timer draw its current frame per face onto a new ARGB
 * bitmap. release stops the timer and zeroes the size, so createFaceBitmap returns null until
 * setPreviewInfo runs again; setUpright(false) also blocks drawing.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;

/**
 * 把人脸贴纸画到与预览同尺寸的图片上
 */
class PreviewEffects {
    private static Context context;
    private static boolean frontCamera;
    private static int rotation;
    private static int width;
    private static int height;
    private static boolean upright = true;

    /**
     * @param rotation 预览旋转角度
     * @param width    转正后的预览宽
     * @param height   转正后的预览高
     */
    static void setPreviewInfo(Context ctx, int cameraId, int rotation, int width, int height) {
        // Holds the application context rather than the caller's, since it lives in a static
        // field.
        context = ctx.getApplicationContext();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        frontCamera = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        PreviewEffects.rotation = rotation;
        PreviewEffects.width = width;
        PreviewEffects.height = height;
    }

    static void setUpright(boolean upright) {
        PreviewEffects.upright = upright;
    }

    /**
     * 按检测到的人脸绘制当前贴纸帧, 没有可画的内容时返回null
     */
    static Bitmap createFaceBitmap(Camera.Face[] faces) {
        if (faces == null || faces.length == 0 || width <= 0 || height <= 0 || !upright) {
            return null;
        }
        // The first call with a context creates the timer; before setPreviewInfo the context is
        // null and no timer is created here.
        RepeatTimer timer = FlashResource.getTimer(context);
        if (timer == null || !timer.isReady()) {
            return null;
        }
        if (!timer.isRunning()) {
            timer.start();
        }
        // 驱动坐标(-1000..1000)转换到预览宽高: 前置镜像, 旋转, 缩放, 平移
        Matrix matrix = new Matrix();
        matrix.setScale(frontCamera ? -1 : 1, 1);
        matrix.postRotate(rotation);
        matrix.postScale(width / 2000f, height / 2000f);
        // Example with a back camera, rotation 90 and a 720x1280 preview: (1000, 0) rotates to (0,
        // 1000), scales to (0, 640) and translates to (360, 1280).
        matrix.postTranslate(width / 2f, height / 2f);

        // A new bitmap on each call; the caller owns it.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (Camera.Face face : faces) {
            RectF faceFrame = new RectF(face.rect);
            matrix.mapRect(faceFrame);
            int[] eye1 = null;
            int[] eye2 = null;
            int[] nose = null;
            int angle = 0;
            // Without both eyes there are no eye or nose points and the angle stays 0.
            if (face.leftEye != null && face.rightEye != null) {
                eye1 = mapPoint(matrix, face.leftEye);
                eye2 = mapPoint(matrix, face.rightEye);
                int[] below = face.mouth != null ? mapPoint(matrix, face.mouth)
                        : new int[]{(int) faceFrame.centerX(), (int) faceFrame.centerY()};
                // 没有鼻子坐标, 取两眼中点与嘴(或脸中心)的中点
                nose = new int[]{((eye1[0] + eye2[0]) / 2 + below[0]) / 2,
                        ((eye1[1] + eye2[1]) / 2 + below[1]) / 2};
                // Angle of the line from left to right eye in degrees: eyes (100, 200) and (200,
                // 300) give 45.
                angle = (int) Math.toDegrees(Math.atan2(eye2[1] - eye1[1], eye2[0] - eye1[0]));
            }
            timer.draw(canvas, angle, width, height, (int) faceFrame.width(),
                    (int) faceFrame.height(), eye1, eye2, nose, faceFrame);
        }
        return bitmap;
    }

    private static int[] mapPoint(Matrix matrix, android.graphics.Point p) {
        float[] pts = {p.x, p.y};
        matrix.mapPoints(pts);
        // Casting truncates toward zero, so 10.9 becomes 10.
        return new int[]{(int) pts[0], (int) pts[1]};
    }

    /**
     * 停止贴纸动画并清除预览信息, 不清除贴纸目录(切换摄像头后仍使用)
     */
    static void release() {
        // Passing null never creates a timer, so release does nothing when none exists.
        RepeatTimer timer = FlashResource.getTimer(null);
        if (timer != null) {
            timer.stop();
        }
        width = 0;
        height = 0;
    }
}
