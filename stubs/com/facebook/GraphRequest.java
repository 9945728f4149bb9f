// Stand-in for the Facebook Android SDK's GraphRequest: a real HTTP call to the Graph address in
// the system property facebook.graph.url (default https://graph.facebook.com), with its callback
// run on the main looper.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests run one at a time on one shared worker; executeAsync returns nothing, unlike the SDK's
 * task.
 */
public class GraphRequest {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public void executeAsync() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            public void run() {
                final GraphResponse response = execute();
                mainHandler.post(new Runnable() {
                    public void run() {
                        // A null callback throws here; the SDK accepts a null one.
                        callback.onCompleted(response);
                    }
                });
            }
        });
    }

    private GraphResponse execute() {
        Uri.Builder query = new Uri.Builder();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                query.appendQueryParameter(key, String.valueOf(parameters.get(key)));
            }
        }
        if (accessToken != null) {
            query.appendQueryParameter("access_token", accessToken.getToken());
        }
        String encodedQuery = query.build().getEncodedQuery();
        // graphPath is appended as given, with none of the API version prefix the SDK adds.
        String url = System.getProperty("facebook.graph.url", "https://graph.facebook.com") + graphPath;
        boolean isPost = httpMethod == HttpMethod.POST;
        if (!isPost && encodedQuery != null) {
            url += "?" + encodedQuery;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(httpMethod.name());
            if (isPost) {
                connection.setDoOutput(true);
                // POST sends a urlencoded body, where the SDK sends multipart form data.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(encodedQuery == null ? new byte[0] : encodedQuery.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new GraphResponse(body, status < 400 ? null : new FacebookRequestError(status, body));
        } catch (IOException e) {
            return new GraphResponse(null, new FacebookRequestError(-1, e.toString()));
        }
    }
}
