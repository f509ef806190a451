/*
 * Renders each recycled row with its bean's model name; rows come from mDataList, which
 * MyBaseAdapter's setDataList, addData or addDatas fill, and getCount limits getView to positions
 * inside that list.
 */
package com.privimex.pbibi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beans.ModelInfoBean;
import com.privimex.pbibi.R;

/**
 * 选择车型界面的Adapter: one row per model, showing its name.
 */
public class ModelAdapter extends MyBaseAdapter<ModelInfoBean> {

    public ModelAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A new row is inflated only when no recycled view is passed in; ViewHolder then
            // caches its TextView in the row's tag.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.car_model_item, null);
        }
        TextView tvModelName = ViewHolder.getViewById(convertView, R.id.tvModelName);
        ModelInfoBean item = mDataList.get(position);
        tvModelName.setText(item.getModel_name());
        return convertView;
    }
}
