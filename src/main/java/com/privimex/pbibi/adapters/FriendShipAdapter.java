/*
 * Fills each row of a friend list from mDataList with a user's avatar, nickname and a
 * private-message button. The button is hidden on the row whose user id matches
 * Constants.getUserId. Tapping the button opens a private RongIM conversation with that row's user
 * and registers a user info provider so the chat can show that user's name and avatar.
 */
package com.privimex.pbibi.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beans.UserInfoBean;
import com.utils.Constants;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

public class FriendShipAdapter extends MyBaseAdapter<UserInfoBean> {

    public FriendShipAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is. Every view below is set again on each bind, so nothing
        // from the row's earlier user stays visible.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.friend_ship_item, null);
        }

        UserInfoBean userInfo = mDataList.get(position);
        ImageView ivAvater = ViewHolder.getViewById(convertView, R.id.ivAvater);
        Utils.loadImage(BaseApplication.getAppContext(), R.drawable.user_photo, userInfo.getProfile().getAvatar(), ivAvater);

        TextView tvNickName = ViewHolder.getViewById(convertView, R.id.tvNickName);
        tvNickName.setText(userInfo.getProfile().getNickname());

        TextView tvPrivateMsg = ViewHolder.getViewById(convertView, R.id.tvPrivateMsg);
        // Compares the ids as numbers, so the signed-in user's own row gets no message button.
        if (Constants.getUserId(mContext) == userInfo.getUser_id()) {
            tvPrivateMsg.setVisibility(View.GONE);
        } else {
            tvPrivateMsg.setVisibility(View.VISIBLE);
        }
        // The listener reads the user from the tag at tap time, so it targets the user this row
        // was last bound to rather than an earlier one.
        tvPrivateMsg.setTag(userInfo);
        tvPrivateMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final UserInfoBean userInfo = (UserInfoBean) v.getTag();
                RongIM.getInstance().startConversation(mContext, Conversation.ConversationType.PRIVATE, String.valueOf(userInfo.getUser_id()), userInfo.getProfile().getNickname());
                // This is registered after the conversation starts. The provider returns this
                // user's id, nickname and avatar for this user's id s, and null (unknown) for any
                // other id; the current user's own info is set on RongIM at login.
                RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
                    @Override
                    public UserInfo getUserInfo(String s) {
                        return String.valueOf(userInfo.getUser_id()).equals(s) ? new UserInfo(String.valueOf(userInfo.getUser_id()), userInfo.getProfile().getNickname(), Uri.parse(userInfo.getProfile().getAvatar())) : null;
                    }
                }, true);
            }
        });

        return convertView;
    }

}
