/*
 * Deprecated fluent holder of live-encoding settings: each setter returns this so calls chain, and
 * it does not check values. Width, height, fps, bitrate and key-frame time stay 0 until set; the
 * front camera and beautify default to on and front mirroring to off.
 */
package com.rd.recorder;

/**
 * 直播编码配置(已由RecorderConfig代替)
 */
@Deprecated
public class LiveConfig {
    private int outWidth;
    private int outHeight;
    private int fps;
    private int bitrate;
    private int keyFrameTime;
    private boolean front = true;
    private boolean enableBeautify = true;
    private boolean enableFrontMirror;

    public int getOutWidth() {
        return outWidth;
    }

    public int getOutHeight() {
        return outHeight;
    }

    /**
     * Width and height are always set together.
     */
    public LiveConfig setOutSize(int width, int height) {
        outWidth = width;
        outHeight = height;
        return this;
    }

    public int getFps() {
        return fps;
    }

    public LiveConfig setFps(int fps) {
        this.fps = fps;
        return this;
    }

    public int getBitrate() {
        return bitrate;
    }

    public LiveConfig setBitrate(int bitrate) {
        this.bitrate = bitrate;
        return this;
    }

    public int getKeyFrameTime() {
        return keyFrameTime;
    }

    public LiveConfig setKeyFrameTime(int keyFrameTime) {
        this.keyFrameTime = keyFrameTime;
        return this;
    }

    public boolean isFront() {
        return front;
    }

    public LiveConfig setFront(boolean front) {
        this.front = front;
        return this;
    }

    public boolean isEnableBeautify() {
        return enableBeautify;
    }

    public LiveConfig setEnableBeautify(boolean enableBeautify) {
        this.enableBeautify = enableBeautify;
        return this;
    }

    public boolean isEnableFrontMirror() {
        return enableFrontMirror;
    }

    public LiveConfig setEnableFrontMirror(boolean enableFrontMirror) {
        this.enableFrontMirror = enableFrontMirror;
        return this;
    }
}
