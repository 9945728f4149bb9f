// Stand-in for Facebook's Graph server and the game's ranking service: a small HTTP server on
// 127.0.0.1, on a port chosen at start, that serves and changes a JSON data document
// {"friends","invitable_friends","apprequests","ranking"}; stories posted to /me/feed are kept in
// it under "feed".
package com.evsara.stubs;

import android.net.Uri;
import android.text.TextUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer implements HttpHandler {
    private final JSONObject data;
    private final HttpServer server;
    private int postCount = 0;

    public StubServer(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public JSONObject getData() {
        return data;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String query = method.equals("POST")
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Uri request = Uri.parse(getUrl() + exchange.getRequestURI().getRawPath() + "?" + (query == null ? "" : query));
        List<String> path = request.getPathSegments();
        String pathText = TextUtils.join("/", path);
        // Any id gets the same picture.png with status 200 and no access-token check, while
        // Graph's /{id}/picture by default replies with a redirect to that user's own picture.
        if (path.size() == 2 && path.get(1).equals("picture")) {
            try (InputStream picture = getClass().getResourceAsStream("picture.png")) {
                send(exchange, 200, "image/png", picture.readAllBytes());
            }
            return;
        }
        int status = 200;
        Object body;
        try {
            if (pathText.equals("ranking")) {
                body = ranking(TextUtils.split(request.getQueryParameter("fids"), ","));
            } else if (TextUtils.isEmpty(request.getQueryParameter("access_token"))) {
                status = 400;
                body = graphError("An active access token must be used.", "OAuthException", 2500);
            } else if (method.equals("GET") && (pathText.equals("me/friends") || pathText.equals("me/invitable_friends"))) {
                body = page(path.get(1), request);
            } else if (method.equals("GET") && pathText.equals("me/apprequests")) {
                body = new JSONObject().put("data", list("apprequests"));
            } else if (method.equals("POST") && pathText.equals("me/feed")) {
                body = post(request);
            } else if (method.equals("DELETE") && path.size() == 1 && removeRequest(path.get(0))) {
                body = new JSONObject().put("success", true);
            } else {
                status = 400;
                body = graphError("Unsupported " + method + " request: /" + pathText, "GraphMethodException", 100);
            }
        } catch (JSONException e) {
            status = 500;
            body = e.toString();
        }
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONArray list(String key) throws JSONException {
        if (!data.has(key)) {
            data.put(key, new JSONArray());
        }
        return data.getJSONArray(key);
    }

    /**
     * One page of the list under key, from "offset" with up to "limit" entries, and a full URL to
     * the next page while entries remain.
     */
    private JSONObject page(String key, Uri request) throws JSONException {
        JSONArray all = list(key);
        int limit = Integer.parseInt(request.getQueryParameter("limit") == null ? "25" : request.getQueryParameter("limit"));
        int offset = Integer.parseInt(request.getQueryParameter("offset") == null ? "0" : request.getQueryParameter("offset"));
        JSONArray entries = new JSONArray();
        for (int i = offset; i < Math.min(all.length(), offset + limit); i++) {
            entries.put(all.get(i));
        }
        JSONObject result = new JSONObject().put("data", entries);
        if (offset + limit < all.length()) {
            String next = request.buildUpon().clearQuery()
                    .appendQueryParameter("limit", "" + limit)
                    .appendQueryParameter("offset", "" + (offset + limit))
                    .appendQueryParameter("access_token", request.getQueryParameter("access_token"))
                    .build().toString();
            result.put("paging", new JSONObject().put("next", next));
        }
        return result;
    }

    private JSONArray ranking(String[] fids) throws JSONException {
        List<String> wanted = Arrays.asList(fids);
        JSONArray rows = new JSONArray();
        JSONArray all = list("ranking");
        for (int i = 0; i < all.length(); i++) {
            if (wanted.contains(all.getJSONObject(i).optString("FbID"))) {
                rows.put(all.getJSONObject(i));
            }
        }
        return rows;
    }

    private JSONObject post(Uri request) throws JSONException {
        String id = "post_" + (++postCount);
        JSONObject story = new JSONObject().put("id", id);
        for (String name : request.getQueryParameterNames()) {
            if (!name.equals("access_token")) {
                story.put(name, request.getQueryParameter(name));
            }
        }
        list("feed").put(story);
        return new JSONObject().put("id", id);
    }

    private boolean removeRequest(String id) throws JSONException {
        JSONArray requests = list("apprequests");
        for (int i = 0; i < requests.length(); i++) {
            if (requests.getJSONObject(i).optString("id").equals(id)) {
                requests.remove(i);
                return true;
            }
        }
        return false;
    }

    private JSONObject graphError(String message, String type, int code) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("code", code));
    }

    private void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
