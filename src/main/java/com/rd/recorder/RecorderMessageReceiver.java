/*
 * Receives recorder broadcasts and also builds them. onReceive accepts only the
 * com.rd.recorder.RECORDER_MESSAGE action, reads the message type, result and result_info extras,
 * and calls the matching abstract callback that a subclass implements. The static create methods
 * build intents with that action and a type extra, plus the recordType, source type, result or
 * text each type needs. An exception during dispatch is caught, written through FileLogger and
 * printed instead of propagating.
 */
package com.rd.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rd.recorder.util.FileLogger;

/**
 * Dispatches recorder broadcasts by messageType. For types 3, 6 and 7, recordType 2 means local
 * recording and 1 means live push; any other recordType is ignored.
 */
abstract class RecorderMessageReceiver extends BroadcastReceiver {
    private final static String TAG = RecorderMessageReceiver.class
            .getSimpleName();

    public abstract void onError(int result, String resultInfo);

    public abstract void onWarning(int result, String resultInfo);

    public abstract void onRecordStopped(Context context, int result, String resultInfo);

    public abstract void onPrepared(Context context);

    public abstract void onLiveFailed(Context context, int result, String resultInfo);

    public abstract void onLiveFinished(Context context, int result, String resultInfo);

    public abstract void onRecordStatus(Context context, int duration, int level);

    public abstract void onRecordFailed(Context context, int result, String resultInfo);

    public abstract void onRecordFinished(Context context, int result, String resultInfo);

    public abstract void onLiveStarted(Context context, int result, String resultInfo);

    public abstract void onRecordStarted(Context context, int result, String resultInfo);

    public abstract void onScreenShot(Context context, int result, String resultInfo);

    public abstract void onInfo(int result, String resultInfo);

    public abstract void onReleased();


    /**
     * Types with no case, including 0 from a missing messageType, 5 and 8, are only logged. Type 4
     * is accepted and does nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent == null
                    || !"com.rd.recorder.RECORDER_MESSAGE".equals(intent
                    .getAction())) {
                return;
            }

            int type = intent.getIntExtra("com.rd.recorder.messageType",
                    0);
            // result defaults to -1 when absent. For example, a stop intent from createStopIntent
            // carries no result, so onRecordStopped receives -1.
            int result = intent.getIntExtra("result", -1);
            String resultInfo = intent.getStringExtra("result_info");
            // recordType is read only for types 3, 6 and 7 and defaults to 0, so an intent without
            // it reaches no callback.
            int recordType;
            switch (type) {
                case 1:
                    onPrepared(context);
                    break;
                case 2:
                    onRecordStopped(context, result, resultInfo);
                    break;
                case 3:
                    recordType = intent.getIntExtra("recordType", 0);
                    if (recordType == 2) {
                        onRecordStarted(context, result, resultInfo);
                    } else if (recordType == 1) {
                        onLiveStarted(context, result, resultInfo);
                    }
                    break;
                case 4:
                    break;
                case 6:
                    recordType = intent.getIntExtra("recordType", 0);
                    if (recordType == 2) {
                        onRecordFailed(context, result, resultInfo);
                    } else if (recordType == 1) {
                        onLiveFailed(context, result, resultInfo);
                    }
                    break;
                case 7:
                    recordType = intent.getIntExtra("recordType", 0);
                    if (recordType == 2) {
                        onRecordFinished(context, result, resultInfo);
                    } else if (recordType == 1) {
                        onLiveFinished(context, result, resultInfo);
                    }
                    break;
                // Types 9 and 11 both go to onScreenShot; createResultIntent uses 9, so
                // snapshot results arrive here.
                case 9:
                    onScreenShot(context, result, resultInfo);
                    break;
                case 10:
                    onError(result, resultInfo);
                    break;
                case 11:
                    onScreenShot(context, result, resultInfo);
                    break;
                case 12:
                    onWarning(result, resultInfo);
                    break;
                case 13:
                case 14:
                    onInfo(result, resultInfo);
                    break;
                case 15:
                    onReleased();
                    break;
                default:
                    Log.e(TAG, "Unknown message type：" + type);
                    break;
            }
        } catch (Exception e) {
            FileLogger.writeThrowable(e);
            e.printStackTrace();
        }

    }

    /**
     * Every intent built here starts from this, so it carries the action onReceive checks and the
     * type that selects the callback.
     */
    private static Intent createBaseIntent(int messageType) {
        Intent intent = new Intent("com.rd.recorder.RECORDER_MESSAGE");
        intent.putExtra("com.rd.recorder.messageType", messageType);
        return intent;
    }

    /**
     * 录音、录像停止
     */
    static Intent createStopIntent() {
        return createBaseIntent(2);
    }

    /**
     * 开始录音、录像
     *
     * @param recorderSourceType
     */
    static Intent createStartIntent(int recorderSourceType, int recordType) {
        // onReceive uses only recordType of these two extras to choose between onRecordStarted and
        // onLiveStarted.
        Intent intent = createBaseIntent(3);
        intent.putExtra("recorderSourceType", recorderSourceType);
        intent.putExtra("recordType", recordType);
        return intent;
    }


    /**
     * 录音、录像失败
     */
    static Intent createFailedIntent(int recorderSourceType, int recordType) {
        Intent intent = createBaseIntent(6);
        intent.putExtra("recorderSourceType", recorderSourceType);
        intent.putExtra("recordType", recordType);
        return intent;
    }

    /**
     * Type 9 routes to onScreenShot. CameraPreview sends it with 1 and the file path after a saved
     * snapshot, or with -1 and null on failure.
     */
    static Intent createResultIntent(int result, String resultInfo) {
        Intent intent = createBaseIntent(9);
        intent.putExtra("result", result);
        intent.putExtra("result_info", resultInfo);

        return intent;

    }

    /**
     * Type 7 goes to onRecordFinished when recordType is 2, or onLiveFinished when it is 1, with
     * the given result.
     */
    static Intent createRecordResultIntent(int recorderSourceType,
                                           int recordType, int result, String resultInfo) {
        Intent intent = createBaseIntent(7);
        intent.putExtra("recorderSourceType", recorderSourceType);
        intent.putExtra("recordType", recordType);
        intent.putExtra("result", result);
        intent.putExtra("result_info", resultInfo);

        return intent;
    }

    /**
     * 错误消息
     *
     * @param message
     */
    static Intent createErrorIntent(String message) {
        // Errors always carry result -2 and are delivered to onError.
        Intent intent = createBaseIntent(10);
        intent.putExtra("result", -2);
        intent.putExtra("result_info", message);

        return intent;
    }

    static Intent createWarningIntent(String message) {
        Intent intent = createBaseIntent(13);
        intent.putExtra("result", -23);
        intent.putExtra("result_info", message);
        return intent;
    }

    /**
     * Type 14 with result 2, delivered to onInfo.
     */
    static Intent createInfoIntent(String message) {
        Intent intent = createBaseIntent(14);
        intent.putExtra("result", 2);
        intent.putExtra("result_info", message);
        return intent;
    }

}
