/*
 * Callback pair for camera results: file status, bitmap and path, or a bitmap to show.
 */
package com.privimex.pbibi.interfaces;

import android.graphics.Bitmap;

public interface OnCameraListener {

    void onAfterUseCamera(boolean fileExisted, Bitmap img, String path);

    void showPicture(Bitmap bitmap);
}
