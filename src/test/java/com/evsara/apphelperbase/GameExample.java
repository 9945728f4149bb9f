/*
 * Runnable walkthrough of every FBOperationHelper job from the game's side, printing each result.
 * Its game data listener runs GL work on a single-thread executor and records each notification's
 * name. await idles the main looper until one notification arrives, so each call that notifies is
 * followed by await. answerDialog plays Facebook's screen by returning a result to the Activity
 * the helper started, and the data comes from /example-data.json served by StubServer.
 */
package com.evsara.apphelperbase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.snsutils.SNSConfigManager;
import com.evsara.snsutils.SNSGameDataListener;
import com.evsara.stubs.StubServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's part, and nothing more: it calls every job once, answers Facebook's dialogs, and
 * prints what it gets. Run it with: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * One worker thread, so GL tasks run in posting order, off the main thread.
     */
    private final ExecutorService glThread = Executors.newSingleThreadExecutor();
    /**
     * Thread-safe, because the executor thread adds while the test thread polls.
     */
    private final LinkedBlockingQueue<String> notifications = new LinkedBlockingQueue<String>();
    /**
     * Backs setExtraInfo and getExtraInfoInt; an unset key reads as 0.
     */
    private final HashMap<String, Integer> extraInfo = new HashMap<String, Integer>();
    private Activity activity;

    @Test
    public void play() throws Exception {
        StubServer server;
        try (InputStream data = GameExample.class.getResourceAsStream("/example-data.json")) {
            server = new StubServer(new JSONObject(new String(data.readAllBytes(), StandardCharsets.UTF_8)));
        }
        System.setProperty("facebook.graph.url", server.getUrl());
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        mgr.setConfigValue("kRankingServerURL", server.getUrl() + "/ranking");
        mgr.setGameDataListener(new SNSGameDataListener() {
            public void runOnGLThread(Runnable runnable) {
                glThread.execute(runnable);
            }
            public void setExtraInfo(String key, int value) {
                extraInfo.put(key, value);
            }
            public int getExtraInfoInt(String key) {
                return extraInfo.containsKey(key) ? extraInfo.get(key) : 0;
            }
            public void addGameResource(int type, int count) {
                System.out.println("game: +" + count + " of resource " + type);
            }
            public void onGetInviteFriends(String notifyName, String json) {
                System.out.println("game got " + json);
                notifications.add(notifyName);
            }
        });
        activity = Robolectric.setupActivity(GameActivity.class);
        FBOperationHelper fb = FBOperationHelper.getHelper();

        // The first call only starts login and sends nothing, so the single await below waits for
        // the second call's list.
        System.out.println("game: invite friends while logged out starts the login");
        fb.getInviteFriends("fbInviteFriends");
        fb.getInviteFriends("fbInviteFriends");
        await();
        fb.getFriends("fbFriends");
        await();
        SNSGameHelper.getHelper().showLoadingDialog();
        fb.getCanSendGiftFriends("fbCanGiftFriends");
        await();
        fb.sendFaceBookGift("fbGiftFriends", new JSONArray("[{\"uid\":\"1001\"},{\"uid\":\"1002\"}]"));
        // The OK result carries request-77 and the same to list, which the helper turns into the
        // fbGiftFriends notification.
        answerDialog(Activity.RESULT_OK, "request-77");
        await();
        fb.sendFaceBookGift("fbInviteFriends", new JSONArray("[{\"uid\":\"inv-1\"}]"));
        // A cancelled invite sends nothing, so no await follows it.
        answerDialog(Activity.RESULT_CANCELED, null);
        fb.getReceiveGiftFriends("fbReceivedGifts");
        await();
        System.out.println("game: gifts received " + fb.getGiftNum());
        // An unknown request id would still notify, only without content.
        fb.takeGiftFriends("fbTakeGift", "req-1");
        await();
        fb.getUserCoins("fbUserCoins", "1001,1003");
        await();
        // Adds 2 to today's invited count, which is kept in NSDefaults.
        fb.setInvitedNum(fb.getInvitedNum() + 2);
        System.out.println("game: invited today " + fb.getInvitedNum());
        Bundle story = new Bundle();
        story.putString("caption", "New high score");
        story.putString("description", "1500 coins and counting");
        story.putString("link", "https://example.com/game");
        story.putString("picture", "https://example.com/score.png");
        // Login asked only for read permissions, so the story opens the share dialog, answered OK
        // below with no request id.
        fb.sendFacebookFeed(story);
        answerDialog(Activity.RESULT_OK, null);
        server.stop();
    }

    /** Answers the dialog the helper started, as Facebook's screen would. */
    private void answerDialog(int resultCode, String requestId) {
        Intent shown = shadowOf(activity).getNextStartedActivity();
        System.out.println("facebook: dialog " + shown.getExtras() + " -> " + (resultCode == Activity.RESULT_OK ? "sent" : "cancelled"));
        // The answer echoes the dialog's to extra; requestId may be null, as for the cancelled
        // invite and the feed.
        Intent answer = new Intent().putExtra("request", requestId).putExtra("to", shown.getStringExtra("to"));
        // Delivered to GameActivity.onActivityResult, which passes it on to FBOperationHelper.
        shadowOf(activity).receiveResult(shown, resultCode, answer);
    }

    /** Runs the main looper until the game has its next notification. */
    private void await() throws InterruptedException {
        // Up to 500 polls of 10 ms each, about five seconds in all; idling first lets main-looper
        // callbacks post the GL work that then notifies.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (notifications.poll(10, TimeUnit.MILLISECONDS) != null) {
                return;
            }
        }
        throw new AssertionError("no notification");
    }
}
