/*
 * Lists users found by a search, with avatar, fan count, nickname and a follow toggle. A tap on
 * the toggle flips the user's is_friend state and icon at once, then sends the matching follow or
 * unfollow request on GBExecutionPool without reading its result.
 */
package com.privimex.pbibi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beans.FeedUserBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.manager.DataManger;

public class SearchUserAdapter extends MyBaseAdapter<FeedUserBean> {

    public SearchUserAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.search_user_item, null);
        }

        FeedUserBean userInfo = mDataList.get(position);

        ImageView ivAvater = ViewHolder.getViewById(convertView, R.id.ivAvater);
        Utils.loadImage(BaseApplication.getAppContext(), R.drawable.user_photo, userInfo.getAvatar(), ivAvater);

        TextView tvFans = ViewHolder.getViewById(convertView, R.id.tvFans);
        tvFans.setText(mContext.getString(R.string.fans_, String.valueOf(userInfo.getFans_num())));

        TextView tvName = ViewHolder.getViewById(convertView, R.id.tvName);
        tvName.setText(userInfo.getNickname());

        ImageView ivFollow = ViewHolder.getViewById(convertView, R.id.ivFollow);
        // The follow icon is hidden on the current user's own entry; otherwise is_friend 1 shows
        // the followed icon and any other value shows the follow icon.
        if (userInfo.getUser_id() == Constants.getUserId(mContext)) {
            ivFollow.setVisibility(View.GONE);
        } else {
            ivFollow.setVisibility(View.VISIBLE);
            ivFollow.setImageResource(userInfo.getIs_friend() == 1 ? R.drawable.yiguanzhu : R.drawable.guanzhu);
        }
        // The handler reads the user from this tag, so a recycled row toggles the user it
        // currently shows.
        ivFollow.setTag(R.id.tag, userInfo);
        ivFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedUserBean userInfo = (FeedUserBean) v.getTag(R.id.tag);
                int isFriend = userInfo.getIs_friend();

                // The same request data serves both directions: the target user id, the device
                // identifier and the session id.
                final String data = Constants.getDoFriendshipOperateData(String.valueOf(userInfo.getUser_id()),
                        Constants.getDeviceIdentifier(BaseApplication.getAppContext()), Constants.getSessionId(BaseApplication.getAppContext()));
                // A user with is_friend 1 becomes 2, gets the follow icon and triggers a
                // deleteFriendShip call; any other value becomes 1, gets the followed icon and
                // triggers a createFriendShip call. The local state is not changed back if the
                // request fails.
                if (isFriend == 1) {
                    userInfo.setIs_friend(2);
                    ((ImageView) v).setImageResource(R.drawable.guanzhu);
                    GBExecutionPool.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            DataManger.getInstance().deleteFriendShip(data);
                        }
                    });
                } else {
                    userInfo.setIs_friend(1);
                    ((ImageView) v).setImageResource(R.drawable.yiguanzhu);
                    GBExecutionPool.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            DataManger.getInstance().createFriendShip(data);
                        }
                    });
                }
            }
        });


        return convertView;
    }
}
