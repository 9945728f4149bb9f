// Stand-in for the Facebook Android SDK's FacebookRequestError: a failed Graph call.
package com.facebook;

public class FacebookRequestError {
    private final int statusCode;
    private final String message;

    public FacebookRequestError(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    @Override
    public String toString() {
        return "{HttpStatus: " + statusCode + ", errorMessage: " + message + "}";
    }
}
