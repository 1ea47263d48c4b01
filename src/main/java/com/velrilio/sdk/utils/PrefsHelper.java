/*
 * Opens the app-private preferences file under one fixed name, so every caller shares a single
 * store, such as the win times StrategyLoader keeps.
 */
package com.velrilio.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences.
 */
public class PrefsHelper {
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("velrilio_sdk", Context.MODE_PRIVATE);
    }
}
