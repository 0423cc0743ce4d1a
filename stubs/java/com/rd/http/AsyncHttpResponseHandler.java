// Stand-in for the maker's com.rd.http.AsyncHttpResponseHandler library class (a replacement
// written for this project, not the original): a reply handler made with a Looper; a reply given
// to sendSuccessMessage reaches onSuccess(String) on that Looper's thread.
package com.rd.http;

import android.os.Handler;
import android.os.Looper;

public class AsyncHttpResponseHandler {
    private final Handler handler;

    public AsyncHttpResponseHandler(Looper looper) {
        handler = new Handler(looper);
    }

    /** Called on the handler's Looper with the server's reply. */
    public void onSuccess(String response) {
    }

    public void sendSuccessMessage(final String response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(response);
            }
        });
    }
}
