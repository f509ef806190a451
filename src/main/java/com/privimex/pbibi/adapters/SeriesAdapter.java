/*
 * Shows car series names, one TextView per row, taken from the base adapter's data list, with a
 * grey background for a leading "#" row.
 */
package com.privimex.pbibi.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beans.SeriesInfoBean;
import com.privimex.pbibi.R;

/**
 * 选择车系界面的Adapter
 */
public class SeriesAdapter extends MyBaseAdapter<SeriesInfoBean> {

    public SeriesAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.car_series_item, null);
        }
        TextView tvSeriesName = ViewHolder.getViewById(convertView, R.id.tvSeriesName);
        // Only a first row whose name is exactly "#" gets the grey background; every other row is
        // set back to white, which also clears the grey from a recycled view that showed that row
        // before.
        if (position == 0 && "#".equals(mDataList.get(position).getSeries_name())) {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.color_239_239_239));
        } else {
            convertView.setBackgroundColor(Color.WHITE);
        }
        SeriesInfoBean item = mDataList.get(position);
        tvSeriesName.setText(item.getSeries_name());
        return convertView;
    }
}
