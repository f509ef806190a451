/*
 * Shows a fixed layout whose only wired control is the back arrow, which returns through the
 * hosting activity's goBack.
 */
package com.privimex.pbibi.fragments;

import android.view.View;

import com.privimex.pbibi.R;

/**
 * 关于我们: a static page with a back button.
 */
public class AboutUsFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_about_us;
    }

    @Override
    protected void initView(View rootView) {
        rootView.findViewById(R.id.ivBack).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only ivBack gets this listener, so no other id arrives here.
            case R.id.ivBack:
                goBack();
                break;
        }
    }
}
