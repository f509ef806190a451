package com.privimex.pbibi.fragments;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.beans.CarInfoBean;
import com.utils.Utils;
import com.privimex.pbibi.R;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.SharePlatformPopWindow;

/**
 * VR看车: shows the car's "vr_url" argument in a WebView. The car itself comes through
 * DataManger's shared slot (CarDetailFragment puts it there) and is used for sharing.
 */
public class CarVRFragment extends BaseFragment {
    private String mVrUrl;
    private CarInfoBean mCarInfo;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_car_vr;
    }

    @Override
    protected void initView(View view) {
        mVrUrl = getArguments().getString("vr_url");
        // The slot is cleared after reading, so a later page does not pick up the same car.
        Object data = DataManger.getInstance().getData();
        if (data instanceof CarInfoBean) {
            mCarInfo = (CarInfoBean) data;
        }
        DataManger.getInstance().setData(null);

        view.findViewById(R.id.ivShare).setOnClickListener(this);
        WebView webView = (WebView) view.findViewById(R.id.vrWebView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(mVrUrl);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivShare:
                showSharePlatformPopWindow();
                break;
        }
    }

    // 弹出分享框
    private void showSharePlatformPopWindow() {
        SharePlatformPopWindow sharePlatformPopWindow = new SharePlatformPopWindow(getActivity(), new SharePlatformPopWindow.SharePlatformListener() {
            @Override
            public void onSinaWeiboClicked() {
                showShare(getActivity(), "SinaWeibo");
            }

            @Override
            public void onWeChatClicked() {
                showShare(getActivity(), "Wechat");
            }

            @Override
            public void onWechatMomentsClicked() {
                showShare(getActivity(), "WechatMoments");
            }

            @Override
            public void onCancelBtnClicked() {

            }
        });
        sharePlatformPopWindow.initView();
        sharePlatformPopWindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Shares the VR link with the edit page shown. Weibo gets the link inside the text; the other
     * platforms get the car's first photo and the link as separate fields.
     */
    private void showShare(Context context, String platform) {
        OnekeyShare oks = new OnekeyShare();
        oks.setSilent(false);
        oks.setPlatform(platform);
        oks.setTheme(OnekeyShareTheme.CLASSIC);
        oks.setDialogMode();
        oks.disableSSOWhenAuthorize();
        oks.setTitle(getString(R.string.vr_see_car));
        if (platform.equalsIgnoreCase("SinaWeibo")) {
            oks.setText(getString(R.string.bibicar_vr) + "\n" + mVrUrl);
        } else {
            oks.setText(getString(R.string.bibicar_vr));
            if (mCarInfo != null && !Utils.isListNullOrEmpty(mCarInfo.getFiles())) {
                oks.setImageUrl(mCarInfo.getFiles().get(0).getFile_url());
            }
            oks.setUrl(mVrUrl);
        }
        oks.show(context);
    }
}
