/*
 * Shows a full-width menu whose buttons are filled according to the type given at construction.
 * initView must run before the window is shown: it inflates the layout, gives labels to the first
 * buttons in order, hides the rest, and wires each visible button and cancel to onClick. onClick
 * maps the clicked view's id back to one of the listener's five methods.
 */
package com.privimex.pbibi.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privimex.pbibi.R;

/**
 * 更多操作弹出框
 * Bottom menu of up to four buttons and a cancel button; the type decides which buttons show and
 * their labels. Any click closes the window after telling the listener.
 */
public class MorePopupWindow extends PopupWindow implements View.OnClickListener {

    /**
     * Each constant's label order is the button order; the first label listed goes on
     * btnMoreFirst.
     */
    public enum MORE_POPUP_WINDOW_TYPE {
        /** 发新车, 发二手车 */
        TYPE_SALE_CAR,
        /** 发新车, 发二手车, 编辑, 删除 */
        TYPE_IN_MY_SALE_CAR,
        /** 发布喜爱车, 编辑, 删除 */
        TYPE_IN_MY_LOVE_CAR,
        /** 拍照, 从相册选择 */
        TYPE_ADD_PICTURE_MODEL,
        /** 保存到相册 */
        TYPE_SAVE_PHOTO
    }

    /**
     * Methods are named by button position, not by action. For TYPE_IN_MY_LOVE_CAR,
     * onSecondBtnClicked means the edit button and onThirdBtnClicked means delete.
     */
    public interface MorePopupWindowClickListener {
        void onFirstBtnClicked();

        void onSecondBtnClicked();

        void onThirdBtnClicked();

        void onFourthBtnClicked();

        void onCancelBtnClicked();
    }

    private Context mContext;
    private MorePopupWindowClickListener mListener;
    private MORE_POPUP_WINDOW_TYPE mType;

    /**
     * onClick calls the listener without a null check, so a non-null listener is required.
     */
    public MorePopupWindow(Context context, MorePopupWindowClickListener listener, MORE_POPUP_WINDOW_TYPE type) {
        super(context);
        mContext = context;
        mListener = listener;
        mType = type;
    }

    /**
     * Builds the content; call before showing.
     */
    public void initView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_more_popup_window, null);
        int[] labels;
        // TYPE_SAVE_PHOTO reaches the default case and gets a single button.
        switch (mType) {
            case TYPE_SALE_CAR:
                labels = new int[]{R.string.more_new_car, R.string.more_used_car};
                break;
            case TYPE_IN_MY_SALE_CAR:
                labels = new int[]{R.string.more_new_car, R.string.more_used_car, R.string.more_edit, R.string.more_delete};
                break;
            case TYPE_IN_MY_LOVE_CAR:
                labels = new int[]{R.string.more_post_love_car, R.string.more_edit, R.string.more_delete};
                break;
            case TYPE_ADD_PICTURE_MODEL:
                labels = new int[]{R.string.more_take_photo, R.string.more_choose_from_album};
                break;
            default:
                labels = new int[]{R.string.more_save_photo};
                break;
        }
        int[] btnIds = {R.id.btnMoreFirst, R.id.btnMoreSecond, R.id.btnMoreThird, R.id.btnMoreFourth};
        // Buttons past the label count are GONE and get no click listener. With TYPE_SALE_CAR's
        // two labels, onThirdBtnClicked and onFourthBtnClicked can never fire.
        for (int i = 0; i < btnIds.length; i++) {
            TextView btn = (TextView) view.findViewById(btnIds[i]);
            if (i < labels.length) {
                btn.setText(labels[i]);
                btn.setOnClickListener(this);
            } else {
                btn.setVisibility(View.GONE);
            }
        }
        view.findViewById(R.id.btnMoreCancel).setOnClickListener(this);

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable, outside-touchable and a background together let a touch outside the popup or
        // the back key close it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onClick(View v) {
        // The window closes before the listener runs, so it is already gone when the listener
        // acts.
        dismiss();
        int id = v.getId();
        if (id == R.id.btnMoreFirst) {
            mListener.onFirstBtnClicked();
        } else if (id == R.id.btnMoreSecond) {
            mListener.onSecondBtnClicked();
        } else if (id == R.id.btnMoreThird) {
            mListener.onThirdBtnClicked();
        } else if (id == R.id.btnMoreFourth) {
            mListener.onFourthBtnClicked();
        } else {
            // Only the cancel button reaches this branch, because it and the labelled buttons are
            // the only views given this listener.
            mListener.onCancelBtnClicked();
        }
    }
}
