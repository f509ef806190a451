/*
 * Lists saved search keywords, each with a delete icon whose tap hands the keyword to an optional
 * OnDeleteKeyword callback and then redraws the list.
 */
package com.privimex.pbibi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privimex.pbibi.R;

public class SearchKeyWordAdapter extends MyBaseAdapter<String> {
    public interface OnDeleteKeyword {
        void onDelete(String keyword);
    }

    private OnDeleteKeyword mOnDeleteKeyword;

    public SearchKeyWordAdapter(Context context) {
        super(context);
    }

    public void setOnDeleteKeyword(OnDeleteKeyword onDeleteKeyword) {
        mOnDeleteKeyword = onDeleteKeyword;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.search_keyword_item, null);
        }

        final String keyword = mDataList.get(position);
        TextView tvKeyword = ViewHolder.getViewById(convertView, R.id.tvKeyword);
        // The keyword is shown with one leading space.
        tvKeyword.setText(" " + keyword);

        ImageView ivDelete = ViewHolder.getViewById(convertView, R.id.ivDelete);
        // The icon's tag holds the keyword bound now, so a recycled row deletes the keyword it
        // shows.
        ivDelete.setTag(keyword);
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnDeleteKeyword != null) {
                    mOnDeleteKeyword.onDelete((String) v.getTag());
                }
                // Removing the keyword is left to the callback; the adapter only redraws from its
                // own list afterwards, so the row disappears only if the callback removed the
                // keyword from that list.
                notifyDataSetChanged();
            }
        });

        return convertView;
    }
}
