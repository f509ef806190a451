/*
 * Lists SelectAlbumPhotoFragment.ImageFileInfo entries, one row each, showing the entry's
 * imageLastFileName and how many items its imageInfoList holds.
 */
package com.privimex.pbibi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privimex.pbibi.R;
import com.privimex.pbibi.fragments.SelectAlbumPhotoFragment;

public class ImageFileAdapter extends MyBaseAdapter<SelectAlbumPhotoFragment.ImageFileInfo> {
    public ImageFileAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and both texts are overwritten on each bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.image_file_list_item, null);
        }
        SelectAlbumPhotoFragment.ImageFileInfo imageFileInfo = mDataList.get(position);

        TextView fileName = ViewHolder.getViewById(convertView,R.id.tvFileName);
        fileName.setText(imageFileInfo.imageLastFileName);

        TextView imageNum = ViewHolder.getViewById(convertView,R.id.tvImageNum);
        // The count is wrapped in parentheses, so an entry with 12 images shows "(12)".
        imageNum.setText("("+imageFileInfo.imageInfoList.size()+")");

        return convertView;
    }
}
