// Stand-in for the Facebook Android SDK's ShareDialog.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/**
 * canShow is always true; the SDK checks the content type.
 */
public class ShareDialog extends FacebookDialogBase<ShareLinkContent, Sharer.Result> {
    private static final int REQUEST_CODE = 0xfb01;

    public ShareDialog(Activity activity) {
        super(activity, REQUEST_CODE);
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    @Override
    protected Sharer.Result createResult(Bundle extras) {
        return new Sharer.Result();
    }
}
