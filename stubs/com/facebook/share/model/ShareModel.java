// Stand-in for the Facebook Android SDK's ShareModel: content that a dialog carries, as extras.
package com.facebook.share.model;

import android.os.Bundle;

public abstract class ShareModel {
    private final Bundle parameters;

    ShareModel(Bundle parameters) {
        this.parameters = new Bundle(parameters);
    }

    public Bundle getParameters() {
        return parameters;
    }
}
