/*
 * Reads the Android ID from secure settings through the context's content resolver and returns it
 * unchanged.
 */
package com.taltetro.mshkeeper;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's id, sent as the osid of the start URL.
 */
public class DeviceIdUtil {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
