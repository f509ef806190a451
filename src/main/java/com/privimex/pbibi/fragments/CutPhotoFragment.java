package com.privimex.pbibi.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.activitys.BaseActivity;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.CutPhotoView;

import java.io.File;

/**
 * 裁剪照片: crops the album photo that SelectAlbumPhotoFragment put in DataManger's second slot,
 * with CameraFragment's frame for the "cut_photo_type" argument. The result goes back as
 * CameraFragment's does: to the UploadCarPhotoInfo in the shared slot for type 1, otherwise as a
 * File in the shared slot.
 */
public class CutPhotoFragment extends BaseFragment {

    private int mCutPhotoType;

    private UploadCarPhotoFragment.UploadCarPhotoInfo mUploadCarPhotoInfo;

    private Bitmap mBitmap;

    /**
     * The single-select album page this one was opened from; it closes too once the crop is saved.
     */
    private BaseFragment mAlbumFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cut_photo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseFragment curFragment = BaseApplication.getCurFragment();
        if (curFragment instanceof SelectAlbumPhotoFragment) {
            mAlbumFragment = curFragment;
        }
    }

    @Override
    protected void initView(View rootView) {
        rootView.findViewById(R.id.tvCancel).setOnClickListener(this);
        rootView.findViewById(R.id.tvOk).setOnClickListener(this);
        mCutPhotoType = getArguments().getInt("cut_photo_type", 0);
        // The car slot is left in place until a crop is saved, so picking another photo after a
        // cancel still finds it.
        Object data = DataManger.getInstance().getData();
        if (mCutPhotoType == 1 && data instanceof UploadCarPhotoFragment.UploadCarPhotoInfo) {
            mUploadCarPhotoInfo = (UploadCarPhotoFragment.UploadCarPhotoInfo) data;
        }
        // The picked file is read once and the slot cleared.
        Object file = DataManger.getInstance().getData2();
        DataManger.getInstance().setData2(null);

        CutPhotoView cutPhotoView = (CutPhotoView) rootView.findViewById(R.id.cutPhotoView);
        cutPhotoView.setCutType(mCutPhotoType);
        if (file instanceof File) {
            mBitmap = decodeFile((File) file, ((BaseActivity) getActivity()).getDisplaymetrics().widthPixels);
            cutPhotoView.setImageBitmap(mBitmap);
        }
    }

    /**
     * Decodes the file scaled down by powers of two while it stays at least twice the given width,
     * so a large photo does not fill the memory.
     */
    private Bitmap decodeFile(File file, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sampleSize = 1;
        while (width > 0 && options.outWidth / (sampleSize * 2) >= width * 2) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvCancel:
                goBack();
                break;
            case R.id.tvOk:
                Bitmap cropBitmap = ((CutPhotoView) getView().findViewById(R.id.cutPhotoView)).getCropBitmap();
                String cropPath = cropBitmap == null ? null : Utils.saveJpeg(cropBitmap, getActivity());
                // Without a saved crop nothing goes back and only this page closes.
                if (cropPath != null) {
                    File cropFile = new File(cropPath);
                    if (mCutPhotoType == 1) {
                        if (mUploadCarPhotoInfo != null) {
                            mUploadCarPhotoInfo.file = cropFile;
                        }
                        DataManger.getInstance().setData(null);
                    } else {
                        DataManger.getInstance().setData(cropFile);
                    }
                    if (mAlbumFragment != null && mAlbumFragment.getActivity() != null) {
                        mAlbumFragment.goBack();
                    }
                }
                if (cropBitmap != null && cropBitmap != mBitmap) {
                    cropBitmap.recycle();
                }
                goBack();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
