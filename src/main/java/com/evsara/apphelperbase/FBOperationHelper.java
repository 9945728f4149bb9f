/*
 * Wraps Facebook Graph API calls and Facebook dialogs for a game. It fetches friend lists (all
 * friends, friends who can still get a gift today, invitable friends collected page by page, and
 * incoming gift requests), deletes a taken gift request, sends game requests and posts feed items.
 * Results are reported through onGetInviteFriends, which wraps them in a JSON envelope and passes
 * it to SNSGameHelper on the game's GL thread. The class is used as a lazily created singleton.
 * setContext must run before the share or request dialogs are used, and onActivityResult must be
 * forwarded so their callbacks fire. Per-friend daily limits live in persistent settings that
 * compare stored day numbers with SNSConfigManager.getTodayDate.
 */
package com.evsara.apphelperbase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evsara.apphelper.SNSGameHelper;
import com.evsara.snsutils.SNSConfigManager;
import com.evsara.snsutils.SNSDialogListener;
import com.evsara.snsutils.SNSFBFriendListListener;
import com.evsara.snsutils.SNSFBFuncCallback;
import com.evsara.snsutils.SNSFacebookHelper;
import com.evsara.snsutils.SNSHttpHelper;
import com.evsara.snsutils.SNSStringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBOperationHelper extends AsyncHttpResponseHandler {

    /**
     * Shared instance, created and initialized on the first getHelper call and returned by every
     * later call.
     */
    private static FBOperationHelper _helper = null;
    private static Handler actionHandler = null;

    public static final int ACTION_PUBLISH_FEED = 1;
    public static final int ACTION_SEND_INVITE = 2;
    public static final int ACTION_INVITE_OR_FEED = 3;
    public static final int ACTION_GET_INVITE_REQUEST = 4;

    /**
     * Request-type codes. They are compared with m_requestType and also form the type suffix of
     * the per-friend daily keys built by isFrdMsgEnable and setSendMsgInterval, e.g. "_type_2" for
     * gifts.
     */
    public static final int kFacebookReqTypeNull = 0;
    public static final int kFacebookReqTypeInvite = 1;
    public static final int kFacebookReqTypeGift = 2;

    /**
     * Created in setContext. The share dialog and game request dialog register their callbacks
     * with it, and onActivityResult forwards activity results into it so those callbacks are
     * delivered.
     */
    CallbackManager callbackManager;
    /**
     * Bound to the Activity given to setContext; sendFacebookFeed shows link content through it
     * when publish permission is missing.
     */
    ShareDialog shareDialog;

    int noplaygameNum = 0;
    /**
     * Number of gift requests found by the last successful getReceiveGiftFriends call, returned by
     * getGiftNum.
     */
    int giftMsgNum = 0;
    int invitedNum = 0;

    Dialog dialog = null;

    // Current Activity
    Activity currentActivity;

    // Facebook helper.
    SNSFacebookHelper m_facebookHelper;

    // Max receipients of a facebook message/award request
    private static final int FB_MAX_REQUEST_RECEIPIENTS = 30;

    // Current Facebook operation type.
    int m_requestType;

    // Facebook invite --
    ArrayList<HashMap<String,Object>> m_arrCanInviteFriends;
    /**
     * Friend ids already invited today, rebuilt by loadOperatedFriends from a stored
     * comma-separated string and written back by saveOperatedFriends.
     */
    ArrayList<String> m_arrInvitedFriends;
    /**
     * Running count of invite recipients this session; sendFaceBookGift adds the number of
     * requested ids when m_requestType is the invite code.
     */
    int m_iInvitedCount;

    // Facebook gift --
    ArrayList<HashMap<String,Object>> m_arrCanSendGiftFriends;
    /**
     * Friend ids already sent a gift today. It is filled and saved the same way as the invited
     * list, and isFriendOperated checks membership in it.
     */
    ArrayList<String> m_arrSendedGiftFriends;
    /**
     * Running count of gift recipients this session. showCanSendGiftFriends compares it with the
     * candidate list size to decide between showing the picker and recording that everyone was
     * covered.
     */
    int m_iSendedGiftCount;

    /**
     * Last friend list parsed by getFriends. It is replaced on every completed response, including
     * error responses, which store an empty array.
     */
    private JSONArray friendsArray = new JSONArray();
    private boolean friendArrayReady = false;

    private JSONArray inviteFriendsArray = new JSONArray();
    private boolean inviteFriendArrayReady = false;
    /**
     * Upper bound on invitable friends collected across all pages before the result is reported.
     */
    final int kInvitableFriendsDataSize = 100;
    /**
     * Total of entries received across invitable-friend pages so far, including any past the cap.
     * getInviteFriends resets it to 0.
     */
    int invitableFriendsCount = 0;
    /**
     * Static accumulators for the paged invitable-friend fetch. friendDic's "friendsList" points
     * at the friendsAry instance, so entries appended to friendsAry on later pages appear when
     * friendDic is serialized.
     */
    static JSONObject friendDic = new JSONObject();
    static JSONArray friendsAry = new JSONArray();

    /**
     * Creates the instance on first use and runs initHelper once, so the stored operation state
     * starts cleared.
     */
    public static FBOperationHelper getHelper() {
        if (_helper == null) {
            _helper = new FBOperationHelper();
            _helper.initHelper();
        }
        return _helper;
    }

    /**
     * Resets the request type to kFacebookReqTypeNull, clears the counters and leaves the
     * operated-friend lists null. loadOperatedFriends must run before those lists are read or
     * saved.
     */
    public void initHelper() {
        m_facebookHelper = SNSFacebookHelper.getHelper();
        m_requestType = kFacebookReqTypeNull;

        m_arrCanInviteFriends = null;
        m_arrInvitedFriends = null;
        m_iInvitedCount = 0;

        m_arrCanSendGiftFriends = null;
        m_arrSendedGiftFriends = null;
        m_iSendedGiftCount = 0;
    }

    /**
     * Stores the Activity and builds a fresh callback manager and share dialog for it. All three
     * share callbacks are empty, so share outcomes are not reported to the game.
     */
    public void setContext(Activity act) {
        currentActivity = act;

        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(currentActivity);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>(){
            @Override
            public void onSuccess(Sharer.Result result) {

            }
            @Override
            public void onCancel() {

            }
            @Override
            public void onError(FacebookException error) {

            }
        });
    }

    // get all friends  ----------------getAllFriends--------------------------
    public void getAllFriends(final String notifyname){
        // Plain delegation; all friends and friends share the same single-page request.
        getFriends(notifyname);
    }

    // get friends  ----------------getFriends--------------------------
    public void getFriends(final String notifyname) {
        // Only runs when logged in; otherwise nothing is requested and no notification is sent.
        if(m_facebookHelper.isLoggedIn()){
            Bundle params = new Bundle();
            // Asks for up to 100 friends, and only this first page is read: paging links in the
            // response are not followed.
            params.putString("limit", "100");
            new GraphRequest(AccessToken.getCurrentAccessToken(),"/me/friends", params, HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            // These locals shadow the static friendDic and friendsAry, so this
                            // request leaves the invitable-friend accumulation untouched.
                            final JSONObject friendDic = new JSONObject();
                            final JSONArray friendsAry = new JSONArray();
                            try {
                                // Putting the still-empty array first works because JSONObject
                                // keeps the reference, so friends appended below are included when
                                // it is serialized.
                                friendDic.put("friendsList", friendsAry);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Handle error
                            if (response.getError() != null) {
                                SNSDialogListener dialogListener = new SNSDialogListener(){
                                    public void onButtonClick(int dialogType) { }
                                };
                            } else {
                                String result = response.getRawResponse();
                                JSONObject object = null;
                                try {
                                    object = new JSONObject(result);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // An unparsable body ends the callback early: friendsArray is
                                    // not updated, the ready flag is not set and no notification
                                    // is sent.
                                    return;
                                }
                                final JSONArray jsonArray = object.optJSONArray("data");

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    final JSONObject user = jsonArray.optJSONObject(i);
                                    // optString yields an empty string when a field is missing, so
                                    // such friends are kept with empty uid or name.
                                    final String uid = user.optString("id");
                                    final String name = user.optString("name");
                                    final JSONObject friend = new JSONObject();
                                    try {
                                        friend.put("uid", uid);
                                        friend.put("name", name);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    friendsAry.put(friend);
                                }
                            }
                            // Reached on both success and Graph error; on error the stored and
                            // reported list is empty.
                            friendsArray = friendsAry;
                            friendArrayReady = true;
                            // Serialized shape, e.g. {"friendsList":[{"uid":"11","name":"Ann"}]}.
                            final String friendsList = friendDic.toString();

                            // A null notifyname only refreshes the cached friendsArray without
                            // telling the game.
                            if (notifyname != null){
                                onGetInviteFriends(notifyname, friendsList);
                            }
                        } // end onCompleted
                    } // end GraphRequest
            ).executeAsync();
        }
    }

    // notify game  ----------------onGetInviteFriends--------------------------
    public void onGetInviteFriends(final String notifyName, final String list){
        // Runs the delivery on the game's GL thread, because the Graph and HTTP callbacks arrive
        // on other threads.
        SNSConfigManager.getConfigManager().getGameDataListener().runOnGLThread(new Runnable() {
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    // type and notifyName carry the same value.
                    obj.put("type", notifyName);
                    obj.put("notifyName", notifyName);
                    // A null list leaves out "content", which is how failures from takeGiftFriends
                    // and sendFaceBookGift appear. When present, content is a JSON string, e.g.
                    // {"type":"fbGiftFriends","notifyName":"fbGiftFriends","content":"{\"friendsList\":[...]}"},
                    // so the receiver must parse it again.
                    if (list != null){
                        obj.put("content", list);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SNSGameHelper.getHelper().onGetInviteFriends(notifyName, obj.toString());
            }
        });
    }

    // Can Send Gift Friends ----------------getCanSendGiftFriends--------------------------
    public void getCanSendGiftFriends(final String notifyname){
        // Does nothing when logged out, so the caller's loading dialog is then not hidden here.
        if(m_facebookHelper.isLoggedIn()) {
            Bundle params = new Bundle();
            // Reads only the first 50 friends, and only those pass the daily filter below.
            params.putString("limit", "50");
            new GraphRequest(AccessToken.getCurrentAccessToken(),"/me/friends", params, HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            // The loading dialog is hidden as soon as any response arrives, before
                            // error handling or parsing.
                            SNSGameHelper.getHelper().hideLoadingDialog();
                            final JSONObject friendDic = new JSONObject();
                            final JSONArray friendsAry = new JSONArray();
                            {
                                // Handle error
                                if (response.getError() != null) {
                                    SNSDialogListener dialogListener = new SNSDialogListener(){
                                        public void onButtonClick(int dialogType) { }
                                    };
                                } else {
                                    String result = response.getRawResponse();
                                    JSONObject object = null;
                                    try {
                                        object = new JSONObject(result);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // A parse failure returns without notifying, but the
                                        // loading dialog has already been hidden above.
                                        return;
                                    }
                                    final JSONArray jsonArray = object.optJSONArray("data");

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        final JSONObject user = jsonArray.optJSONObject(i);
                                        final String uid = user.optString("id");
                                        final String name = user.optString("name");
                                        // Drops friends who already got a gift today. For uid
                                        // "123" the key is "fboption_123_type_2"; if it holds
                                        // today's date number, the friend is skipped.
                                        if (isFrdMsgEnable(uid, kFacebookReqTypeGift)) {
                                            final JSONObject friend = new JSONObject();
                                            try {
                                                friend.put("uid", uid);
                                                friend.put("name", name);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            friendsAry.put(friend);
                                        }
                                    }
                                }
                            }
                            try {
                                friendDic.put("friendsList", friendsAry);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            final String friendsList = friendDic.toString();
                            // Unlike getFriends, there is no null check on notifyname here: the
                            // result is passed on as is.
                            onGetInviteFriends(notifyname, friendsList);
                        } // end onCompleted
                    } // end GraphRequest
            ).executeAsync();
        }
    }

    // Invitable Friends ----------------getInviteFriends--------------------------
    private void requestFBInvitableFriendsConstructData(final String notifyname, final String result) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        JSONArray jsonArray = jsonObj.optJSONArray("data");
        // Worked example with a cap of 100: after 80 entries, a page of 50 makes the total 130, so
        // needAddToDataNumber = 50 - (130 - 100) = 20 and exactly 100 entries are collected. A
        // page bringing the total to exactly 100 adds all of its entries.
        invitableFriendsCount += jsonArray.length();
        int needAddToDataNumber = jsonArray.length();
        if (invitableFriendsCount >= kInvitableFriendsDataSize){
            needAddToDataNumber = jsonArray.length() - (invitableFriendsCount - kInvitableFriendsDataSize);
        }
        for (int i = 0; i < needAddToDataNumber; i++) {
            final JSONObject user = jsonArray.optJSONObject(i);
            final String uid = user.optString("id");
            final String name = user.optString("name");
            // Each entry is expected to carry picture.data.url; that URL is stored as "url" next
            // to uid and name.
            final JSONObject picture = user.optJSONObject("picture");
            final JSONObject pictureData = picture.optJSONObject("data");
            final String url = pictureData.optString("url");
            final JSONObject friend = new JSONObject();
            try {
                friend.put("uid", uid);
                friend.put("name", name);
                friend.put("url", url);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Appends to the static friendsAry that friendDic already references from the first
            // page.
            friendsAry.put(friend);
        }
        // Once the cap is reached, the result is reported without requesting further pages.
        if (invitableFriendsCount >= kInvitableFriendsDataSize){
            final String friendsList = friendDic.toString();
            // The loading dialog is hidden only together with a notification, so a null notifyname
            // leaves it showing.
            if (notifyname != null){
                SNSGameHelper.getHelper().hideLoadingDialog();
                onGetInviteFriends(notifyname, friendsList);
            }
        }else {
            // Below the cap, the absolute paging.next URL is followed through the HTTP branch of
            // requestFBInvitableFriendsInfo, which calls back into this method, so pages chain
            // until the cap is reached or there is no next link.
            if (jsonObj != null && jsonObj.has("paging") && jsonObj.optJSONObject("paging").has("next")) {
                String next_page = jsonObj.optJSONObject("paging").optString("next");
                requestFBInvitableFriendsInfo(notifyname, next_page);
            }else {
                // No further page: whatever was collected, possibly empty, is reported.
                final String friendsList = friendDic.toString();
                if (notifyname != null){
                    SNSGameHelper.getHelper().hideLoadingDialog();
                    onGetInviteFriends(notifyname, friendsList);
                }
            }
        }
    }

    // 返回值为uid，name,url
    private void requestFBInvitableFriendsInfo(final String notifyname, final String Url) {

        // A null Url means the first page, fetched as a Graph request on a relative path. Later
        // pages use the complete next URL from the previous page, fetched with a plain HTTP GET.
        if (Url == null) {
            String pageUrl = "/me/invitable_friends";
            Bundle params = new Bundle();
            params.putString("limit", "50");
            new GraphRequest(AccessToken.getCurrentAccessToken(), pageUrl, params, HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            try {
                                // Binds the static array into the static object on the first page.
                                // Later pages reach this method through the HTTP branch and rely
                                // on that binding.
                                friendDic.put("friendsList", friendsAry);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Handle error
                            if (response.getError() != null) {
                                SNSDialogListener dialogListener = new SNSDialogListener() {
                                    public void onButtonClick(int dialogType) { }
                                };
                                SNSGameHelper.getHelper().hideLoadingDialog();
                                final String friendsList = friendDic.toString();
                                // On error, only a non-empty partial result is reported. After
                                // getInviteFriends resets friendsAry, a first-page error leaves it
                                // empty, so the game gets no notification.
                                if (notifyname != null){
                                    if (friendsAry.length() != 0){
                                        onGetInviteFriends(notifyname, friendsList);
                                    }
                                }
                            } else {
                                requestFBInvitableFriendsConstructData(notifyname, response.getRawResponse());
                            }
                        } // end onCompleted
                    } // end GraphRequest
            ).executeAsync();
        }else {
            // Fetches the next page with no extra parameters; the success body goes through the
            // same page handler as the first page.
            SNSHttpHelper.get(Url, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String s) {
                    // The raw page body is logged through logErrorInfo even on success.
                    SNSConfigManager.getConfigManager().logErrorInfo("stat report success, response:" + s);
                    requestFBInvitableFriendsConstructData(notifyname, s);
                }

                @Override
                public void onFailure(Throwable throwable, String s) {
                    SNSConfigManager.getConfigManager().logErrorInfo("stat report failed, response:" + s);
                    SNSGameHelper.getHelper().hideLoadingDialog();
                    final String friendsList = friendDic.toString();

                    if (notifyname != null){
                        // Same rule as the Graph error case: results from earlier pages are
                        // delivered, an empty list is not.
                        if (friendsAry.length() != 0) {
                            onGetInviteFriends(notifyname, friendsList);
                        }
                    }
                }

                @Override
                public void onReceiveHeaders(Header[] headers) {

                }
            });
        }

    }

    /**
     * When logged out, this only starts login and fetches nothing, so the caller must call again
     * once logged in.
     */
    public void getInviteFriends(final String notifyname){
        if (!m_facebookHelper.isLoggedIn()) {
            m_facebookHelper.login();
        }else {
            // Fresh accumulators and a zeroed count, so a repeated call does not append to the
            // previous result.
            friendDic = new JSONObject();
            friendsAry = new JSONArray();
            invitableFriendsCount =0;
            requestFBInvitableFriendsInfo(notifyname, null);
        }
    }


    // Received Gift Friends ----------------getReceiveGiftFriends--------------------------
    public void getReceiveGiftFriends(final String notifyname){
        // Does nothing when logged out. The fields parameter requests the sender, recipient,
        // message and custom data of each app request.
        if(m_facebookHelper.isLoggedIn()) {
            Bundle params = new Bundle();
            params.putString("fields", "id,from,to,message,data");

            new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/apprequests", params, HttpMethod.GET,
                            new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse response) {
                                    // Only a successful, parsable response reports anything; Graph
                                    // errors produce no notification.
                                    if (response.getError() == null && response != null) {
                                        String str = response.getRawResponse();
                                        JSONObject jsonObj = null;
                                        try {
                                            jsonObj = new JSONObject(str);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            return;
                                        }
                                        JSONArray userAry = jsonObj.optJSONArray("data");

                                        // Locals shadowing the static fields, so this list is
                                        // independent of the invitable-friend accumulation.
                                        final JSONObject friendDic = new JSONObject();
                                        final JSONArray friendsAry = new JSONArray();
                                        if (userAry != null) {
                                            for (int i = 0; i < userAry.length(); i++) {
                                                final JSONObject userObj = userAry.optJSONObject(i);
                                                final String request_id = userObj.optString("id");

                                                final String data = userObj.optString("data");

                                                final String message = userObj.optString("message");

                                                // Keeps only requests whose data contains "gift" and
                                                // that name a sender; plain invites are skipped.
                                                if (data.contains("gift") && userObj.has("from")) {
                                                    JSONObject from = userObj.optJSONObject("from");
                                                    final String sender_uid = from.optString("id");
                                                    final String sender_name = from.optString("name");
                                                    // Takes the text after the five-character prefix as
                                                    // the gift type: "gift_coin" gives "coin" and
                                                    // "gift_gem" gives "gem", while "gift_" gives an
                                                    // empty string that falls back to "coin".
                                                    String sender_type = data.substring(5, data.length());
                                                    if (sender_type == null || sender_type.isEmpty()){
                                                        sender_type = "coin";
                                                    }

                                                    final JSONObject friend = new JSONObject();
                                                    try {
                                                        friend.put("uid", sender_uid);
                                                        friend.put("name", sender_name);
                                                        friend.put("msgid", request_id);
                                                        friend.put("message", message);
                                                        friend.put("type",sender_type);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    // Starts loading the sender's profile icon so it can
                                                    // be ready when the game shows the list.
                                                    m_facebookHelper.loadFacebookIcon(sender_uid);
                                                    friendsAry.put(friend);
                                                }

                                            }
                                        }
                                        try {
                                            friendDic.put("friendsList", friendsAry);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // Stored for getGiftNum, counting only the gift requests
                                        // kept by the filter above.
                                        giftMsgNum = friendsAry.length();

                                        final String friendsList = friendDic.toString();
                                        if (notifyname != null) {
                                            onGetInviteFriends(notifyname, friendsList);
                                        }

                                    }
                                }
                            }
                    ).executeAsync();
        }
    }

    // Take received gift: delete the request ----------------takeGiftFriends--------------------------
    public void takeGiftFriends(final String notifyname, final String msgid){
        // Deletes the app request with the given id once its gift has been taken. There is no
        // login check before the request.
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/"+msgid,
                null,
                HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        SNSGameHelper.getHelper().hideLoadingDialog();
                        if (response.getError() == null) {
                            SNSConfigManager.getConfigManager().logErrorInfo("Request deleted");
                            // On success the content is the deleted msgid itself, so the game can
                            // tell which request was removed; on failure content is left out.
                            onGetInviteFriends(notifyname, msgid);
                        }else {
                            onGetInviteFriends(notifyname, null);
                            SNSConfigManager.getConfigManager().logErrorInfo(String.format("FacebookError notificationClear : %s", response.getError().toString()));
                        }
                    }
                }
        ).executeAsync();
    }

    // Inner method - display facebook friend list ---- Can Send Gift --
    private void showCanSendGiftFriends() {
        // Reads m_arrCanSendGiftFriends, whose entries must hold a "UID" key, and
        // m_arrSendedGiftFriends. The candidate list must be non-null before this is called.
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        // While fewer gifts were sent this session than there are candidates, it collects friends
        // not yet gifted today for the picker.
        if(m_iSendedGiftCount < m_arrCanSendGiftFriends.size()) {
            ArrayList<HashMap<String,Object>> itemslist = new ArrayList<HashMap<String,Object>>();
            for (int i = 0; i < m_arrCanSendGiftFriends.size(); i++) {
                String oneUid = m_arrCanSendGiftFriends.get(i).get("UID").toString();
                boolean isInvited = isFriendOperated(oneUid, m_arrSendedGiftFriends); // Already sent today?
                if (isInvited == false) {
                    itemslist.add(m_arrCanSendGiftFriends.get(i));
                    // Caps the picker at 30 entries; with 45 eligible friends, the first 30 not
                    // yet gifted are shown.
                    if(FB_MAX_REQUEST_RECEIPIENTS <= itemslist.size()) { // Over Facebook limitation number.
                        break;
                    }
                }
            }

            // The send-button callback is empty, so a selection made in this list triggers nothing
            // here.
            mgr.getSNSFacebookListener().showFaceBookInviteFriendsList(null, itemslist, new SNSFBFriendListListener() {
                @Override
                public void onSendButtonClicked(String[] ids, Object userobj) {}
            }, null);
        }
        else {
            // When the session count reaches the candidate count, today's date number is stored
            // under kAllFBFriendInvitedDate.
            int today = mgr.getTodayDate();
            mgr.setNSDefaultInt("kAllFBFriendInvitedDate", today);

            SNSDialogListener dialogListener = new SNSDialogListener(){
                public void onButtonClick(int dialogType) {}
            };
        }
    }

    // Send Facebook gift or invite request
    public void sendFaceBookGift(final String notifyname, final JSONArray items) {
        boolean isSystem = true;
        if (isSystem){
            String str_data  = "invite";
            String str_msg = "invite";
            // A notifyname of "fbGiftFriends" sends a gift; any other value sends an invite whose
            // data and message are "invite". notifyname must be non-null because equals is called
            // on it.
            if (notifyname.equals("fbGiftFriends")){
                // nextInt(2) returns 0 or 1, so each gift is coin or gem with equal chance.
                int i = new Random().nextInt(2);

                if(i == 0) {
                    str_data = "gift_coin";
                } else {
                    str_data = "gift_gem";
                }

                str_msg = "sent you a gift.";
            }
            // Joins the uids with commas and no trailing separator, e.g.
            // [{"uid":"11"},{"uid":"22"}] gives "11,22" with count 2.
            StringBuffer uidList = new StringBuffer();
            int count = 0;
            for (int i = 0; i < items.length(); i++) {
                String uid = items.optJSONObject(i).optString("uid");
                if (count > 0) {
                    uidList.append(",");
                }
                uidList.append(uid);
                count++;
            }
            // The session counters grow by the number of requested ids before the dialog is even
            // shown, whether or not the user completes it.
            if (m_requestType == kFacebookReqTypeInvite) {
                m_iInvitedCount += count;
            } else if (m_requestType == kFacebookReqTypeGift) {
                m_iSendedGiftCount += count;
            }


            GameRequestContent.Builder builder = new GameRequestContent.Builder();
            builder.setData(str_data);
            builder.setMessage(str_msg);
            builder.setTo(uidList.toString());

            // The dialog is attached to the Facebook helper's current Activity, and its result
            // arrives through callbackManager, so setContext and onActivityResult forwarding are
            // both needed.
            GameRequestDialog requestDialog = new GameRequestDialog(m_facebookHelper.getCurrentActivity());
            requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                    JSONObject obj = new JSONObject();
                    JSONArray ary = new JSONArray();

                    // Uses the recipients the user actually confirmed in the dialog, not the ids
                    // passed in.
                    List<String> recipients = result.getRequestRecipients();
                    for(int i = 0 ; i < recipients.size() ; i ++){
                        String val = recipients.get(i);
                        ary.put(val);
                        if (notifyname.equals("fbGiftFriends")) {
                            // Stamps each gift recipient with today's date so that
                            // getCanSendGiftFriends filters them out until the date changes.
                            setSendMsgInterval(val, kFacebookReqTypeGift);
                        }
                    }
                    String request = result.getRequestId();
                    try {
                        obj.put("to",ary);
                        obj.put("request",request);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reports {"to":["11","22"],"request":"<id>"} to the game.
                    onGetInviteFriends(notifyname, obj.toString());
                }
                @Override
                public void onCancel() {
                    // Cancel and error are only logged; the game receives no notification in
                    // either case.
                    Log.d("fbrequest", "onCancel");
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d("fbrequest","onError");
                }
            });
            requestDialog.show(builder.build());

            return;
        }


        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        String inviteMessage = null;
        Bundle params = new Bundle();

        if (m_requestType == kFacebookReqTypeInvite) {
            StringBuffer uidList = new StringBuffer();
            int count = 0;

            for (int i = 0; i < items.length(); i++) {
                String uid = items.optJSONObject(i).optString("uid");
                if (count > 0) {
                    uidList.append(",");
                }
                uidList.append(uid);
                count++;
            }

            inviteMessage = SNSConfigManager.getConfigManager().getConfigValue("kFacebookInviteMessage");
            if (inviteMessage == null || inviteMessage.length() == 0){
                inviteMessage = "invite_friends";
            }
            inviteMessage = SNSConfigManager.getConfigManager().getLocalizedString(inviteMessage, "invite_friends");
            if (inviteMessage != null && inviteMessage.length() > 0) {
                params.putString("message", inviteMessage);
            }
            params.putString("to", uidList.toString());
            params.putString("data","invite");

            m_iInvitedCount += count;
        } else if (m_requestType == kFacebookReqTypeGift) {
            StringBuffer uidList = new StringBuffer();
            int count = 0;

            for (int i = 0; i < items.length(); i++) {
                String uid = items.optJSONObject(i).optString("uid");
                if (count > 0) {
                    uidList.append(",");
                }
                uidList.append(uid);
                count++;
            }

            inviteMessage = "sent you a gift.";
            if (inviteMessage == null || inviteMessage.length() == 0){
                inviteMessage = "send_gifts";
            }
            params.putString("to", uidList.toString());

            String str_data  = "";
            int i = new Random().nextInt(2);
            if(i == 0) {
                str_data = "gift_coin";
            } else {
                str_data = "gift_gem";
            }

            params.putString("data",str_data);

            m_iSendedGiftCount += count;
        }

        if (inviteMessage != null && inviteMessage.length() > 0) {
            params.putString("message", inviteMessage);
        }

        final String uList = params.toString();
        mgr.logErrorInfo("uidlist:"+uList);
        // Without recipients, send only a default message.
        if (items == null || items.length() == 0) {
            params = new Bundle();
            params.putString("message", "invite_friends");
        }
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/apprequests", params, HttpMethod.POST,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // Handle error
                        if (response.getError() == null) {
                            if (m_requestType == kFacebookReqTypeInvite) {
                                String str = response.getRawResponse();
                                JSONObject jsonObj = null;
                                try {
                                    jsonObj = new JSONObject(str);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                final JSONObject obj = new JSONObject();
                                final JSONArray ary = new JSONArray();

                                JSONArray jsonArray = jsonObj.optJSONArray("to");
                                for(int i = 0 ; i < jsonArray.length() ; i ++){
                                    String val = jsonArray.optString(i);
                                    ary.put(val);
                                }
                                String request = jsonObj.optString("request");
                                try {
                                    obj.put("to",ary);
                                    obj.put("request",request);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                onGetInviteFriends(notifyname, obj.toString());

                            } else if (m_requestType == kFacebookReqTypeGift) {
                                String str = response.getRawResponse();
                                JSONObject jsonObj = null;
                                try {
                                    jsonObj = new JSONObject(str);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                final JSONObject obj = new JSONObject();
                                final JSONArray ary = new JSONArray();

                                JSONArray jsonArray = jsonObj.optJSONArray("to");
                                for(int i = 0 ; i < jsonArray.length() ; i ++){
                                    String val = jsonArray.optString(i);
                                    ary.put(val);
                                }
                                String request = jsonObj.optString("request");
                                try {
                                    obj.put("to",ary);
                                    obj.put("request",request);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                onGetInviteFriends(notifyname, obj.toString());
                            }
                        } else{
                            onGetInviteFriends(notifyname, null);
                        }
                    } // end onCompleted
                } // end GraphRequest
        ).executeAsync();
    }

    /**
     * Returns true unless the stored day for this friend and type equals today, so each friend can
     * receive one message per type per day.
     */
    private boolean isFrdMsgEnable(String name, int type) {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        int time = mgr.getTodayDate();
        String key = "fboption_" + name + "_type_" + type;
        int val = mgr.getNSDefaultInt(key);
        if (time != val) {
            return true;
        }
        return false;
    }

    /**
     * Records today's date number under the same key that isFrdMsgEnable reads.
     */
    private void setSendMsgInterval(String name, int type) {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        int time = mgr.getTodayDate();
        String key = "fboption_" + name + "_type_" + type;
        mgr.setNSDefaultInt(key, time);
    }


    // User selected sended gift friends -------- Received Gift ----
    private void setSendedGiftBonusDate() {
        // Writes the bonus date to both the persistent defaults and the game's extra info, while
        // ifGotSendedGiftBonus reads only the extra-info copy.
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        int today = mgr.getTodayDate();

        mgr.setNSDefaultInt("kFBSendedGift_BounsDate", today);
        mgr.getGameDataListener().setExtraInfo("kFBSendedGift_BounsDate", today);
    }

    /**
     * True when the stored bonus day equals today, meaning the bonus was already granted.
     */
    private boolean ifGotSendedGiftBonus() {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();

        int date = mgr.getGameDataListener().getExtraInfoInt("kFBSendedGift_BounsDate");
        return date == mgr.getTodayDate();
    }

    //Give user bonus, after user have sent gift to friend(s).
    private void showSendedGiftFriendsPrize(int friendCount) {
        boolean isReceivedPrized = ifGotSendedGiftBonus();
        if (!isReceivedPrized) {
            setSendedGiftBonusDate();

            SNSConfigManager mgr = SNSConfigManager.getConfigManager();

            // Falls back to half the daily prize when no dedicated amount is configured: a daily
            // prize of 100 gives 50 per friend, and 0 leaves count at 0 so nothing is granted.
            int count = mgr.getSystemInfoInt("kFacebookSendedGiftPrize");
            if (count == 0) {
                count = mgr.getSystemInfoInt("kFacebookDailyPrize") / 2;
            }
            if (count != 0) {
                // At most 5 friends count toward the bonus: 7 friends at 50 each grant 5 * 50 =
                // 250.
                if (friendCount > 5) {
                    friendCount = 5; // Do not over 5
                }
                count = friendCount * count;

                // The resource type falls back from the daily prize type to the general prize type
                // and finally to 1.
                int type = mgr.getSystemInfoInt("kFacebookDailyPrizeType");
                if (type == 0) {
                    type = mgr.getSystemInfoInt("kFacebookPrizeType");
                }
                if (type == 0) {
                    type = 1;
                }
                mgr.getGameDataListener().addGameResource(type, count);

                // Type 1 keeps "CoinName1", type 2 uses "CoinName2", and other types use
                // "CoinName<type>", e.g. "CoinName3" with "prize" as the default.
                String coinName = mgr.getLocalizedString("CoinName1", "coins"); // 1
                if (type == 2) {
                    coinName = mgr.getLocalizedString("CoinName2", "gem"); // 2
                } else if (type == 1) {
                } else {
                    coinName = mgr.getLocalizedString(String.format("CoinName%s", type), "prize"); // 3
                }
                // Pluralizes the resource name only for amounts above 1.
                if (count > 1) {
                    coinName = SNSStringUtil.getPluralWord(coinName, count);
                }
                String friendstr = mgr.getLocalizedString("friend");
                if (friendCount > 1) {
                    friendstr = mgr.getLocalizedString("friends");
                }

                // The format expects the capped friend count, the friend word, the granted amount
                // and the resource name, in that order.
                String message = String.format(mgr.getLocalizedString("Thanks for sending gift to %d %s, you've got %d %s as a bonus!"), friendCount, friendstr, count, coinName);

                SNSDialogListener dialogListener = new SNSDialogListener(){
                    public void onButtonClick(int dialogType) {}
                };
            }
        }
    }

    /**
     * Rebuilds the list for the given type. Stored ids are used only when the stored date is
     * today, so the lists start empty each new day.
     */
    private void loadOperatedFriends(int reqType) {
        if(reqType == kFacebookReqTypeInvite) {
            SNSConfigManager mgr = SNSConfigManager.getConfigManager();
            m_arrInvitedFriends = new ArrayList<String>();

            int sendDate = mgr.getNSDefaultInt("kKNFBInviteDate");
            int today = mgr.getTodayDate();
            if(today == sendDate) // Is the same date.
            {
                String sended = mgr.getNSDefaultValue("kKNFBInvitedFriends");
                // An empty stored string splits into one empty element, so the list then holds a
                // single "" entry. A stored value of "11,22" gives ["11","22"].
                String[] arr = sended.split(",");
                if (arr != null) {
                    for (int i = 0; i < arr.length; i++) {
                        m_arrInvitedFriends.add(arr[i]);
                    }
                }
            }
        }
        else if(reqType == kFacebookReqTypeGift) {
            SNSConfigManager mgr = SNSConfigManager.getConfigManager();
            m_arrSendedGiftFriends = new ArrayList<String>();

            int sendDate = mgr.getNSDefaultInt("kKNFBSendedGiftDate");
            int today = mgr.getTodayDate();
            if(today == sendDate) // Is the same date.
            {
                String sended = mgr.getNSDefaultValue("kKNFBSendedGiftFriends");
                String[] arr = sended.split(",");

                if (arr != null) {
                    for (int i = 0; i < arr.length; i++) {
                        m_arrSendedGiftFriends.add(arr[i]);
                    }
                }
            }
        }
    }

    /**
     * Joins the list with commas, e.g. ["a","b","c"] gives "a,b,c", and stamps today's date so
     * loadOperatedFriends accepts it only on the same day. The matching list must be non-null.
     */
    private void saveOperatedFriends(int reqType) {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        int today = mgr.getTodayDate();
        if(reqType == kFacebookReqTypeInvite) {
            StringBuffer items = new StringBuffer();
            for (int i = 0; i < m_arrInvitedFriends.size(); i++) {
                items.append(m_arrInvitedFriends.get(i));
                if (i < (m_arrInvitedFriends.size() - 1)) {
                    items.append(",");
                }
            }

            mgr.setNSDefaultValue("kKNFBInvitedFriends", items.toString());
            mgr.setNSDefaultInt("kKNFBInviteDate", today);
        }
        else if(reqType == kFacebookReqTypeGift) {
            StringBuffer items = new StringBuffer();
            for (int i = 0; i < m_arrSendedGiftFriends.size(); i++) {
                items.append(m_arrSendedGiftFriends.get(i));
                if (i < (m_arrSendedGiftFriends.size() - 1)) {
                    items.append(",");
                }
            }

            mgr.setNSDefaultValue("kKNFBSendedGiftFriends", items.toString());
            mgr.setNSDefaultInt("kKNFBSendedGiftDate", today);
        }
    }

    /**
     * Linear search with exact string match; a null or empty list means nobody was handled yet.
     */
    private boolean isFriendOperated(String uid, ArrayList<String> operatedFriendArr) {
        if(operatedFriendArr == null || operatedFriendArr.size() == 0) {
            return false;
        }
        for(String u : operatedFriendArr) {
            if(u.equals(uid)) {
                return true;
            }
        }

        return false;
    }
    public int getNoPlayGamedNum(){
        return noplaygameNum;
    }

    public int getGiftNum(){
        return giftMsgNum;
    }

    /**
     * Keeps a JSON object in persistent settings, with one entry per day keyed by the day number
     * as a string. Today's value is overwritten and other days are kept. An unparsable stored
     * value is replaced by a new object, which drops the older days.
     */
    public void setInvitedNum(int num){
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        int today = mgr.getTodayDate();
        String inviteNumStr = mgr.getNSDefaultValue("fb_option_invitedFiriendsNum");
        JSONObject obj = null;
        if (inviteNumStr == null || inviteNumStr.length() == 0){
            obj = new JSONObject();
        }else {
            try {
                obj = new JSONObject(inviteNumStr);
            } catch (JSONException e) {
                e.printStackTrace();
                obj = new JSONObject();
            }
        }

        try {
            obj.put("" + today, num);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mgr.setNSDefaultValue("fb_option_invitedFiriendsNum", obj.toString());

    }
    /**
     * Returns 0 when nothing is stored, the value is unparsable or there is no entry for today,
     * since optInt defaults to 0.
     */
    public int getInvitedNum(){
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        int today = mgr.getTodayDate();
        String inviteNumStr = mgr.getNSDefaultValue("fb_option_invitedFiriendsNum");
        if (inviteNumStr == null || inviteNumStr.length() == 0){
            return 0;
        }else {
            JSONObject obj = null;
            try {
                obj = new JSONObject(inviteNumStr);
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
            return obj.optInt(""+today);
        }
    }

    //getUserCoin
    public void getUserCoins(final String notifyname, final String fids) {
        // A null fids string means no lookup and no notification. Otherwise the ids are split on
        // commas.
        if (fids != null){
            m_facebookHelper.getRankingDataWithFIDs(fids.split(","), new SNSFBFuncCallback() {
                @Override
                public void onFuncCompleted(Object result, Object userData) {
                    final JSONObject obj = new JSONObject();
                    final JSONArray ary = new JSONArray();
                    // userData is taken to be a JSONArray whose entries carry FbID and Gold; these
                    // are renamed uid and coin, e.g. {"friendsList":[{"uid":"11","coin":"500"}]}.
                    if (userData != null){
                        JSONArray dataAry = (JSONArray)userData;
                        for (int i = 0; i < dataAry.length(); i ++){
                            JSONObject user = dataAry.optJSONObject(i);
                            JSONObject userObj = new JSONObject();
                            try {
                                userObj.put("uid",user.optString("FbID"));
                                userObj.put("coin",user.optString("Gold"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            ary.put(userObj);
                        }
                    }
                    try {
                        obj.put("friendsList", ary);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    final String objstr = obj.toString();
                    onGetInviteFriends(notifyname,objstr);
                }
            });
        }
    }

    /**
     * A null bundle does nothing. Without publish permission it shows the share dialog built from
     * caption, description, link and picture; with permission it posts the bundle as is to
     * /me/feed.
     */
    public void sendFacebookFeed(Bundle bundle){
        if (bundle != null) {

            if ( !SNSFacebookHelper.getHelper().isHavePermission() ) {
                String title = bundle.getString("caption");
                String des = bundle.getString("description");
                String link = bundle.getString("link");
                String imgUrl = bundle.getString("picture");
                // If the share dialog cannot show link content, nothing is posted and nothing is
                // reported.
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                            .setContentTitle(title)
                            .setContentDescription(des)
                            .setContentUrl(link != null ? Uri.parse(link) : null)
                            .setImageUrl(imgUrl != null ? Uri.parse(imgUrl) : null)
                            .build();
                    // Uses the shareDialog built in setContext, so setContext must have run first.
                    shareDialog.show(linkContent);
                }
            }else {
                new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/me/feed",
                        bundle,
                        HttpMethod.POST,
                        new GraphRequest.Callback() {
                            public void onCompleted(GraphResponse response) {
                                // The feed post result is only logged; the game is not notified.
                                SNSConfigManager.getConfigManager().logErrorInfo(response.toString());
                            }
                        }
                ).executeAsync();
            }
        }
    }


    /**
     * Must be called from the host Activity's onActivityResult so the share and game request
     * callbacks fire. callbackManager exists only after setContext.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
