// Stand-in for the Facebook Android SDK's GameRequestDialog. Facebook's screen answers with the
// extras "request" (the request id) and "to" (the recipients, comma-joined).
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.GameRequestContent;

import java.util.Arrays;
import java.util.List;

/**
 * Reads "request" as the id and splits "to" on commas; no "to" gives an empty list.
 */
public class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {
    private static final int REQUEST_CODE = 0xfb02;

    public GameRequestDialog(Activity activity) {
        super(activity, REQUEST_CODE);
    }

    @Override
    protected Result createResult(Bundle extras) {
        return new Result(extras.getString("request"), Arrays.asList(TextUtils.split(extras.getString("to", ""), ",")));
    }

    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
