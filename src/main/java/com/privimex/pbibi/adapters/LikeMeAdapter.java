/*
 * Binds FeedUserBean rows into the comment_like_item layout, which is also used for comment rows.
 * Each row shows the user's avatar and nickname, a date from getCreated and the feed's file image,
 * and the layout's comment text is hidden. Every branch sets each view it touches, so a recycled
 * row never keeps the previous entry's avatar, name or photo.
 */
package com.privimex.pbibi.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beans.FeedUserBean;
import com.beans.UserInfoBean;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;

public class LikeMeAdapter extends MyBaseAdapter<FeedUserBean> {

    public LikeMeAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.comment_like_item, null);
        }

        FeedUserBean feedUserBean = mDataList.get(position);
        UserInfoBean from_user_info = feedUserBean.getUser_info();
        // Avatar and nickname come from the feed's user info. Without it, the avatar placeholder
        // and an empty nickname replace what a recycled row showed.
        if (from_user_info != null) {
            ImageView ivAvater = ViewHolder.getViewById(convertView, R.id.ivAvater);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.user_photo, from_user_info.getProfile().getAvatar(), ivAvater);

            TextView tvNickName = ViewHolder.getViewById(convertView, R.id.tvNickName);
            tvNickName.setText(from_user_info.getProfile().getNickname());
        } else {
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.user_photo, "", ViewHolder.getViewById(convertView, R.id.ivAvater));
            ((TextView) ViewHolder.getViewById(convertView, R.id.tvNickName)).setText("");
        }
        TextView tvComment = ViewHolder.getViewById(convertView, R.id.tvComment);
        // This adapter has no comment text to show, so the layout's comment view is hidden on
        // every bind.
        tvComment.setVisibility(View.GONE);

        TextView tvCommentTime = ViewHolder.getViewById(convertView, R.id.tvTime);
        // getCreated is treated as seconds and scaled to milliseconds. Multiplying by 1000L keeps
        // the product in long arithmetic, so a seconds value such as 1,700,000,000 does not
        // overflow on the way to getYMD.
        tvCommentTime.setText(Utils.getYMD(feedUserBean.getCreated() * 1000L));

        // The photo is loaded only when the feed has a non-empty file URL. Otherwise the
        // placeholder replaces what a recycled row showed.
        if (!TextUtils.isEmpty(feedUserBean.getFile_url())) {
            ImageView ivPhoto = ViewHolder.getViewById(convertView, R.id.ivPhoto);
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1, feedUserBean.getFile_url(), ivPhoto);
        } else {
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1, "", ViewHolder.getViewById(convertView, R.id.ivPhoto));
        }

        return convertView;
    }

}
