/*
 * Shows picked photos as image cells loaded from their local files and, only in post-selection
 * mode, a tick icon that reflects each image's selected flag.
 */
package com.privimex.pbibi.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.utils.Utils;
import com.privimex.pbibi.R;
import com.privimex.pbibi.fragments.SelectAlbumPhotoFragment;

/**
 * 用于显示选择的图片
 */
public class ShowImagesAdapter extends MyBaseAdapter<SelectAlbumPhotoFragment.ImageInfo> {
	/**
	 * Stays 0 until setSelectPhotoType is called; any value other than SELECT_PHOTO_FOR_POST hides
	 * the tick icon.
	 */
	private int mSelectPhotoType;

    public ShowImagesAdapter(Context context) {
        super(context);
    }

	public void setSelectPhotoType(int mSelectPhotoType) {
		this.mSelectPhotoType = mSelectPhotoType;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.select_image_item, null);
        }
        SelectAlbumPhotoFragment.ImageInfo item = mDataList.get(position);
        ImageView iv = ViewHolder.getViewById(convertView, R.id.ivImage);
        // The image comes from item.path, a local File, through a file Uri.
        Utils.loadImage(mContext, R.drawable.default_bg_ratio_1, Uri.fromFile(item.path), iv);
        ImageView ivSelect = ViewHolder.getViewById(convertView, R.id.ivSelect);
		if (mSelectPhotoType == SelectAlbumPhotoFragment.SELECT_PHOTO_FOR_POST){
			ivSelect.setVisibility(View.VISIBLE);
			ivSelect.setImageResource(item.isSelected ? R.drawable.choose : R.drawable.not_choose);
		}else {
			ivSelect.setVisibility(View.GONE);
		}
        // The row view carries its ImageInfo under select_image_info, so the item can be read back
        // from the view itself instead of through its position.
        convertView.setTag(R.id.select_image_info, item);
        return convertView;
    }

}
