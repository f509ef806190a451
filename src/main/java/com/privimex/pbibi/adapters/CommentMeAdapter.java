/*
 * Fills a row that pairs a comment with its sender and the commented post: avatar, nickname,
 * comment text, creation date and the post's first image. Each image and the nickname are
 * rewritten even when their data is missing, because convertView rows are reused and would
 * otherwise keep another comment's content.
 */
package com.privimex.pbibi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beans.CommentInfoBean;
import com.beans.PostFileBean;
import com.beans.UserInfoBean;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;

import java.util.ArrayList;

public class CommentMeAdapter extends MyBaseAdapter<CommentInfoBean> {

	public CommentMeAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.comment_like_item, null);
		}
		CommentInfoBean commentInfoBean = mDataList.get(position);
		UserInfoBean user_info = commentInfoBean.getFrom_user_info();
		// With no sender, the avatar placeholder and an empty nickname replace what a recycled row
		// showed.
		if(user_info != null){
			// 头像
			ImageView ivAvater = ViewHolder.getViewById(convertView, R.id.ivAvater);
			 // When a sender exists, its profile is dereferenced without a check, so it must be
			 // present.
			 Utils.loadImage(BaseApplication.getAppContext(), R.drawable.user_photo, user_info.getProfile().getAvatar(), ivAvater);
			 //昵称
			 TextView tvNickName = ViewHolder.getViewById(convertView, R.id.tvNickName);
			 tvNickName.setText(user_info.getProfile().getNickname());
		}else{
			Utils.loadImage(BaseApplication.getAppContext(), R.drawable.user_photo, "", ViewHolder.getViewById(convertView, R.id.ivAvater));
			((TextView) ViewHolder.getViewById(convertView, R.id.tvNickName)).setText("");
		}
		 //评论
		 TextView tvComment = ViewHolder.getViewById(convertView, R.id.tvComment);
		 // The comment text is set unconditionally, so it always replaces the recycled row's text.
		 tvComment.setText(commentInfoBean.getContent());
		 //评论时间
		 TextView tvCommentTime = ViewHolder.getViewById(convertView, R.id.tvTime);
		 // created holds seconds and is scaled to milliseconds in long arithmetic before
		 // Utils.getYMD formats it as a date.
		 tvCommentTime.setText(Utils.getYMD((long)1000 * (long)commentInfoBean.getCreated()));
		 //图片
		  ArrayList<PostFileBean> postFileBeans = commentInfoBean.getPost_files();
		  // Only the first post file is shown. With none, the placeholder replaces what a recycled
		  // row showed.
		  if(!Utils.isListNullOrEmpty(postFileBeans)){
			  PostFileBean postFileBean = postFileBeans.get(0);
			  // 图标
				ImageView ivPhoto = ViewHolder.getViewById(convertView, R.id.ivPhoto);
				// default_bg_ratio_1 is passed as the image default for the post picture, in both
				// this branch and the empty one below.
				Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1, postFileBean.getFile_url(), ivPhoto);
		  }else{
				Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1, "", ViewHolder.getViewById(convertView, R.id.ivPhoto));
		  }
		 
		return convertView;
	}

}
