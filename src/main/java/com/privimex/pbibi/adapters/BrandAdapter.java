/*
 * Binds car brands to list rows that show an icon, a name and an index letter. A letter header
 * appears on the first row and wherever a row's abbreviation differs from the row above it. If
 * equal abbreviations are not next to each other, the same letter is shown more than once.
 */
package com.privimex.pbibi.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beans.BrandInfoBean;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;

public class BrandAdapter extends MyBaseAdapter<BrandInfoBean> {
    public BrandAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view is inflated only when no recycled one is offered, so the icon visibility and
        // letter state below are set again on every call.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.car_brand_item, null);
        }
        BrandInfoBean brandInfo = mDataList.get(position);
        ImageView iv = ViewHolder.getViewById(convertView, R.id.ivBrandIcon);
        iv.setVisibility(View.VISIBLE);
        Utils.loadImage(BaseApplication.getAppContext(),R.drawable.default_bg_ratio_1,brandInfo.getBrand_url(), iv);
        TextView tv = ViewHolder.getViewById(convertView, R.id.tvBrandName);
        tv.setText(brandInfo.getBrand_name());
        TextView tvChar = ViewHolder.getViewById(convertView, R.id.tvChar);
        String abbre = brandInfo.getAbbre();
        // The first row has no row before it to compare with, so it always shows its letter. If it
        // has no icon URL, its icon is hidden.
        if (position == 0) {//如果是第一个,直接显示
            tvChar.setVisibility(View.VISIBLE);
            tvChar.setText(abbre);
            if(TextUtils.isEmpty(brandInfo.getBrand_url())){
                iv.setVisibility(View.GONE);
            }else{
                Utils.loadImage(BaseApplication.getAppContext(),R.drawable.default_bg_ratio_1,brandInfo.getBrand_url(), iv);
            }
        }else {
            //如果和前面的字符串是一样的,那么隐藏，反之显示
            if(abbre.equalsIgnoreCase(this.mDataList.get(position - 1).getAbbre())){// 和上面的字母一样， 那么隐藏
                // The comparison ignores case, so "a" after "A" counts as the same group and gets
                // no header.
                tvChar.setVisibility(View.GONE);
            }else {
                tvChar.setVisibility(View.VISIBLE);
                tvChar.setText(abbre);
            }
        }

        return convertView;
    }
}
