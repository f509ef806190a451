/*
 * Lists dream cars as rows showing the brand image and a brand-plus-series name. Each row offers
 * three tap targets: the row body (swipeLayout), same-style cars and same-style users. Each target
 * keeps the row position on its tag. On click it reports the matching MyDreamCarFragment type
 * constant with that position to the single OnItemClickListener, and does nothing if none is set.
 */
package com.privimex.pbibi.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beans.DreamCarInfoBean;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.fragments.MyDreamCarFragment;

public class DreamCarAdapter extends MyBaseAdapter<DreamCarInfoBean> {

	private OnItemClickListener mOnItemClickListener;
	public DreamCarAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.dream_car_item, null);
		}
		DreamCarInfoBean info = mDataList.get(position);
		// 图片
		ImageView ivCarIcon = ViewHolder.getViewById(convertView, R.id.ivCarIcon);
		// 名字
		TextView tvName = ViewHolder.getViewById(convertView, R.id.tvName);
		// brand_info and series_info are dereferenced without checks, so every entry must carry
		// both.
		Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1, info.getBrand_info().getBrand_url(), ivCarIcon);
		// The series name is appended with no separator, and an empty or missing series adds
		// nothing. A brand "A" with series "B" shows "AB".
		tvName.setText(info.getBrand_info().getBrand_name() + (TextUtils.isEmpty(info.getSeries_info().getSeries_name()) ? "" : info.getSeries_info().getSeries_name()));
		
		View swipeLayout = convertView.findViewById(R.id.swipeLayout);
		// Each listener reads the position from its tag at click time, so it reports the index
		// bound by the latest getView.
		swipeLayout.setTag(position);
		swipeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				// Clicks are ignored while no listener is set. The same holds for the two handlers
				// below.
				if(mOnItemClickListener != null){
					mOnItemClickListener.onItemClick(MyDreamCarFragment.TYPE_TO_SELECT_DREAM_CAR, position);
				}
				
			}
		});
		// Same-style-car tap reports TYPE_TO_SAME_CAR_STYLE.
		View tvSameStyleCar = convertView.findViewById(R.id.tvSameStyleCar);
		tvSameStyleCar.setTag(position);
		tvSameStyleCar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				if(mOnItemClickListener != null){
					mOnItemClickListener.onItemClick(MyDreamCarFragment.TYPE_TO_SAME_CAR_STYLE, position);
				}
				
			}
		});
		// Same-style-user tap reports TYPE_TO_SAME_STYLE_USER.
		View tvSameStyleUser = convertView.findViewById(R.id.tvSameStyleUser);
		tvSameStyleUser.setTag(position);
		tvSameStyleUser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				if(mOnItemClickListener != null){
					mOnItemClickListener.onItemClick(MyDreamCarFragment.TYPE_TO_SAME_STYLE_USER, position);
				}
			}
		});
		return convertView;
	}
	
	public static interface OnItemClickListener{
		/**
		 * 
		 * @param type 取值为0，1，2  0:点击了当前item  1:点击了同款车  2:点击了同款用户
		 * @param position  商品的位置
		 */
		public void onItemClick(int type, int position);
	}
	
	public void setOnItemClickListener(OnItemClickListener onItemClickListener){
		this.mOnItemClickListener = onItemClickListener;
	}

}
