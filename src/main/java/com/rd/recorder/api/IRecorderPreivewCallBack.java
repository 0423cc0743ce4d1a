package com.rd.recorder.api;

/**
 * 预览帧回调
 */
public interface IRecorderPreivewCallBack {
    /**
     * @param data   NV21预览数据
     * @param width  预览宽
     * @param height 预览高
     */
    void onPreviewFrame(byte[] data, int width, int height);
}
