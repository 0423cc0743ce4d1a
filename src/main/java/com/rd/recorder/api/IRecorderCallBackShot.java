package com.rd.recorder.api;

/**
 * 带截图结果的录制回调
 */
public interface IRecorderCallBackShot extends IRecorderCallBack {
    /**
     * 截图结果
     *
     * @param result     结果
     * @param resultInfo 截图路径或错误信息
     */
    void onScreenShot(int result, String resultInfo);
}
