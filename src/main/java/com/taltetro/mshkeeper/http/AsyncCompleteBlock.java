/*
 * Callback receiving a success flag, a result and an error message.
 */
package com.taltetro.mshkeeper.http;

public interface AsyncCompleteBlock<T> {
    void onComplete(boolean succeed,T result,String errorMsg);
}
