/*
 * The same callback, made Parcelable so it can travel in a Bundle or Intent.
 */
package com.taltetro.mshkeeper.http;

import android.os.Parcelable;

public interface AsyncCompleteBlockWithParcelable<T> extends Parcelable {
    void onComplete(boolean succeed,T result,String errorMsg);
}
