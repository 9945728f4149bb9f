package com.evsara.apphelperbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evsara.snsutils.SNSConfigManager;
import com.evsara.snsutils.SNSFacebookHelper;

/**
 * The game's Activity, as the game sets it up: it hands itself to the helpers and forwards its
 * results to FBOperationHelper.
 */
public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SNSConfigManager.getConfigManager().setContext(this);
        SNSFacebookHelper.getHelper().setContext(this);
        FBOperationHelper.getHelper().setContext(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FBOperationHelper.getHelper().onActivityResult(requestCode, resultCode, data);
    }
}
