/*
 * Forwards each face-detection result to the handler as message 501 carrying the Face array;
 * pending 501 messages are removed first, so only the latest result waits in the queue.
 */
package com.rd.recorder;

import android.hardware.Camera;
import android.os.Handler;

/**
 * 把摄像头人脸检测结果以消息501(obj为Camera.Face[])转给handler, 只保留最新一次
 */
class FaceDetectionListener implements Camera.FaceDetectionListener {
    private final Handler handler;

    FaceDetectionListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        handler.removeMessages(501);
        handler.obtainMessage(501, faces).sendToTarget();
    }
}
