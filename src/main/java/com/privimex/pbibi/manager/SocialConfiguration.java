package com.privimex.pbibi.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.interfaces.ISocialConfiguration;
import com.utils.DeviceUtil;

import java.util.Locale;

/**
 * The app's settings for talking to the server: its context, the request timeout in seconds,
 * how photos are compressed for upload, and what identifies the app and the device.
 */
public class SocialConfiguration implements ISocialConfiguration {

    private static final SocialConfiguration mInstance = new SocialConfiguration();

    private SocialConfiguration() {
    }

    public static SocialConfiguration getInstance() {
        return mInstance;
    }

    @Override
    public int getApiVer() {
        return 3;
    }

    @Override
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @Override
    public Context getApplicationContext() {
        return BaseApplication.getAppContext();
    }

    @Override
    public int getRequestTimeOut() {
        return 20;
    }

    @Override
    public Bitmap.CompressFormat getUploadImageCompressFormat() {
        return Bitmap.CompressFormat.JPEG;
    }

    @Override
    public int getUploadImageCompressQuality() {
        return 90;
    }

    @Override
    public String getAppVersion() {
        Context context = getApplicationContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 2 stands for Android (1 is iPhone), as in BasicRequestBean's device_type.
     */
    @Override
    public String getDeviceType() {
        return "2";
    }

    @Override
    public String getDeviceUUID() {
        return DeviceUtil.getDeviceId(getApplicationContext());
    }

    @Override
    public String getAppID() {
        return getApplicationContext().getPackageName();
    }
}
