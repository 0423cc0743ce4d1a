package com.rd.recorder;

import com.rd.recorder.api.IRecorderCallBack;

/**
 * 带直播重连通知的录制回调
 */
public interface IRecorderListener extends IRecorderCallBack {
    /**
     * 重连状态
     */
    void onReconnection(int result, String resultInfo);
}
