/*
 * Eleven video values kept in one int array addressed by index constants. The no-arg constructor
 * applies setDefault(false), while the array constructor copies input padded with zeros or cut to
 * eleven slots. getCropX and getCropY size the largest preview region with the output aspect
 * ratio, turning the output to the preview's orientation through outSide; isSame compares all
 * eleven values, surface size and flag included.
 */
package com.rd.recorder;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 视频预览及编码参数
 */
public class PreviewParams implements Serializable {
    // 数组下标: 0,1 预览宽高; 2,3 输出宽高; 4 帧率; 5 码率(bps); 6 关键帧间隔(秒);
    // 7 前置摄像头(1/0); 8,9 显示区域宽高; 10 setDefault的标识(1/0)
    private static final int PREVIEW_WIDTH = 0;
    private static final int PREVIEW_HEIGHT = 1;
    private static final int OUT_WIDTH = 2;
    private static final int OUT_HEIGHT = 3;
    private static final int FPS = 4;
    private static final int BITRATE = 5;
    private static final int KEY_FRAME_TIME = 6;
    private static final int FRONT_CAMERA = 7;
    private static final int SURFACE_WIDTH = 8;
    private static final int SURFACE_HEIGHT = 9;
    private static final int DEFAULT_FLAG = 10;
    private static final int COUNT = 11;

    private int[] params = new int[COUNT];

    public PreviewParams() {
        setDefault(false);
    }

    public PreviewParams(int[] values) {
        params = Arrays.copyOf(values, COUNT);
    }

    /**
     * 默认参数: 预览1280x720, 输出640x360, 24帧, 800kbps, 关键帧间隔2秒, 前置摄像头
     */
    public void setDefault(boolean reverbEnable) {
        setPreviewSize(1280, 720);
        setOutSize(640, 360);
        setFps(24);
        setBitrate(800 * 1000);
        setKeyFrameTime(2);
        setFrontCamera(true);
        setSurfaceSize(0, 0);
        // The flag stores only the argument; the other defaults do not depend on it.
        params[DEFAULT_FLAG] = reverbEnable ? 1 : 0;
    }

    public int getWidth() {
        return params[PREVIEW_WIDTH];
    }

    public int getHeight() {
        return params[PREVIEW_HEIGHT];
    }

    public void setPreviewSize(int width, int height) {
        params[PREVIEW_WIDTH] = width;
        params[PREVIEW_HEIGHT] = height;
    }

    public void setOutSize(int width, int height) {
        params[OUT_WIDTH] = width;
        params[OUT_HEIGHT] = height;
    }

    public int getOutputWidth() {
        return params[OUT_WIDTH];
    }

    public int getOutputHeight() {
        return params[OUT_HEIGHT];
    }

    public void setFps(int fps) {
        params[FPS] = fps;
    }

    public int getFps() {
        return params[FPS];
    }

    public void setBitrate(int bitrate) {
        params[BITRATE] = bitrate;
    }

    public int getBitrate() {
        return params[BITRATE];
    }

    public void setKeyFrameTime(int keyFrameTime) {
        params[KEY_FRAME_TIME] = keyFrameTime;
    }

    public int getKeyFrameTime() {
        return params[KEY_FRAME_TIME];
    }

    public void setFrontCamera(boolean front) {
        params[FRONT_CAMERA] = front ? 1 : 0;
    }

    public boolean isFrontCamera() {
        return params[FRONT_CAMERA] != 0;
    }

    public void setSurfaceSize(int width, int height) {
        params[SURFACE_WIDTH] = width;
        params[SURFACE_HEIGHT] = height;
    }

    /**
     * 按输出宽高比从预览画面裁出的最大区域的宽
     */
    public int getCropX() {
        // A zero or negative output size gives no aspect ratio, so the full preview width is used.
        if (getOutputWidth() <= 0 || getOutputHeight() <= 0) {
            return getWidth();
        }
        // Integer arithmetic: a 1280x720 preview with 480x480 output gives min(1280, 720*480/480)
        // = 720; with 360x640 output, outSide turns it to 640 by 360 and the width is min(1280,
        // 720*640/360) = 1280.
        return Math.min(getWidth(), getHeight() * outSide(true) / outSide(false));
    }

    /**
     * 按输出宽高比从预览画面裁出的最大区域的高
     */
    public int getCropY() {
        if (getOutputWidth() <= 0 || getOutputHeight() <= 0) {
            return getHeight();
        }
        // Same rule for height: a 1280x720 preview with 480x480 output gives min(720,
        // 1280*480/480) = 720.
        return Math.min(getHeight(), getWidth() * outSide(false) / outSide(true));
    }

    /**
     * 输出的宽(width为true)或高, 按预览的方向取: 两者横竖不同时宽高互换
     */
    private int outSide(boolean width) {
        // Landscape means strictly wider than high, so a square counts as portrait here.
        boolean turned = (getWidth() > getHeight()) != (getOutputWidth() > getOutputHeight());
        return width != turned ? getOutputWidth() : getOutputHeight();
    }

    public int[] getParams() {
        // A clone, so the caller cannot change these params through the result.
        return params.clone();
    }

    public boolean isSame(PreviewParams other) {
        return other != null && Arrays.equals(params, other.params);
    }
}
