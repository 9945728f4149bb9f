/*
 * Callback receiving the friend ids chosen, with the caller's object.
 */
package com.evsara.snsutils;

public interface SNSFBFriendListListener {
    void onSendButtonClicked(String[] ids, Object userobj);
}
