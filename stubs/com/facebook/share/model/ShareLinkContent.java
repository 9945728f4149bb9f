// Stand-in for the Facebook Android SDK's ShareLinkContent: a link to share, with its title,
// description and image.
package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

/**
 * Kept only as the dialog stub's extras Bundle; a null Uri stores null under its key.
 */
public final class ShareLinkContent extends ShareModel {
    private ShareLinkContent(Bundle parameters) {
        super(parameters);
    }

    public static class Builder {
        private final Bundle parameters = new Bundle();

        public Builder setContentTitle(String title) {
            parameters.putString("title", title);
            return this;
        }

        public Builder setContentDescription(String description) {
            parameters.putString("description", description);
            return this;
        }

        public Builder setContentUrl(Uri url) {
            parameters.putString("link", url == null ? null : url.toString());
            return this;
        }

        public Builder setImageUrl(Uri url) {
            parameters.putString("picture", url == null ? null : url.toString());
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(parameters);
        }
    }
}
