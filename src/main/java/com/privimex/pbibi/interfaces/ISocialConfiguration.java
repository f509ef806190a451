/*
 * Supplies configuration through getters: API version, language, application context, request
 * timeout, upload image compression format and quality, app version, device type and UUID, and app
 * id.
 */
package com.privimex.pbibi.interfaces;

import android.content.Context;
import android.graphics.Bitmap;

public interface ISocialConfiguration {

    int getApiVer();

    String getLanguage();

    Context getApplicationContext();

    int getRequestTimeOut();

    Bitmap.CompressFormat getUploadImageCompressFormat();

    int getUploadImageCompressQuality();

    String getAppVersion();

    String getDeviceType();

    String getDeviceUUID();

    String getAppID();
}
