package com.privimex.pbibi.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privimex.pbibi.R;
import com.privimex.pbibi.interfaces.IDismissListener;

/**
 * 两个按钮的对话框
 * Title, message and a left and a right button. A button click sends an empty message to the
 * callback: what 0 for the left button, 1 for the right one.
 */
public class TwoBtnsDialog extends DialogFragment implements View.OnClickListener {

    private String mTitle;
    private String mMessage;
    private String mLeftBtnText;
    private String mRightBtnText;
    private boolean mDismissOnBtnClick;
    private Handler mCallback;
    private boolean mIsShow;
    private IDismissListener mDismissListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    /**
     * Texts take effect the next time the dialog's view is made.
     *
     * @param dismissOnBtnClick whether a button click also closes the dialog
     * @param cancelable        whether back or a touch outside closes it
     */
    public void setTextInfo(String title, String message, String leftBtnText, String rightBtnText,
                            boolean dismissOnBtnClick, boolean cancelable, Handler callback) {
        mTitle = title;
        mMessage = message;
        mLeftBtnText = leftBtnText;
        mRightBtnText = rightBtnText;
        mDismissOnBtnClick = dismissOnBtnClick;
        mCallback = callback;
        setCancelable(cancelable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_two_btns_dialog, container, false);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvDialogTitle);
        tvTitle.setText(mTitle);
        tvTitle.setVisibility(TextUtils.isEmpty(mTitle) ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.tvDialogMessage)).setText(mMessage);
        TextView btnLeft = (TextView) view.findViewById(R.id.btnDialogLeft);
        btnLeft.setText(mLeftBtnText);
        btnLeft.setOnClickListener(this);
        TextView btnRight = (TextView) view.findViewById(R.id.btnDialogRight);
        btnRight.setText(mRightBtnText);
        btnRight.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (mCallback != null) {
            mCallback.sendEmptyMessage(v.getId() == R.id.btnDialogLeft ? 0 : 1);
        }
        if (mDismissOnBtnClick) {
            dismissAllowingStateLoss();
        }
    }

    public boolean isShow() {
        return mIsShow;
    }

    public void setIsShow(boolean isShow) {
        mIsShow = isShow;
    }

    /**
     * Called once, after the dialog next closes; then cleared.
     */
    public void setOnDismissListener(IDismissListener listener) {
        mDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        mIsShow = false;
        final IDismissListener listener = mDismissListener;
        mDismissListener = null;
        if (listener != null) {
            // Posted so the fragment's removal, queued by super.onDismiss, is done first and the
            // listener can add the dialog again.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onDismiss();
                }
            });
        }
    }
}
