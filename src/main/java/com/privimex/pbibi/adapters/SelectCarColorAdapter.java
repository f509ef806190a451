/*
 * Supplies a fixed set of 14 car colour swatches, each a TextView whose label and fill come from
 * resources looked up by name from the row position. getView inflates or reuses a row, resolves
 * the string and the colour both named car_color_(position+1), and paints the row's background
 * shape with them. Two positions get an outlined, transparent style instead of a filled one.
 */
package com.privimex.pbibi.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.utils.Utils;
import com.privimex.pbibi.R;

/**
 * 选择颜色的Adapter
 */
public class SelectCarColorAdapter extends BaseAdapter {
    private Context mContext;

    public SelectCarColorAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public int getCount() {
        // Fixed at 14 because positions 0 to 13 map to the resources car_color_1 to car_color_14;
        // a count past the last existing name makes getString in getView throw
        // Resources.NotFoundException.
        return 14;
    }

    @Override
    public Object getItem(int position) {
        // The item is the position itself, boxed as an Integer; the adapter holds no colour data
        // of its own.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.select_color_item, null);
        }
        TextView tvCarColor = ViewHolder.getViewById(convertView, R.id.tvCarColor);
        Resources resources = mContext.getResources();
        // Position 0 reads car_color_1 and position 13 reads car_color_14; the same name is looked
        // up once as a string for the label and once as a colour for the fill.
        String colorName = resources.getString(resources.getIdentifier("car_color_" + (position + 1), "string", mContext.getPackageName()));
        int colorId = resources.getColor(resources.getIdentifier("car_color_" + (position + 1), "color", mContext.getPackageName()));
        // The background must be a GradientDrawable. It is made mutable first, as rows inflated
        // from the same resource share its state. Both branches set text color, fill and stroke,
        // so a recycled row keeps none of its earlier styling.
        GradientDrawable gradientDrawable = (GradientDrawable) tvCarColor.getBackground().mutate();
        if (position == 6 || position == 13) {// 这两项用灰色的文字和边框，背景透明
            tvCarColor.setTextColor(resources.getColor(R.color.color_53_54_55));
            gradientDrawable.setColor(Color.TRANSPARENT);
            gradientDrawable.setStroke(Utils.dip2px(mContext, 1), resources.getColor(R.color.color_53_54_55));
        } else {
            tvCarColor.setTextColor(Color.WHITE);
            gradientDrawable.setColor(colorId);
            gradientDrawable.setStroke(Utils.dip2px(mContext, 1), colorId);
        }
        tvCarColor.setText(colorName);
        return convertView;
    }
}
