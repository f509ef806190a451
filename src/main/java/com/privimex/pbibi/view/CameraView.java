/*
 * Shows the camera preview on this surface using one shared camera object. When the surface is
 * created, the camera is opened and set up only if it is not yet initialised, and then its preview
 * is moved onto this surface. When the surface is destroyed, the preview stops and this view
 * unregisters from its holder.
 */
package com.privimex.pbibi.view;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.privimex.pbibi.hardwrare.CameraInstance;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
    private Context mContext;
    private SurfaceHolder mHolder;

    public CameraView(Context context) {
        super(context);
        mContext = context;
        mHolder = this.getHolder();
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            if (!CameraInstance.getInstance().isCameraInit()) {
                CameraInstance.getInstance().tryOpenCamera();
                CameraInstance.getInstance().initCamera(30, mContext);
            }
            // Any preview already running is stopped first, so the camera can be attached to this
            // holder before the preview starts again.
            CameraInstance.getInstance().stopPreview();
            CameraInstance.getInstance().getCamera().setPreviewDisplay(surfaceHolder);
            CameraInstance.getInstance().startPreview();
        } catch (Exception e) {
            CameraInstance.getInstance().stopCamera();
            Log.e("CameraView", "exception: " + e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        try {
            CameraInstance.getInstance().stopPreview();
            mHolder.removeCallback(this);
        } catch (RuntimeException e) {
        }
    }
}
