/*
 * Lazily created singleton around the Facebook SDK's current access token and the Activity the
 * game hands in through setContext, which login and loadFacebookIcon need. loadFacebookIcon saves
 * a user's Graph picture into that Activity's cache directory on a background thread and logs
 * failures through SNSConfigManager. getRankingDataWithFIDs sends the ids to the ranking URL kept
 * in SNSConfigManager and hands the parsed rows to a callback.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Facebook login state, friends' pictures and the game's ranking service.
 */
public class SNSFacebookHelper {
    private static SNSFacebookHelper _helper = null;

    Activity currentActivity;

    public static SNSFacebookHelper getHelper() {
        if (_helper == null) {
            _helper = new SNSFacebookHelper();
        }
        return _helper;
    }

    public void setContext(Activity act) {
        currentActivity = act;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean isLoggedIn() {
        // Logged in means the SDK holds any current token, whatever its permissions.
        return AccessToken.getCurrentAccessToken() != null;
    }

    public void login() {
        // Requests only read permissions, so this login alone never grants the publish_actions
        // that isHavePermission looks for.
        LoginManager.getInstance().logInWithReadPermissions(currentActivity, Arrays.asList("public_profile", "user_friends"));
    }

    public boolean isHavePermission() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && token.getPermissions().contains("publish_actions");
    }

    /**
     * Downloads the Graph's /{uid}/picture into the cache dir, as a file named after the uid.
     */
    public void loadFacebookIcon(final String uid) {
        final File file = new File(currentActivity.getCacheDir(), uid);
        // The facebook.graph.url system property, when set, replaces the Graph host; the tests set
        // it to their local server.
        final String url = System.getProperty("facebook.graph.url", "https://graph.facebook.com") + "/" + uid + "/picture";
        new Thread(new Runnable() {
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    // REPLACE_EXISTING overwrites an older picture for the same uid; without it,
                    // Files.copy would throw FileAlreadyExistsException on a second download.
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    SNSConfigManager.getConfigManager().logErrorInfo("loadFacebookIcon failed: " + e);
                }
            }
        }).start();
    }

    /**
     * Asks the ranking service at the config value kRankingServerURL for these Facebook ids. Its
     * JSON array of {"FbID","Gold"} goes to callback as userData; a failure gives null for both.
     */
    public void getRankingDataWithFIDs(String[] fids, final SNSFBFuncCallback callback) {
        RequestParams params = new RequestParams();
        // The ids travel as one comma-joined parameter, so {"u1","u3"} becomes fids=u1,u3.
        params.put("fids", TextUtils.join(",", fids));
        String url = SNSConfigManager.getConfigManager().getConfigValue("kRankingServerURL");
        SNSHttpHelper.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String s) {
                JSONArray rows = null;
                try {
                    rows = new JSONArray(s);
                } catch (JSONException e) {
                    callback.onFuncCompleted(null, null);
                    return;
                }
                callback.onFuncCompleted(s, rows);
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                callback.onFuncCompleted(null, null);
            }
        });
    }
}
