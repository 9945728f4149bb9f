// Stand-in for the Facebook Android SDK's ShareModel: content that a dialog carries, as extras.
package com.facebook.share.model;

import android.os.Bundle;

public interface ShareModel {
    Bundle getParameters();
}
