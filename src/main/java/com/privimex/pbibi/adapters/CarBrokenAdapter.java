/*
 * Fills one row per record with its act, date, area, fen, money and handled status, reusing a
 * recycled row view when the list offers one.
 */
package com.privimex.pbibi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beans.BrokenResultDetailBean;
import com.privimex.pbibi.R;

public class CarBrokenAdapter extends MyBaseAdapter<BrokenResultDetailBean>  {
    public CarBrokenAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.car_broken_item,null);
        }
        BrokenResultDetailBean result = mDataList.get(position);

        // Each bean field is copied as text into its own TextView, which overwrites what a
        // recycled row last showed.
        TextView tvBehavior = ViewHolder.getViewById(convertView,R.id.tvBehavior);
        TextView tvTime = ViewHolder.getViewById(convertView,R.id.tvTime);
        TextView tvPlace = ViewHolder.getViewById(convertView,R.id.tvPlace);
        TextView tvFen = ViewHolder.getViewById(convertView,R.id.tvFen);
        TextView tvMoney = ViewHolder.getViewById(convertView,R.id.tvMoney);
        TextView tvHandle = ViewHolder.getViewById(convertView,R.id.tvHandle);

        tvBehavior.setText(result.getAct());
        tvTime.setText(result.getDate());
        tvPlace.setText(result.getArea());
        tvFen.setText(result.getFen());
        tvMoney.setText(result.getMoney());
        // Only a handled value exactly equal to "1" picks the handled label; any other string,
        // such as "0" or "2", shows the not-handled label.
        tvHandle.setText(mContext.getString(result.getHandled().equals("1")?R.string.handled:R.string.not_handled));
        return convertView;
    }
}
