/*
 * Thin wrappers over android.util.Log: d logs at debug level under the caller's tag, and e logs at
 * error level, always under TAG.
 */
package com.velrilio.sdk.base;

import android.util.Log;

/**
 * SDK 日志
 */
public class WMLogUtil {
    public static final String TAG = "Velrilio";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
