// Stand-in for the maker's com.rd.http.AsyncHttpResponseHandler library class (a replacement
// written for this project, not the original): a reply handler made with a Looper. The live
// server stand-in (com.rd.auth.LiveUtils) never replies, so onSuccess is never reached here.
package com.rd.http;

import android.os.Looper;

public class AsyncHttpResponseHandler {

    public AsyncHttpResponseHandler(Looper looper) {
    }

    /** Called on the handler's Looper with the server's reply. */
    public void onSuccess(String response) {
    }
}
