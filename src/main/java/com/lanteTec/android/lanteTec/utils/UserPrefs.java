/*
 * Reads string values from the private SharedPreferences file user_prefs and returns an empty
 * string for a missing key.
 */
package com.lanteTec.android.lanteTec.utils;

import android.content.Context;

/**
 * The app's SharedPreferences: user_id, main_cat_id and main_cat_name are written by the screens
 * before the search, server_url and web_url point the app at its server.
 */
public class UserPrefs {
    public static final String PREFS_NAME = "user_prefs";

    public static String getPref(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
    }
}
