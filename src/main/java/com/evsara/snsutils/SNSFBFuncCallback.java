/*
 * Receives an asynchronous call's result and accompanying data on completion.
 */
package com.evsara.snsutils;

public interface SNSFBFuncCallback {
    void onFuncCompleted(Object result, Object userData);
}
