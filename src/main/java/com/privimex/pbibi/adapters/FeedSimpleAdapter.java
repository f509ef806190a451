/*
 * Lays FeedInfoBean items out three to a row. getCount rounds size/3 up, and getView reads the
 * items at position*3 through position*3+2. The second and third cells are made INVISIBLE when the
 * list runs out. fillView puts a feed's first post image and its file count into one cell. It also
 * stores the feed on the image so a tap hands it to OnItemClickListener.
 */
package com.privimex.pbibi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beans.FeedInfoBean;
import com.beans.PostFileBean;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;

public class FeedSimpleAdapter extends MyBaseAdapter<FeedInfoBean> {

	private OnItemClickListener mOnItemClickListener;

	public FeedSimpleAdapter(Context context) {
		super(context);
	}
	
	/**
	 * item点击事件
	 * @param onItemClickListener
	 */
	public void setOnItemClickListener(OnItemClickListener onItemClickListener){
		this.mOnItemClickListener = onItemClickListener;
	}
	
	@Override
	public int getCount() {
		if(mDataList == null){
			return 0;
		}
		int size = mDataList.size();
		// Ceiling of size/3. For example, 7 items give 7/3 = 2 with a remainder, so 3 rows, and
		// the last row holds only item 6.
		return size % 3 == 0 ? (size/3) : (size/3 + 1);
	}

	@Override
	public FeedInfoBean getItem(int position) {
		return null;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.feed_simple_item_view, null);
		}
		//数据
		int size = mDataList.size();
		// The first cell is always filled, because getCount only creates a row when at least one
		// item remains for it.
		FeedInfoBean feedInfo = mDataList.get(position * 3);
		ImageView iv = ViewHolder.getViewById(convertView, R.id.iv1);
		TextView tv = ViewHolder.getViewById(convertView, R.id.tv1);
	    fillView(feedInfo, iv, tv);
		//第二个
		View rl2 = ViewHolder.getViewById(convertView, R.id.rl2);
		// With 7 items, row 2 checks 7 > 7, which is false, so its second and third cells are
		// hidden.
		if(size > (position * 3 + 1)){
			rl2.setVisibility(View.VISIBLE);
			FeedInfoBean feedInfo2 = mDataList.get(position * 3 + 1);
			fillView(feedInfo2, ViewHolder.getViewById(convertView, R.id.iv2), ViewHolder.getViewById(convertView, R.id.tv2));
		}else{
			// INVISIBLE, unlike GONE, keeps the cell's space in the layout.
			rl2.setVisibility(View.INVISIBLE);
		}
		//第三个
		View rl3 = ViewHolder.getViewById(convertView, R.id.rl3);
		if(size > (position * 3 + 2)){
			rl3.setVisibility(View.VISIBLE);
			FeedInfoBean feedInfo3 = mDataList.get(position * 3 + 2);
			fillView(feedInfo3, ViewHolder.getViewById(convertView, R.id.iv3), ViewHolder.getViewById(convertView, R.id.tv3));
		}else{
			rl3.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
	
    private void fillView(FeedInfoBean feedInfo, final ImageView iv, final TextView tv){
    	// Each feed must have at least one post file, since get(0) is called on the list
    	// unchecked.
    	PostFileBean postFileBean = feedInfo.getPost_files().get(0);
		Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1, postFileBean.getFile_url(), iv);
		// The label is the number of post files in the feed, not a position.
		tv.setText(String.valueOf(feedInfo.getPost_files().size()));
		// The feed is stored under R.id.tag so the click reads the feed bound to this cell at that
		// moment.
		iv.setTag(R.id.tag, feedInfo);
		iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FeedInfoBean feedInfo = (FeedInfoBean) v.getTag(R.id.tag);
				// A tap with no stored feed or no listener does nothing.
				if(feedInfo != null && mOnItemClickListener != null){
					mOnItemClickListener.onItemClick(feedInfo);
				}
			}
		});
    }
	
	/**
	 * item点击事件
	 *
	 */
	public static interface OnItemClickListener{
		/**
		 * item点击事件
		 * @param feedInfo item对应的数据
		 */
		public void onItemClick(FeedInfoBean feedInfo);
	}

}
