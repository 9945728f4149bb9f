// Stand-in for the android-async-http fork's AsyncHttpResponseHandler: AsyncHttpClient calls these
// on the main looper; a subclass overrides those it needs.
package com.loopj.android.http;

import org.apache.http.Header;

public class AsyncHttpResponseHandler {
    public void onReceiveHeaders(Header[] headers) {
    }

    public void onSuccess(String content) {
    }

    public void onFailure(Throwable error, String content) {
    }
}
