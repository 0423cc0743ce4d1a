/*
 * Contract for zooming a given camera, with state set and value read back.
 */
package com.rd.recorder;

import android.hardware.Camera;

/**
 * 摄像头缩放处理
 */
public interface ICameraZoomHandler {
    void setMainCamera(Camera camera);

    void initializeZoom();

    void setZoomState(int state);

    int getZoomValue();
}
