/*
 * Runs a full-screen camera capture page that crops the taken photo into one of several frame
 * shapes and hands the saved JPEG back through DataManger or the incoming UploadCarPhotoInfo.
 * onResume and onPause both route into onHiddenChanged, so showing and hiding share one path.
 * Showing goes full screen, holds a screen-bright wake lock, selects the back camera and rebuilds
 * the preview inside recorder_surface_parent. Hiding removes the preview, releases the lock and
 * leaves full screen. Taps on the preview focus the camera and flash a short-lived focus ring; the
 * capture callback crops by mCutPhotoType and then calls goBack.
 */
package com.privimex.pbibi.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.utils.Utils;
import com.privimex.pbibi.R;
import com.privimex.pbibi.activitys.BaseActivity;
import com.privimex.pbibi.hardwrare.CameraInstance;
import com.privimex.pbibi.interfaces.OnCameraListener;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.CameraView;
import com.privimex.pbibi.view.CutPhotoView;

import java.io.File;

public class CameraFragment extends BaseFragment implements View.OnTouchListener {
    private static final String CLASS_LABEL = "CameraFragment";

    public static final String TAKE_PICTUIRE = "take_picture";

    /**
     * Read from the "cut_photo_type" argument with default 0; it picks both the CutPhotoView
     * overlay and the crop applied in onAfterUseCamera.
     */
    private int mCutPhotoType;

    /**
     * Non-null only while the page is shown, so the null checks keep the lock from being acquired
     * twice or released twice.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Filled only when DataManger held an object at initView; with cut type 1 the cropped file is
     * written into its file field rather than into DataManger.
     */
    private UploadCarPhotoFragment.UploadCarPhotoInfo mUploadCarPhotoInfo;
    protected int getLayoutId() {
        return R.layout.fragment_camera;
    }

    @Override
    protected void initView(View view) {
        view.findViewById(R.id.ivTakePhoto).setOnClickListener(this);
        // DataManger's data slot acts as a one-shot handoff: it is read, then cleared, so the same
        // object is not picked up again later.
        Object obj = DataManger.getInstance().getData();
        if (obj != null) {
            mUploadCarPhotoInfo = (UploadCarPhotoFragment.UploadCarPhotoInfo)obj;
        }
        DataManger.getInstance().setData(null);
        view.findViewById(R.id.ivBack).setOnClickListener(this);
        view.findViewById(R.id.ivFlashlight).setOnClickListener(this);
        view.findViewById(R.id.ivSwitchCamera).setOnClickListener(this);
        mCutPhotoType = getArguments().getInt("cut_photo_type", 0);
        CutPhotoView cutPhotoView = (CutPhotoView)getView().findViewById(R.id.cutPhotoView);
        cutPhotoView.setCutType(mCutPhotoType);
        cutPhotoView.setVisibility(View.VISIBLE);
    }

    /**
     * Both visibility changes and the onResume and onPause calls come through here, so resource
     * setup and teardown happen in one place.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            RelativeLayout rlParent = (RelativeLayout)getView().findViewById(R.id.recorder_surface_parent);
            if (rlParent.getChildCount() > 0) {
                rlParent.removeAllViews();
            }
            if (mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }
            ((BaseActivity) getActivity()).setScreenFull(false);

        } else {
            ((BaseActivity) getActivity()).setScreenFull(true);
            CameraInstance.getInstance().setScreenWH(((BaseActivity) getActivity()).getDisplaymetrics().widthPixels,
                    ((BaseActivity) getActivity()).getDisplaymetrics().heightPixels);
            if (mWakeLock == null) {
                PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, CLASS_LABEL);
                mWakeLock.acquire();
            }
            // Each time the page is shown, a front camera left selected from an earlier visit is
            // switched back to the rear one before the preview is built.
            if (!CameraInstance.getInstance().isBackCamera()) {
                CameraInstance.getInstance().switchCameraSelection();
            }
            initCameraLayout();
        }
    }

    @Override
    public void onResume() {
        // Reuses the "shown" branch of onHiddenChanged, so returning from the background acquires
        // the wake lock and rebuilds the preview.
        super.onResume();
        onHiddenChanged(false);
    }

    /**
     * Replaces any previous preview with a fresh CameraView, so switching cameras never stacks two
     * previews.
     */
    private void initCameraLayout() {
        View view = getView().findViewById(R.id.showPic);
        view.setVisibility(View.GONE);
        RelativeLayout rlParent = (RelativeLayout)getView().findViewById(R.id.recorder_surface_parent);
        if (rlParent != null) {
            if (rlParent.getChildCount() > 0) {
                rlParent.removeAllViews();
            }
        }
        rlParent.setOnTouchListener(this);
        CameraView cameraView = new CameraView(getActivity());
        RelativeLayout.LayoutParams layoutParam1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParam1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        rlParent.addView(cameraView, layoutParam1);

        // A front-facing camera gets no flash button; the rear camera shows it with the icon
        // matching the current flash mode.
        if (CameraInstance.getInstance().getCameraSelection() == CameraInfo.CAMERA_FACING_FRONT) {
            getView().findViewById(R.id.ivFlashlight).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.ivFlashlight).setVisibility(View.VISIBLE);
            showFlashIcon();
        }

        // The switch button is shown only when the device reports a front camera, and nothing here
        // hides it again.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            getView().findViewById(R.id.ivSwitchCamera).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tears down the preview and wake lock on every pause, not only when the fragment is
        // hidden.
        onHiddenChanged(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                goBack();
                break;
            case R.id.ivFlashlight:
                // Without a flash, taps on the flash button do nothing.
                if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    CameraInstance.getInstance().switchFlash();
                    showFlashIcon();
                }
                break;
            case R.id.ivSwitchCamera:
                // The new camera choice takes effect only once initCameraLayout builds a new
                // CameraView.
                CameraInstance.getInstance().switchCameraSelection();
                initCameraLayout();
                break;
            case R.id.ivTakePhoto:
                CameraInstance.getInstance().takePicture(new OnCameraListener() {
                    @Override
                    public void showPicture(Bitmap bitmap) {
                    }

                    @Override
                    public void onAfterUseCamera(boolean success, Bitmap bitmap, String path) {
                        // A failed capture leaves the page open with nothing saved.
                        if (success) {
                            // Type 0 takes a centred square of four fifths of the width: for
                            // 1000x1500, length 400 gives startX 100, startY 350 and an 800x800
                            // crop.
                            if (mCutPhotoType == 0) {
                                int length = bitmap.getWidth() * 2 / 5;
                                int startX = bitmap.getWidth() / 2 - length;
                                int startY = bitmap.getHeight()/2 - length;
                                Bitmap deatBMap = Bitmap.createBitmap(bitmap, startX, startY, length*2, length*2);
                                DataManger.getInstance().setData(new File(Utils.saveJpeg(deatBMap, getActivity())));
                                deatBMap.recycle();
                            } else if (mCutPhotoType == 2) {
                                int length = bitmap.getWidth();
                                int startX = (bitmap.getWidth() - length) / 2;
                                int startY = (bitmap.getHeight() - length) / 2;
                                Bitmap deatBMap = Bitmap.createBitmap(bitmap, startX, startY, length, length);
                                DataManger.getInstance().setData(new File(Utils.saveJpeg(deatBMap, getActivity())));
                                deatBMap.recycle();
                            } else if (mCutPhotoType == 1) {
                                if (mUploadCarPhotoInfo != null) {
                                    int width = bitmap.getWidth();
                                    int height = width * 7 / 20;
                                    int startX = (bitmap.getWidth() - width) / 2;
                                    int startY = (bitmap.getHeight() - height) / 2;
                                    Bitmap deatBMap = Bitmap.createBitmap(bitmap, startX, startY, width, height);
                                    mUploadCarPhotoInfo.file = new File(Utils.saveJpeg(deatBMap, getActivity()));
                                    deatBMap.recycle();
                                }
                            } else {
                                int width = bitmap.getWidth();
                                int height = width/5;
                                int startX = (bitmap.getWidth() - width) / 2;
                                int startY = (bitmap.getHeight() - height) / 2;
                                Bitmap deatBMap = Bitmap.createBitmap(bitmap, startX, startY, width, height);
                                DataManger.getInstance().setData(new File(Utils.saveJpeg(deatBMap, getActivity())));
                                deatBMap.recycle();
                            }
                            // The crop has already been saved and recycled; the full-size bitmap
                            // is recycled last because every crop branch reads from it.
                            goBack();
                            bitmap.recycle();
                        }
                    }
                }, getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * Only FLASH_MODE_ON shows the "on" icon; every other mode shows "off".
     */
    private void showFlashIcon() {
        if (CameraInstance.getInstance().getFlashType().equals(Parameters.FLASH_MODE_ON)) {
            ((ImageView)getView().findViewById(R.id.ivFlashlight)).setImageResource(R.drawable.camera_flashlight_on);
        } else {
            ((ImageView)getView().findViewById(R.id.ivFlashlight)).setImageResource(R.drawable.camera_flashlight_off);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts only on ACTION_UP over the preview parent, so focusing happens once per tap at the
        // lift position.
        if (v.getId() == R.id.recorder_surface_parent && event.getAction() == MotionEvent.ACTION_UP) {
            CameraInstance.getInstance().foucusCamera(event);
            CameraInstance.getInstance().foucusCamera(event);
            final View view = new View(getActivity());
            int length = Utils.dip2px(getContext(), 60);
            final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(length, length);
            RelativeLayout parent = (RelativeLayout)v;
            // The margins are set on the same params object after addView and take effect at the
            // next layout pass, centring the 60dp ring on the tap.
            parent.addView(view, lp);
            lp.leftMargin = (int)event.getX() - length/2;
            lp.topMargin = (int)event.getY() - length/2;
            view.setBackgroundResource(R.drawable.circle_camera_foucus_view);
            // Removes the ring after 500 ms by finding the parent again, and skips removal if the
            // fragment no longer has a view.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        RelativeLayout parent = (RelativeLayout)getView().findViewById(R.id.recorder_surface_parent);
                        parent.removeView(view);
                    }
                }
            }, 500);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.camera_focus_view_animation);
            view.setAnimation(anim);
        }
        // Consuming every event, including ACTION_DOWN, is what lets Android deliver the later
        // ACTION_UP to this listener.
        return true;
    }
}
