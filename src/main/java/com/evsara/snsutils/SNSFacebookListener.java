package com.evsara.snsutils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implemented by the game, which shows its own friend list.
 */
public interface SNSFacebookListener {
    void showFaceBookInviteFriendsList(String title, ArrayList<HashMap<String,Object>> items, SNSFBFriendListListener listener, Object userobj);
}
