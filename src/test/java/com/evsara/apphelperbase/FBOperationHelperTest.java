/*
 * Robolectric tests of FBOperationHelper against a StubServer that plays both the Graph API and
 * the ranking service. setUp builds it afresh with three friends, 120 invitable friends, four app
 * requests and three ranking rows. setUp also points the picture URL and kRankingServerURL at the
 * server, installs a game data listener whose runOnGLThread only queues work, starts GameActivity
 * and logs in. Queued work runs only inside waitFor, so a notification reaches received only when
 * a test waits, and next takes notifications one at a time, in order.
 */
package com.evsara.apphelperbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.snsutils.SNSConfigManager;
import com.evsara.snsutils.SNSFacebookHelper;
import com.evsara.snsutils.SNSGameDataListener;
import com.evsara.stubs.StubServer;
import com.facebook.AccessToken;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FBOperationHelperTest {
    /**
     * Held until waitFor drains it, so a test can show that nothing was delivered before it
     * waited.
     */
    private final List<Runnable> glQueue = new ArrayList<Runnable>();
    private final List<JSONObject> received = new ArrayList<JSONObject>();
    private final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
    private final FBOperationHelper helper = FBOperationHelper.getHelper();
    private StubServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        JSONArray invitable = new JSONArray();
        // 120 entries: more than the 100 the helper may return, and more than one page.
        for (int i = 1; i <= 120; i++) {
            invitable.put(new JSONObject("{'id':'i" + i + "','name':'Friend " + i + "','picture':{'data':{'url':'/p" + i + "'}}}"));
        }
        // r3 is an invite and r4 has no sender, so only r1 and r2 count as received gifts.
        server = new StubServer(new JSONObject("{'friends':[{'id':'u1','name':'Ann'},{'id':'u2','name':'Bob'},{'id':'u3','name':'Cy'}],"
                + "'apprequests':[{'id':'r1','from':{'id':'u1','name':'Ann'},'message':'sent you a gift.','data':'gift_coin'},"
                + "{'id':'r2','from':{'id':'u2','name':'Bob'},'message':'sent you a gift.','data':'gift_gem'},"
                + "{'id':'r3','from':{'id':'u3','name':'Cy'},'message':'invite','data':'invite'},"
                + "{'id':'r4','message':'sent you a gift.','data':'gift_coin'}],"
                + "'ranking':[{'FbID':'u1','Gold':120},{'FbID':'u2','Gold':75},{'FbID':'u3','Gold':9}]}")
                .put("invitable_friends", invitable));
        // loadFacebookIcon reads this property, so friends' pictures come from the stub.
        System.setProperty("facebook.graph.url", server.getUrl());
        mgr.setConfigValue("kRankingServerURL", server.getUrl() + "/ranking");
        mgr.setGameDataListener(new SNSGameDataListener() {
            public void runOnGLThread(Runnable runnable) {
                glQueue.add(runnable);
            }
            public void setExtraInfo(String key, int value) { }
            public int getExtraInfoInt(String key) {
                return 0;
            }
            public void addGameResource(int type, int count) { }
            public void onGetInviteFriends(String notifyName, String json) {
                try {
                    // Every notification must be a JSON object; anything else fails the test here.
                    received.add(new JSONObject(json));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        // GameActivity.onCreate hands itself to the config manager and both helpers, so it has to
        // start before any helper call.
        activity = Robolectric.setupActivity(GameActivity.class);
        // Tests start logged in; the invitable-friends test clears the token to cover the
        // logged-out path.
        SNSFacebookHelper.getHelper().login();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper and the game's GL thread until the condition holds. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with a 10 ms sleep give a condition roughly five seconds before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            // Callbacks posted to the main looper, such as HTTP replies, run only when the looper
            // is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            while (!glQueue.isEmpty()) {
                // Draining after idling runs the GL work those callbacks just queued, oldest
                // first.
                glQueue.remove(0).run();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The next notification, checked for its notify name; returns its content. */
    private String next(String notifyName) throws Exception {
        waitFor(() -> !received.isEmpty());
        JSONObject notification = received.remove(0);
        assertEquals(notifyName, notification.getString("type"));
        assertEquals(notifyName, notification.getString("notifyName"));
        // Gives null when the notification has no content, as for an unknown gift request.
        return notification.optString("content", null);
    }

    @Test
    public void invitedNumIsTodaysCount() {
        // A count stored for an old day reads as 0 today.
        mgr.setNSDefaultValue("fb_option_invitedFiriendsNum", "{'20000101':5}");
        assertEquals(0, helper.getInvitedNum());
        helper.setInvitedNum(3);
        assertEquals(3, helper.getInvitedNum());
        // An unreadable stored value must not stop a new count from being saved and read back.
        mgr.setNSDefaultValue("fb_option_invitedFiriendsNum", "unreadable");
        helper.setInvitedNum(4);
        assertEquals(4, helper.getInvitedNum());
    }

    @Test
    public void notificationReachesGameOnItsGLThread() throws Exception {
        helper.onGetInviteFriends("fbFriends", "[1]");
        // Delivery waits for the GL queue, so nothing has arrived yet.
        assertTrue(received.isEmpty());
        assertEquals("[1]", next("fbFriends"));
        helper.onGetInviteFriends("fbTakeGift", null);
        assertEquals(null, next("fbTakeGift"));
    }

    @Test
    public void friendsAreListedAndANullNameOnlyRefreshes() throws Exception {
        // A null notify name must fetch without notifying; the final empty-result check proves it.
        helper.getFriends(null);
        helper.getAllFriends("fbFriends");
        assertEquals("{\"friendsList\":[{\"uid\":\"u1\",\"name\":\"Ann\"},{\"uid\":\"u2\",\"name\":\"Bob\"},{\"uid\":\"u3\",\"name\":\"Cy\"}]}",
                next("fbFriends"));
        // With a condition already true, waitFor runs exactly one looper and GL round, flushing
        // whatever is pending.
        waitFor(() -> true);
        assertTrue(received.isEmpty());
    }

    @Test
    public void giftFriendsLeaveOutThoseStampedToday() throws Exception {
        // u2 is stamped today, so it is left out; u3's old stamp does not count.
        mgr.setNSDefaultInt("fboption_u2_type_2", mgr.getTodayDate());
        mgr.setNSDefaultInt("fboption_u3_type_2", 20000101);
        helper.getCanSendGiftFriends("fbCanGiftFriends");
        assertEquals("{\"friendsList\":[{\"uid\":\"u1\",\"name\":\"Ann\"},{\"uid\":\"u3\",\"name\":\"Cy\"}]}",
                next("fbCanGiftFriends"));
    }

    @Test
    public void invitableFriendsStopAtOneHundredAndLoggedOutOnlyLogsIn() throws Exception {
        helper.getInviteFriends("fbInviteFriends");
        JSONArray list = new JSONObject(next("fbInviteFriends")).getJSONArray("friendsList");
        assertEquals(100, list.length());
        // The 100th entry is i100, so the cap keeps server order; the backslash before the slash
        // is org.json's escaping of the picture URL.
        assertEquals("{\"uid\":\"i100\",\"name\":\"Friend 100\",\"url\":\"\\/p100\"}", list.get(99).toString());
        waitFor(() -> true);
        assertTrue(received.isEmpty());

        AccessToken.setCurrentAccessToken(null);
        helper.getInviteFriends("fbInviteFriends");
        // With no token, the call only starts login, which leaves a token with user_friends and
        // sends no notification.
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("user_friends"));
        waitFor(() -> true);
        assertTrue(received.isEmpty());
    }

    @Test
    public void receivedGiftsListOnlyGiftsWithASender() throws Exception {
        helper.getReceiveGiftFriends("fbReceivedGifts");
        assertEquals("{\"friendsList\":[{\"uid\":\"u1\",\"name\":\"Ann\",\"msgid\":\"r1\",\"message\":\"sent you a gift.\",\"type\":\"coin\"},"
                + "{\"uid\":\"u2\",\"name\":\"Bob\",\"msgid\":\"r2\",\"message\":\"sent you a gift.\",\"type\":\"gem\"}]}",
                next("fbReceivedGifts"));
        // Counts only the two gifts that have a sender.
        assertEquals(2, helper.getGiftNum());
        byte[] picture;
        try (InputStream in = StubServer.class.getResourceAsStream("picture.png")) {
            picture = in.readAllBytes();
        }
        File file = new File(activity.getCacheDir(), "u2");
        // u2's icon is fetched on a background thread, so the test waits until the cached file
        // reaches the fixture's size before comparing bytes.
        waitFor(() -> file.length() == picture.length);
        assertArrayEquals(picture, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void takingAGiftDeletesItsRequest() throws Exception {
        helper.takeGiftFriends("fbTakeGift", "r1");
        assertEquals("r1", next("fbTakeGift"));
        // The request is deleted on the server itself, as the stub's data shows.
        assertFalse(server.getData().getJSONArray("apprequests").toString().contains("r1"));
        helper.takeGiftFriends("fbTakeGift", "unknown");
        assertEquals(null, next("fbTakeGift"));
    }

    @Test
    public void userCoinsComeFromTheRankingService() throws Exception {
        helper.getUserCoins("fbUserCoins", "u1,u3");
        // Only the requested ids come back, with Gold copied as a string coin value.
        assertEquals("{\"friendsList\":[{\"uid\":\"u1\",\"coin\":\"120\"},{\"uid\":\"u3\",\"coin\":\"9\"}]}", next("fbUserCoins"));
        server.stop();
        helper.getUserCoins("fbUserCoins", "u1,u3");
        // With the server stopped, the ranking call fails and gives an empty list rather than no
        // notification.
        assertEquals("{\"friendsList\":[]}", next("fbUserCoins"));
    }

    @Test
    public void failingPagesSendWhatWasGathered() throws Exception {
        helper.getInviteFriends("fbInviteFriends");
        // The first page has arrived and waits on the main looper; the second will fail.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            // Waits until the first page's reply is queued on the main looper, which makes isIdle
            // false.
            Thread.sleep(10);
        }
        // Shown now so the test can see that the failed page also dismisses it.
        SNSGameHelper.getHelper().showLoadingDialog();
        server.stop();
        // Only the 50 entries gathered from the first page are sent.
        assertEquals(50, new JSONObject(next("fbInviteFriends")).getJSONArray("friendsList").length());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // An error on the first page sends nothing; a friends error gives an empty list.
        helper.getInviteFriends("fbInviteFriends");
        helper.getFriends("fbFriends");
        assertEquals("{\"friendsList\":[]}", next("fbFriends"));
    }

    @Test
    public void giftRequestResultReachesTheGame() throws Exception {
        helper.sendFaceBookGift("fbGiftFriends", new JSONArray("[{'uid':'u1'},{'uid':'u2'}]"));
        // The request dialog is an Activity started for a result, carrying the comma-joined uids
        // and gift_coin or gift_gem.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals("u1,u2", shown.getStringExtra("to"));
        assertTrue(shown.getStringExtra("data").matches("gift_(coin|gem)"));
        // Robolectric delivers this to GameActivity.onActivityResult, which forwards it to the
        // helper.
        shadowOf(activity).receiveResult(shown, Activity.RESULT_OK, new Intent().putExtra("request", "req1").putExtra("to", "u1,u2"));
        assertEquals("{\"to\":[\"u1\",\"u2\"],\"request\":\"req1\"}", next("fbGiftFriends"));
        helper.getCanSendGiftFriends("fbCanGiftFriends");
        // The sent gift stamps u1 and u2 for today, leaving only u3.
        assertEquals("{\"friendsList\":[{\"uid\":\"u3\",\"name\":\"Cy\"}]}", next("fbCanGiftFriends"));
    }

    @Test
    public void cancelledOrFailedInviteGivesNothing() throws Exception {
        helper.sendFaceBookGift("fbInviteFriends", new JSONArray("[{'uid':'i1'}]"));
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals("invite", shown.getStringExtra("data"));
        shadowOf(activity).receiveResult(shown, Activity.RESULT_CANCELED, null);
        // Neither a cancel nor an OK carrying an error may reach the game.
        shadowOf(activity).receiveResult(shown, Activity.RESULT_OK, new Intent().putExtra("error", "failed"));
        waitFor(() -> true);
        assertTrue(received.isEmpty());
    }

    @Test
    public void storyIsSharedThroughTheDialogOrPostedWithPermission() throws Exception {
        Bundle story = new Bundle();
        story.putString("caption", "Level 5");
        story.putString("description", "I beat level 5");
        story.putString("link", "https://example.com/game");
        story.putString("picture", "https://example.com/level5.png");
        helper.sendFacebookFeed(story);
        // Without publish_actions, the story opens the share dialog, with the caption as its
        // title.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(Arrays.asList("Level 5", "I beat level 5", "https://example.com/game", "https://example.com/level5.png"),
                Arrays.asList(shown.getStringExtra("title"), shown.getStringExtra("description"),
                        shown.getStringExtra("link"), shown.getStringExtra("picture")));

        // With publish_actions, the story is posted to /me/feed instead, and the helper logs the
        // stub's first post id, post_1.
        AccessToken.setCurrentAccessToken(new AccessToken("token", Arrays.asList("publish_actions")));
        helper.sendFacebookFeed(story);
        waitFor(() -> ShadowLog.getLogsForTag("SNSConfigManager").toString().contains("post_1"));
        assertEquals("I beat level 5", server.getData().getJSONArray("feed").getJSONObject(0).getString("description"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // A token without publish_actions sends even a story with no link or picture through the
        // dialog.
        AccessToken.setCurrentAccessToken(new AccessToken("token", Arrays.asList("user_friends")));
        story.remove("link");
        story.remove("picture");
        helper.sendFacebookFeed(story);
        assertEquals("Level 5", shadowOf(activity).getNextStartedActivity().getStringExtra("title"));
    }
}
