/*
 * Bottom popup with one button per share platform and a cancel button. The caller builds it with a
 * listener, calls initView to inflate and configure the content, then shows it. onClick closes the
 * window and dispatches on the clicked view's id to the matching listener method.
 */
package com.privimex.pbibi.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.privimex.pbibi.R;

/**
 * 分享平台选择框
 * Bottom window with one button per share platform and a cancel button. Any click closes the
 * window after telling the listener.
 */
public class SharePlatformPopWindow extends PopupWindow implements View.OnClickListener {

    public interface SharePlatformListener {
        void onWeChatClicked();

        void onWechatMomentsClicked();

        void onSinaWeiboClicked();

        void onCancelBtnClicked();
    }

    /**
     * Kept so initView can inflate the layout after construction.
     */
    private Context mContext;
    private SharePlatformListener mListener;

    public SharePlatformPopWindow(Context context, SharePlatformListener listener) {
        super(context);
        mContext = context;
        mListener = listener;
    }

    /**
     * Builds the content; call before showing.
     */
    public void initView() {
        // Inflated with no root, so the layout's root size is replaced by the setWidth and
        // setHeight calls below.
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_share_platform_pop_window, null);
        view.findViewById(R.id.btnShareWechat).setOnClickListener(this);
        view.findViewById(R.id.btnShareWechatMoments).setOnClickListener(this);
        view.findViewById(R.id.btnShareSinaWeibo).setOnClickListener(this);
        view.findViewById(R.id.btnShareCancel).setOnClickListener(this);

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable, outside-touchable and with a background set, the window closes on a touch
        // outside it or on back. The transparent drawable lets the layout supply its own look.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onClick(View v) {
        // The window is already closed when the listener runs, whichever button was clicked.
        dismiss();
        int id = v.getId();
        if (id == R.id.btnShareWechat) {
            mListener.onWeChatClicked();
        } else if (id == R.id.btnShareWechatMoments) {
            mListener.onWechatMomentsClicked();
        } else if (id == R.id.btnShareSinaWeibo) {
            mListener.onSinaWeiboClicked();
        } else {
            mListener.onCancelBtnClicked();
        }
    }
}
