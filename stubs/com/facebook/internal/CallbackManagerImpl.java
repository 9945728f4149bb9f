// Stand-in for the Facebook Android SDK's CallbackManagerImpl: the dialogs' callbacks, by request
// code.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;

/**
 * Returns true for any registered request code, where the SDK returns the callback's own answer.
 */
public class CallbackManagerImpl implements CallbackManager {
    private final HashMap<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }
}
