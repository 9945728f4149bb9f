package com.evsara.snsutils;

/**
 * Implemented by the game. Results reach the game through onGetInviteFriends.
 */
public interface SNSGameDataListener {
    void runOnGLThread(Runnable runnable);

    void setExtraInfo(String key, int value);

    int getExtraInfoInt(String key);

    void addGameResource(int type, int count);

    void onGetInviteFriends(String notifyName, String json);
}
