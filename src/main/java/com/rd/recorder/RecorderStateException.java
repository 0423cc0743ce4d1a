/*
 * A RemoteException carrying the result code given to the app; it is -1 when only a message is
 * given, and the three-argument form attaches a cause through initCause.
 */
package com.rd.recorder;

import android.os.RemoteException;

/**
 * 录制状态异常, 携带返回给应用的结果码
 */
public class RecorderStateException extends RemoteException {
    private final int result;

    public RecorderStateException(String message) {
        this(-1, message);
    }

    public RecorderStateException(int result, String message) {
        super(message);
        this.result = result;
    }

    public RecorderStateException(int result, String message, Throwable cause) {
        this(result, message);
        initCause(cause);
    }

    public int getResult() {
        return result;
    }
}
