// Stand-in for the Facebook Android SDK's FacebookDialogBase: show() starts Facebook's dialog
// screen for a result, carrying the content in its extras; the host answers it. RESULT_OK gives
// onSuccess with a result read from the answer's extras, an "error" extra onError, else onCancel.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareModel;

public abstract class FacebookDialogBase<CONTENT extends ShareModel, RESULT> {
    private final Activity activity;
    private final int requestCode;

    protected FacebookDialogBase(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<RESULT> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(requestCode, new CallbackManagerImpl.Callback() {
            public void onActivityResult(int resultCode, Intent data) {
                Bundle extras = data == null || data.getExtras() == null ? new Bundle() : data.getExtras();
                if (extras.containsKey("error")) {
                    callback.onError(new FacebookException(extras.getString("error")));
                } else if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(createResult(extras));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void show(CONTENT content) {
        Intent intent = new Intent().setClassName(activity, "com.facebook.FacebookActivity");
        intent.putExtras(content.getParameters());
        activity.startActivityForResult(intent, requestCode);
    }

    protected abstract RESULT createResult(Bundle extras);
}
