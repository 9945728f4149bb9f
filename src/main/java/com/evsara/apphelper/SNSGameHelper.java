/*
 * Lazily creates one shared instance that forwards invite-friend results to the game data listener
 * registered with SNSConfigManager, and owns the single loading dialog, which it shows on
 * SNSFacebookHelper's current Activity.
 */
package com.evsara.apphelper;

import android.app.ProgressDialog;

import com.evsara.snsutils.SNSConfigManager;
import com.evsara.snsutils.SNSFacebookHelper;

/**
 * Hands results to the game, and shows the loading dialog while the game waits for them.
 */
public class SNSGameHelper {
    private static SNSGameHelper _helper = null;

    ProgressDialog loadingDialog = null;

    public static SNSGameHelper getHelper() {
        if (_helper == null) {
            _helper = new SNSGameHelper();
        }
        return _helper;
    }

    public void onGetInviteFriends(String notifyName, String json) {
        SNSConfigManager.getConfigManager().getGameDataListener().onGetInviteFriends(notifyName, json);
    }

    public void showLoadingDialog() {
        // Dismisses any earlier dialog first; otherwise its reference would be overwritten and it
        // could never be dismissed.
        hideLoadingDialog();
        loadingDialog = ProgressDialog.show(SNSFacebookHelper.getHelper().getCurrentActivity(), null, "Loading...", true);
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
