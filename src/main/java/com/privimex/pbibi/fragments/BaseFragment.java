package com.privimex.pbibi.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.activitys.BaseActivity;
import com.privimex.pbibi.interfaces.IDismissListener;

/**
 * Base of every page: inflates getLayoutId(), hands the view to initView once it exists, and
 * navigates through the hosting BaseActivity.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    private ProgressDialog mLoadingDialog;

    protected abstract int getLayoutId();

    /**
     * Called from onViewCreated, so getView() already returns rootView here.
     */
    protected abstract void initView(View rootView);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            BaseApplication.setCurFragment(this);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            BaseApplication.setCurFragment(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideLoadingDialog();
        if (BaseApplication.getCurFragment() == this) {
            BaseApplication.setCurFragment(null);
        }
    }

    /**
     * 打开 Activity 或 Fragment，见 BaseActivity.gotoPager
     */
    public boolean gotoPager(Class<?> className, Bundle params) {
        return ((BaseActivity) getActivity()).gotoPager(className, params);
    }

    /**
     * 返回上一页，见 BaseActivity.goBack
     */
    public void goBack() {
        ((BaseActivity) getActivity()).goBack();
    }

    /**
     * 显示加载框. A dialog already showing is replaced. The listener, when given, is told when the
     * dialog goes away.
     */
    public void showLoadingDialog(String msg, final IDismissListener listener, boolean cancelable) {
        hideLoadingDialog();
        mLoadingDialog = new ProgressDialog(getActivity());
        mLoadingDialog.setMessage(msg);
        mLoadingDialog.setCancelable(cancelable);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        if (listener != null) {
            mLoadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    listener.onDismiss();
                }
            });
        }
        mLoadingDialog.show();
    }

    /**
     * 隐藏加载框; does nothing when none shows.
     */
    public void hideLoadingDialog() {
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            mLoadingDialog = null;
        }
    }
}
