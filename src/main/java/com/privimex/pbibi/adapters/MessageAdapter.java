/*
 * Builds the message list from three fixed entry rows, labelled with the system_message, comment
 * and like_me strings, followed by one row per RongIM Conversation in mDataList. Positions 0–2 are
 * the fixed rows, and position p from 3 on maps to mDataList index p − 3.
 */
package com.privimex.pbibi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privimex.pbibi.R;

import io.rong.imlib.model.Conversation;

public class MessageAdapter extends MyBaseAdapter<Conversation> {

    public MessageAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        // A null list still yields the three fixed rows, and 4 conversations give a count of 7.
        return mDataList == null ? 3 : (mDataList.size() + 3);
    }

    @Override
    public Conversation getItem(int position) {
        // Fixed rows have no conversation, so they return null. Position 5 returns
        // mDataList.get(2).
        return mDataList == null || position < 3 ? null : mDataList.get(position - 3);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.message_item, null);
        }

        ImageView ivIcon = ViewHolder.getViewById(convertView, R.id.icon);
        TextView tvName = ViewHolder.getViewById(convertView, R.id.tvName);
        TextView tvContent = ViewHolder.getViewById(convertView, R.id.tvContent);
        TextView tvTime = ViewHolder.getViewById(convertView, R.id.tvTime);
        // Time and content are hidden on every bind, so a recycled conversation row reused for a
        // fixed row does not keep them. Only conversation rows show the content view again.
        tvTime.setVisibility(View.GONE);
        tvContent.setVisibility(View.GONE);
        if (position == 0) {
            ivIcon.setImageResource(R.drawable.xitong);
            tvName.setText(mContext.getString(R.string.system_message));
        } else if (position == 1) {
            ivIcon.setImageResource(R.drawable.pinglun_wo);
            tvName.setText(mContext.getString(R.string.comment));
        } else if (position == 2) {
            ivIcon.setImageResource(R.drawable.zan_wo);
            tvName.setText(mContext.getString(R.string.like_me));
        } else {
            Conversation conversation = mDataList.get(position - 3);
            ivIcon.setImageResource(R.drawable.user_photo);
            // The conversation's target id is shown as the name, and the content text is blanked.
            tvName.setText(conversation.getTargetId());

            tvContent.setText("");
            tvContent.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

}
