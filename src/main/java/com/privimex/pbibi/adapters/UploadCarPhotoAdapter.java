/*
 * Lays out car photo slots two per row, each slot showing its photo and a label. getCount halves
 * the data list, getView fills the left and right cells through fillView, and fillView tags both
 * image views with their slot and wires taps to open the album picker or the camera. The chosen
 * slot is handed to the next screen through DataManger's shared data slot, set just before
 * navigating.
 */
package com.privimex.pbibi.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.utils.Utils;
import com.privimex.pbibi.R;
import com.privimex.pbibi.activitys.BaseActivity;
import com.privimex.pbibi.fragments.CameraFragment;
import com.privimex.pbibi.fragments.SelectAlbumPhotoFragment;
import com.privimex.pbibi.fragments.UploadCarPhotoFragment;
import com.privimex.pbibi.manager.DataManger;

/**
 * 上传车辆照片的 Adapter
 */
public class UploadCarPhotoAdapter extends MyBaseAdapter<UploadCarPhotoFragment.UploadCarPhotoInfo> {

    public UploadCarPhotoAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        int count = 0;
        if (mDataList == null) {
            count = 0;
        } else {
            int dataCount = mDataList.size();
            // Rows are the ceiling of size/2: 6 items give 3 rows, 5 items give 5/2 + 1 = 3 rows,
            // and an empty or null list gives 0.
            count = (dataCount % 2 == 0 ? (dataCount / 2) : (dataCount / 2 + 1));
        }
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.upload_car_photo_item, null);
        }
        ImageView iv1 = ViewHolder.getViewById(convertView, R.id.iv1);
        ImageView ivTakePhoto1 = ViewHolder.getViewById(convertView, R.id.ivTakePhoto1);
        TextView tv1 = ViewHolder.getViewById(convertView, R.id.tvName1);
        ImageView iv2 = ViewHolder.getViewById(convertView, R.id.iv2);
        ImageView ivTakePhoto2 = ViewHolder.getViewById(convertView, R.id.ivTakePhoto2);
        TextView tv2 = ViewHolder.getViewById(convertView, R.id.tvName2);
        // Row n shows items 2n and 2n+1. For example, row 1 shows items 2 and 3. The last row of
        // an odd-sized list leaves its second cell empty.
        fillView(mDataList.get(position * 2), iv1, tv1, ivTakePhoto1);
        ((View) tv2.getParent()).setVisibility(position * 2 + 1 < mDataList.size() ? View.VISIBLE : View.INVISIBLE);
        // The second cell is filled only when its index exists; the hidden cell is INVISIBLE
        // rather than GONE, so it still takes up its space in the row.
        if (position * 2 + 1 < mDataList.size()) {
            fillView(mDataList.get(position * 2 + 1), iv2, tv2, ivTakePhoto2);
        }
        return convertView;
    }

    private void fillView(final UploadCarPhotoFragment.UploadCarPhotoInfo item, ImageView iv, TextView tv, ImageView ivTakePhoto) {
        // Source order: a local file wins over a URL, and the slot's drawableId is shown when
        // neither is set; drawableId is passed to both loads as well.
        if (item.file != null) {
            Utils.loadImage(mContext, item.drawableId, Uri.fromFile(item.file), iv);
        } else if (!TextUtils.isEmpty(item.url)) {
            Utils.loadImage(mContext, item.drawableId, item.url, iv);
        } else {
            iv.setImageResource(item.drawableId);
        }
        tv.setText(mContext.getString(item.strId));
        // Both views are tagged with the slot, and each listener reads the slot back from the
        // tapped view's tag rather than from the captured item.
        iv.setTag(R.id.tag, item);
        ivTakePhoto.setTag(R.id.tag, item);
        iv.setOnClickListener(new View.OnClickListener() {// 选择图片
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("select_photo_type", SelectAlbumPhotoFragment.SELECT_PHOTO_FOR_CAR);
                // The slot is stored in the shared data slot before navigating; mContext must be a
                // BaseActivity, or the cast throws ClassCastException.
                DataManger.getInstance().setData(v.getTag(R.id.tag));
                ((BaseActivity) mContext).gotoPager(SelectAlbumPhotoFragment.class, bundle);
            }
        });
        ivTakePhoto.setOnClickListener(new View.OnClickListener() {// 拍照
            @Override
            public void onClick(View v) {
                DataManger.getInstance().setData(v.getTag(R.id.tag));
                Bundle bundle = new Bundle();
                bundle.putInt("cut_photo_type", 1);
                ((BaseActivity) mContext).gotoPager(CameraFragment.class, bundle);
            }
        });
    }
}
