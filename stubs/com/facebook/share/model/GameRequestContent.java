// Stand-in for the Facebook Android SDK's GameRequestContent: a game request's recipients, data
// and message.
package com.facebook.share.model;

import android.os.Bundle;

/**
 * Content is kept only as the extras Bundle the dialog stub sends.
 */
public final class GameRequestContent extends ShareModel {
    private GameRequestContent(Bundle parameters) {
        super(parameters);
    }

    public static class Builder {
        private final Bundle parameters = new Bundle();

        public Builder setTo(String to) {
            parameters.putString("to", to);
            return this;
        }

        public Builder setData(String data) {
            parameters.putString("data", data);
            return this;
        }

        public Builder setMessage(String message) {
            parameters.putString("message", message);
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(parameters);
        }
    }
}
