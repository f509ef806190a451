/*
 * Backs a photo-picking grid of selected files that ends in an add tile until
 * EditPostFragment.MAX_SELECT_PHOTOS files are chosen. getCount and getView agree on that extra
 * slot: each position before it maps to mDataList, and the last one shows add_picture unless the
 * list is full. The close icon on a photo removes that file directly. swapData moves a photo for
 * drag reordering and keeps it off the add tile.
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
import com.privimex.pbibi.fragments.EditPostFragment;

import java.io.File;
import java.util.Collections;

public class DragPhotoAdapter extends MyBaseAdapter<File> {

	private OnDragClickListener mDragClickListener;

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

		}
	};

	/**
	 * Edit flag. setEdit notifies only on a real change, and removeData clears it when the list
	 * empties.
	 */
	private boolean isEdit = false;

	public DragPhotoAdapter(Context context) {
		super(context);
	}

	@Override
	public int getCount() {
		// Counts the photos plus the add tile, unless the list is full. For example, 3 files give
		// 4 cells, the maximum gives exactly the maximum, and a null list gives only the add tile.
		return mDataList == null ? 1 : (mDataList.size() == EditPostFragment.MAX_SELECT_PHOTOS ? EditPostFragment.MAX_SELECT_PHOTOS : (mDataList.size() + 1));
	}

	/**
	 * 显示数据是否已经是第9个，最后一个是否显示+图片
	 */
	public boolean isPhotoInLast() {
		return mDataList != null && mDataList.size() == EditPostFragment.MAX_SELECT_PHOTOS;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.select_image_item, null);
		}
		ImageView ivImage = ViewHolder.getViewById(convertView, R.id.ivImage);
		ImageView ivSelect = ViewHolder.getViewById(convertView, R.id.ivSelect);
		ivSelect.setImageResource(R.drawable.close);

		int size = mDataList == null ? 0 : mDataList.size();
		// With a full list every position is a photo and no add tile exists.
		if (size == EditPostFragment.MAX_SELECT_PHOTOS) {
			File file = mDataList.get(position);
			Utils.loadImage(mContext, R.drawable.default_bg_ratio_1, Uri.fromFile(file), ivImage);
			ivSelect.setVisibility(View.VISIBLE);
		} else {
			// The last cell is the add tile and has no close icon.
			if (position == getCount() - 1) {
				Utils.loadImage(mContext, R.drawable.add_picture, "", ivImage);
				ivSelect.setVisibility(View.GONE);
			} else {
				File file = mDataList.get(position);
				Utils.loadImage(mContext, R.drawable.default_bg_ratio_1, Uri.fromFile(file), ivImage);
				ivSelect.setVisibility(View.VISIBLE);
			}
		}
		// The position is stored on the tag so the click removes the index bound to this cell at
		// that moment.
		ivSelect.setTag(position);
		ivSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				// position is a primitive int, so remove(int) drops by index rather than searching
				// for an equal object.
				mDataList.remove(position);
				DragPhotoAdapter.this.notifyDataSetChanged();
			}
		});
		return convertView;
	}

	@Override
	public void removeData(int position) {
		mDataList.remove(position);
		if (mDataList.size() <= 0) {
			// Removing the last photo also leaves edit mode.
			setEdit(false);
		}
		this.notifyDataSetChanged();
	}

	public void setOnDragClickListener(OnDragClickListener l) {
		mDragClickListener = l;
	}

	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean edit) {
		if (isEdit != edit) {
			isEdit = edit;
			this.notifyDataSetChanged();
		}
	}

	public interface OnDragClickListener {
		public void onDelete(int position);

		public void onIcon(int position);
	}

	public void swapData(int from, int to) {
		// While the add tile is shown, a drop onto it is moved back to the last photo slot,
		// getCount() - 2.
		if (!isPhotoInLast() && to == getCount() - 1) {
			to = getCount() - 2;
		}
		// Adjacent swaps walk the moved file from from to to, then set places it there. For
		// example, moving index 0 to 2 in [a, b, c] yields [b, c, a]. When from equals to, nothing
		// moves.
		File temp = mDataList.get(from);
		if (from < to) {
			for (int i = from; i < to; i++) {
				Collections.swap(mDataList, i, i + 1);
			}
		} else {
			if (from > to) {
				for (int i = from; i > to; i--) {
					Collections.swap(mDataList, i, i - 1);
				}
			}
		}
		mDataList.set(to, temp);
		this.notifyDataSetChanged();
	}
}
