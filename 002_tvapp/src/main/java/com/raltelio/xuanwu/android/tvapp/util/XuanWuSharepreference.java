/*
 * Each getInstance call returns a new wrapper over the private SharedPreferences file named
 * xuanwu, so all instances read and write the same data. Writes use apply, so they are visible in
 * memory at once and written to disk in the background.
 */
package com.raltelio.xuanwu.android.tvapp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings (site, locale, video path). Saving null removes the key.
 */
public class XuanWuSharepreference {
    private static final String NAME = "xuanwu";
    private final SharedPreferences mPreferences;

    private XuanWuSharepreference(Context context) {
        mPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static XuanWuSharepreference getInstance(Context context) {
        return new XuanWuSharepreference(context);
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public void saveColume(String key, String value) {
        if (value == null) {
            // The key is removed instead of storing null, so a later getString returns the
            // caller's default.
            mPreferences.edit().remove(key).apply();
        } else {
            mPreferences.edit().putString(key, value).apply();
        }
    }

    public void saveInt(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }
}
