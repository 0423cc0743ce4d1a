// Stand-in for the maker's com.rd.auth.LiveUtils live-platform client (a replacement written for
// this project, not the original). No live-platform server is rebuilt: the calls that only report
// to it are written to the SDK's log, and the calls that wait for it answer as a server that
// isn't there (no reply, no address, empty result). Nothing reaches the network.
package com.rd.auth;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.rd.http.AsyncHttpResponseHandler;
import com.rd.recorder.util.FileLogger;

public class LiveUtils {
    private static String screenSize = "";

    public static void initApp(Context context, String appId, String appKey) {
        FileLogger.writeLog("LiveUtils.initApp:" + appId);
    }

    /** Reads the screen size for getDeviceInfo. */
    public static void initDeviceinfo(Context context) {
        if (context != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            screenSize = dm.widthPixels + "x" + dm.heightPixels;
        }
    }

    /** e.g. "Google Pixel 8, Android 15 (API 35), 1080x2400" */
    public static String getDeviceInfo() {
        String info = Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")";
        return screenSize.isEmpty() ? info : info + ", " + screenSize;
    }

    public static void setLiveEnd(String liveId) {
        FileLogger.writeLog("LiveUtils.setLiveEnd:" + liveId);
    }

    public static void setLivePausing(String liveId) {
        FileLogger.writeLog("LiveUtils.setLivePausing:" + liveId);
    }

    public static void setReconnection(String liveId) {
        FileLogger.writeLog("LiveUtils.setReconnection:" + liveId);
    }

    /** No server: the handler never gets a reply. */
    public static void getuploadpath(AsyncHttpResponseHandler handler, String liveId) {
    }

    /** No server: the handler never gets a reply. */
    public static void getUserinfo(AsyncHttpResponseHandler handler, String uid) {
    }

    /** No server: nothing is uploaded and the result is empty. */
    public static String postFile(String uploadPath, String path, String liveId) {
        return "";
    }
}
