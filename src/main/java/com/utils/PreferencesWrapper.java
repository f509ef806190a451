package com.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's key/value settings, kept in the default SharedPreferences. Writes are applied at once
 * in memory and saved to disk in the background.
 */
public class PreferencesWrapper {

    private static PreferencesWrapper mInstance;
    private final Context mContext;
    private final SharedPreferences mPreferences;

    private PreferencesWrapper(Context context) {
        mContext = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * One instance per application context, which in a running app means one for the process.
     */
    public static synchronized PreferencesWrapper getInstanse(Context context) {
        Context appContext = context.getApplicationContext();
        if (mInstance == null || mInstance.mContext != appContext) {
            mInstance = new PreferencesWrapper(appContext);
        }
        return mInstance;
    }

    /**
     * Returns null when the key has never been set.
     */
    public String getPreferenceStringValue(String key) {
        return mPreferences.getString(key, null);
    }

    public String getPreferenceStringValue(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void setPreferenceStringValue(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public int getPreferenceIntValue(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public void setPreferenceIntValue(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    /**
     * Returns 0 when the key has never been set.
     */
    public long getPreferenceLongValue(String key) {
        return mPreferences.getLong(key, 0);
    }

    public void setPreferenceLongValue(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    public boolean getPreferenceBooleanValue(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }
}
