// Stand-in for the android-async-http fork's AsyncHttpClient: a real HTTP GET on a worker thread,
// whose headers and body, or failure, reach the handler on the main looper.
package com.loopj.android.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * GETs run one at a time on each client's single worker; every outcome is posted to the main
 * looper.
 */
public class AsyncHttpClient {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void get(String url, RequestParams params, final AsyncHttpResponseHandler responseHandler) {
        final String fullUrl = params == null ? url : url + (url.contains("?") ? "&" : "?") + params;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            public void run() {
                String body = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(fullUrl).openConnection();
                    int status = connection.getResponseCode();
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    // Status 400 and up reports onFailure with the error body; lower ones, 3xx
                    // included, reach onSuccess.
                    if (status >= 400) {
                        throw new IOException("HTTP " + status);
                    }
                    final List<Header> headers = new ArrayList<Header>();
                    for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                        // The status line comes under a null key and is skipped.
                        if (field.getKey() != null) {
                            for (String value : field.getValue()) {
                                headers.add(new BasicHeader(field.getKey(), value));
                            }
                        }
                    }
                    final String content = body;
                    mainHandler.post(new Runnable() {
                        public void run() {
                            responseHandler.onReceiveHeaders(headers.toArray(new Header[0]));
                            responseHandler.onSuccess(content);
                        }
                    });
                } catch (final IOException e) {
                    final String content = body;
                    mainHandler.post(new Runnable() {
                        public void run() {
                            responseHandler.onFailure(e, content);
                        }
                    });
                }
            }
        });
    }
}
