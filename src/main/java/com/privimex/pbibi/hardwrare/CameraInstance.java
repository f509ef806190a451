package com.privimex.pbibi.hardwrare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.privimex.pbibi.interfaces.OnCameraListener;

import java.util.Collections;
import java.util.List;

/**
 * The app's one camera. It keeps the selected facing and flash mode across open and close, so a
 * reopened camera comes back as it was chosen.
 */
public class CameraInstance {
    private static final String TAG = "CameraInstance";

    private static CameraInstance sInstance;

    private Camera mCamera;
    private boolean mIsCameraInit;
    // CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT
    private int mCameraSelection = CameraInfo.CAMERA_FACING_BACK;
    private String mFlashType = Parameters.FLASH_MODE_OFF;
    // Sensor orientation of the open camera, as CameraInfo reports it
    private int mCameraOrientation;
    private int mDisplayOrientation;
    private int mScreenWidth;
    private int mScreenHeight;

    private CameraInstance() {
    }

    public static synchronized CameraInstance getInstance() {
        if (sInstance == null) {
            sInstance = new CameraInstance();
        }
        return sInstance;
    }

    public Camera getCamera() {
        return mCamera;
    }

    /**
     * True once initCamera has set up the open camera, until stopCamera.
     */
    public boolean isCameraInit() {
        return mIsCameraInit;
    }

    /**
     * Size of the preview area in pixels; preview and picture sizes follow its shape.
     */
    public void setScreenWH(int width, int height) {
        mScreenWidth = width;
        mScreenHeight = height;
    }

    public int getCameraSelection() {
        return mCameraSelection;
    }

    public boolean isBackCamera() {
        return mCameraSelection == CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * Turns to the other facing. The open camera is closed, and the next preview opens the new one.
     */
    public void switchCameraSelection() {
        mCameraSelection = isBackCamera() ? CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK;
        stopCamera();
    }

    /**
     * Opens the first camera with the selected facing. When no camera reports that facing, the
     * default camera is opened (null where the device has none).
     */
    public void tryOpenCamera() {
        stopCamera();
        int cameraId = -1;
        CameraInfo info = new CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == mCameraSelection) {
                cameraId = i;
                mCameraOrientation = info.orientation;
                break;
            }
        }
        if (cameraId >= 0) {
            mCamera = Camera.open(cameraId);
        } else {
            // A back sensor is usually mounted at 90 degrees.
            mCameraOrientation = 90;
            mCamera = Camera.open();
        }
    }

    /**
     * Sets up the open camera: preview and picture sizes closest to the screen's shape, the frame
     * rate when supported, focus, the chosen flash mode, and the display orientation for context's
     * screen rotation.
     */
    public void initCamera(int fps, Context context) {
        Parameters params = mCamera.getParameters();
        Camera.Size previewSize = getBestSize(params.getSupportedPreviewSizes());
        if (previewSize != null) {
            params.setPreviewSize(previewSize.width, previewSize.height);
        }
        Camera.Size pictureSize = getBestSize(params.getSupportedPictureSizes());
        if (pictureSize != null) {
            params.setPictureSize(pictureSize.width, pictureSize.height);
        }
        params.setPictureFormat(ImageFormat.JPEG);
        List<Integer> frameRates = params.getSupportedPreviewFrameRates();
        if (frameRates != null && frameRates.contains(fps)) {
            params.setPreviewFrameRate(fps);
        }
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null) {
            if (focusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes.contains(Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
            }
        }
        setFlashMode(params);
        mCamera.setParameters(params);

        int degrees = getScreenRotationDegrees(context);
        if (isBackCamera()) {
            mDisplayOrientation = (mCameraOrientation - degrees + 360) % 360;
        } else {
            // The front preview is mirrored, so its rotation is turned the other way.
            mDisplayOrientation = (360 - (mCameraOrientation + degrees) % 360) % 360;
        }
        mCamera.setDisplayOrientation(mDisplayOrientation);
        mIsCameraInit = true;
    }

    public void startPreview() {
        if (mCamera != null) {
            mCamera.startPreview();
        }
    }

    public void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /**
     * Stops the preview and releases the camera.
     */
    public void stopCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mIsCameraInit = false;
    }

    /**
     * Parameters.FLASH_MODE_ON or FLASH_MODE_OFF.
     */
    public String getFlashType() {
        return mFlashType;
    }

    /**
     * Toggles the flash between on and off, and applies it to the open camera.
     */
    public void switchFlash() {
        mFlashType = Parameters.FLASH_MODE_ON.equals(mFlashType) ? Parameters.FLASH_MODE_OFF : Parameters.FLASH_MODE_ON;
        if (mCamera != null) {
            Parameters params = mCamera.getParameters();
            setFlashMode(params);
            mCamera.setParameters(params);
        }
    }

    private void setFlashMode(Parameters params) {
        List<String> flashModes = params.getSupportedFlashModes();
        if (isBackCamera() && flashModes != null && flashModes.contains(mFlashType)) {
            params.setFlashMode(mFlashType);
        }
    }

    /**
     * Focuses on the touched point of the preview, which fills the screen size given to
     * setScreenWH.
     */
    public void foucusCamera(MotionEvent event) {
        if (mCamera == null) {
            return;
        }
        try {
            Parameters params = mCamera.getParameters();
            if (params.getMaxNumFocusAreas() > 0 && mScreenWidth > 0 && mScreenHeight > 0) {
                params.setFocusAreas(Collections.singletonList(new Camera.Area(getFocusArea(event.getX(), event.getY()), 1000)));
            }
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
            }
            mCamera.cancelAutoFocus();
            mCamera.setParameters(params);
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                }
            });
        } catch (RuntimeException e) {
            // autoFocus throws while no preview runs.
            Log.e(TAG, "focus failed: " + e);
        }
    }

    /**
     * Takes a picture. The listener gets the upright photo through showPicture and then
     * onAfterUseCamera (false with a null bitmap when none could be read). The preview restarts
     * afterwards.
     */
    public void takePicture(final OnCameraListener listener, final Context context) {
        if (mCamera == null) {
            listener.onAfterUseCamera(false, null, null);
            return;
        }
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Bitmap bitmap = data == null || data.length == 0 ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    int degrees = getScreenRotationDegrees(context);
                    int rotation = isBackCamera() ? (mCameraOrientation + degrees) % 360
                            : (mCameraOrientation - degrees + 360) % 360;
                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        if (rotated != bitmap) {
                            bitmap.recycle();
                        }
                        bitmap = rotated;
                    }
                    listener.showPicture(bitmap);
                }
                startPreview();
                listener.onAfterUseCamera(bitmap != null, bitmap, null);
            }
        });
    }

    private int getScreenRotationDegrees(Context context) {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The size whose shape is closest to the screen's (camera sizes are landscape, so the screen's
     * long side is compared with their width); among equal shapes the largest. Without a screen
     * size the largest size.
     */
    private Camera.Size getBestSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        float screenRatio = mScreenWidth > 0 && mScreenHeight > 0
                ? (float) Math.max(mScreenWidth, mScreenHeight) / Math.min(mScreenWidth, mScreenHeight) : 0;
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float diff = screenRatio == 0 ? 0 : Math.abs((float) size.width / size.height - screenRatio);
            if (best == null || diff < bestDiff - 0.01f
                    || (Math.abs(diff - bestDiff) <= 0.01f && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * Maps a 100px square around the touch point to the camera's -1000..1000 focus coordinates,
     * undoing the display rotation (and the front camera's mirroring).
     */
    private Rect getFocusArea(float x, float y) {
        Matrix matrix = new Matrix();
        matrix.setScale(isBackCamera() ? 1 : -1, 1);
        matrix.postRotate(mDisplayOrientation);
        matrix.postScale(mScreenWidth / 2000f, mScreenHeight / 2000f);
        matrix.postTranslate(mScreenWidth / 2f, mScreenHeight / 2f);
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        RectF rectF = new RectF(x - 50, y - 50, x + 50, y + 50);
        inverse.mapRect(rectF);
        return new Rect(clamp(Math.round(rectF.left)), clamp(Math.round(rectF.top)),
                clamp(Math.round(rectF.right)), clamp(Math.round(rectF.bottom)));
    }

    private int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }
}
