/*
 * Fills a comment row with the sender's avatar, a name line, the comment text and a time string
 * built from the creation timestamp.
 */
package com.privimex.pbibi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beans.CommentInfoBean;
import com.beans.UserInfoBean;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;

public class CommentAdapter extends MyBaseAdapter<CommentInfoBean> {

	public CommentAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.comment_item, null);
		}
		CommentInfoBean commentInfo = mDataList.get(position);
		// 头像
		ImageView ivAvater = ViewHolder.getViewById(convertView, R.id.ivUserAvater);
		UserInfoBean from_user_info = commentInfo.getFrom_user_info();
		// The user_photo drawable is passed as the image default. from_user_info and its profile
		// are dereferenced without checks, so each comment must carry them.
		Utils.loadImage(BaseApplication.getAppContext(), R.drawable.user_photo, from_user_info.getProfile().getAvatar(), ivAvater);
		// 名称
		TextView tvUseName = ViewHolder.getViewById(convertView, R.id.tvUserName);
		// A reply that has a target user is formatted through somebody_replay_somebody with both
		// nicknames. Otherwise only the sender's nickname is shown, and a colon is appended in
		// both cases.
		if(commentInfo.getReply_id() > 0 && commentInfo.getTo_user_info() != null){
			tvUseName.setText(mContext.getResources().getString(R.string.somebody_replay_somebody, from_user_info.getProfile().getNickname(), commentInfo.getTo_user_info().getProfile().getNickname()) + ":");
		}else{
			tvUseName.setText(from_user_info.getProfile().getNickname() + ":");
		}
		
		// 评论内容
		TextView tvText = ViewHolder.getViewById(convertView, R.id.tvContent);
		tvText.setText(commentInfo.getContent());
		//时间 
		TextView tvTime = ViewHolder.getViewById(convertView, R.id.tvTime);
		// created is in seconds. Both factors are long before multiplying, so a value such as
		// 1,500,000,000 times 1000 cannot overflow int.
		tvTime.setText(Utils.getTimeStr(mContext, (long)commentInfo.getCreated() * (long)1000));
		
		return convertView;
	}

}
