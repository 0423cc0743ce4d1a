package com.rd.recorder.api;

/**
 * 录制回调
 */
public interface IRecorderCallBack {
    /**
     * 准备完成
     */
    void onPrepared(int result, String resultInfo);

    /**
     * 权限被拒绝
     */
    void onPermissionFailed(int result, String resultInfo);

    /**
     * 录制开始
     */
    void onRecordBegin(int result, String resultInfo);

    /**
     * 录制结束
     */
    void onRecordEnd(int result, String resultInfo);

    /**
     * 录制失败
     */
    void onRecordFailed(int result, String resultInfo);

    /**
     * 录制状态
     *
     * @param duration 录制时长
     * @param fps      帧率
     * @param delayMs  延迟(毫秒)
     */
    void onGetRecordStatus(int duration, int fps, int delayMs);

    /**
     * 摄像头状态
     */
    void onCamera(int result, String resultInfo);
}
