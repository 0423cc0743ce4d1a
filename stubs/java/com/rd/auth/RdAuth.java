// Stand-in for the maker's com.rd.auth.RdAuth licence client (a replacement written for this
// project, not the original). This licence server always refuses: no key, setting or date grants
// anything, and nothing is ever sent back.
package com.rd.auth;

import android.content.Context;

public class RdAuth {
    /** Callers read 0 as granted and 1 as expired; any other value is "not opened". */
    private static final int NOT_OPENED = -1;

    public static void init(Context context, String apiKey, String apiSecret) {
    }

    /** Url (rtmp/rtsp) live: never opened. */
    public static int enableLiveBase() {
        return NOT_OPENED;
    }

    /** Uid (cloud) live: never opened. */
    public static int enableLiveYun() {
        return NOT_OPENED;
    }

    /** No push address is ever broadcast back. */
    public static void getUidRtmp(String params) {
    }
}
