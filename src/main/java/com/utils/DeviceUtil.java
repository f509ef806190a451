package com.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceUtil {

    /**
     * The device's ANDROID_ID. Where the system has none, a random id is made once and kept in
     * preferences, so the value stays the same across launches.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            PreferencesWrapper pre = PreferencesWrapper.getInstanse(context);
            id = pre.getPreferenceStringValue("device_uuid");
            if (id == null) {
                id = UUID.randomUUID().toString();
                pre.setPreferenceStringValue("device_uuid", id);
            }
        }
        return id;
    }
}
