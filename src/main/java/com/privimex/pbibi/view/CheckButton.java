/*
 * Bottom-bar button inflated from a layout holding one icon and one label, which switches between
 * a checked and an unchecked look. The constructor reads both icons and the label from XML
 * attributes once. setCheck later swaps the icon and text colour using the stored drawable ids.
 */
package com.privimex.pbibi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privimex.pbibi.R;

public class CheckButton extends RelativeLayout {

    private int mCheckBtnType;
    private int mCheckDrawableId;//选中时的图片
    private int mDrawableId;//未选中的图片



    public CheckButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.home_bottom_check_button, this);

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CheckButtonType);
            // Indices follow the CheckButtonType styleable order: type, unchecked icon, checked
            // icon, label; any attribute not set reads as 0.
            mCheckBtnType = typedArray.getInteger(0, 0);
            mDrawableId = typedArray.getResourceId(1, 0);
            mCheckDrawableId = typedArray.getResourceId(2, 0);
            int strId = typedArray.getResourceId(3, 0);
            ImageView iv = (ImageView) findViewById(R.id.iv);
            iv.setImageResource(mDrawableId);
            TextView tv = (TextView) findViewById(R.id.tv);
            tv.setText(getResources().getString(strId));
            // Recycled only after all four values are read, because a TypedArray cannot be used
            // after recycle.
            typedArray.recycle();
        }


    }

    /**
     * 设置选中
     *
     * @param isCheck
     */
    public void setCheck(boolean isCheck) {
        ImageView iv = (ImageView) findViewById(R.id.iv);
        TextView tv = (TextView) findViewById(R.id.tv);
        if (isCheck) {
            iv.setImageResource(mCheckDrawableId);
            tv.setTextColor(getResources().getColor(R.color.color_194_158_103));
        } else {
            iv.setImageResource(mDrawableId);
            tv.setTextColor(Color.WHITE);
        }
    }
}
