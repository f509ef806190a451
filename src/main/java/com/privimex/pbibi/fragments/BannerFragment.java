/*
 * Shows one banner's page: a banner of type "0" becomes a WebView page with a share button, and
 * any other type becomes a pull-to-refresh list of posts headed by the banner's image and title.
 * The banner arrives through DataManger's shared data slot in onCreate, and the same slot carries
 * data to EditPostFragment and back. Posts are fetched page by page on GBExecutionPool's executor
 * and applied on the UI thread. mIsRefreshing lets only one request run at a time, and mPageNo
 * decides whether a result replaces or extends the adapter's list.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.BannerBean;
import com.beans.FeedInfoBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.adapters.QuanziPostAdapter;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.PullToRefreshListView;
import com.privimex.pbibi.view.SharePlatformPopWindow;

// banner fragment
public class BannerFragment extends BaseFragment implements PullToRefreshListView.PullToRefreshListener {
    private BannerBean mBannerBean;// 传过来的 banner 数据
    private View mTopView;// listview 顶部的 view
    /**
     * Page 0 replaces the list, higher pages append, and a failed request steps it back by one.
     */
    private int mPageNo;// 当前显示第几页数据(从 0 开始)
    /**
     * Set true when a request starts and false when its result is handled on the UI thread;
     * onStart, onRefresh, onLoadMore and getPostList all skip starting a request while it is true.
     */
    private boolean mIsRefreshing;// 是否正在刷新数据

    @Override
    protected int getLayoutId() {
        // Needs mBannerBean, set in onCreate, to be non-null; "0" picks the VR layout and any
        // other type the post-list layout.
        return mBannerBean.getType().equals("0") ? R.layout.fragment_car_vr : R.layout.fragment_banner;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bean is read once and the slot cleared, so a later reader of the slot does not pick
        // up this banner.
        mBannerBean = (BannerBean) DataManger.getInstance().getData();
        DataManger.getInstance().setData(null);
    }

    @Override
    protected void initView(View view) {
        if (mBannerBean != null) {
            if (mBannerBean.getType().equals("0")) {// type 为 "0" 时是 VR 页面，用 WebView 显示
                view.findViewById(R.id.ivShare).setOnClickListener(this);
                WebView webView = (WebView) view.findViewById(R.id.vrWebView);
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setSupportZoom(true);
                webSettings.setUseWideViewPort(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webView.setWebViewClient(new WebViewClient());
                // Plugins are switched on only for API levels 9 through 18.
                if (android.os.Build.VERSION.SDK_INT < 19 && android.os.Build.VERSION.SDK_INT > 8) {
                    webSettings.setPluginState(WebSettings.PluginState.ON);
                }
                webView.loadUrl(mBannerBean.getAppUrl());
            } else {
                view.findViewById(R.id.ivPostNow).setOnClickListener(this);// 发帖按钮
                PullToRefreshListView listView = (PullToRefreshListView) view.findViewById(R.id.listView);// 帖子列表
                listView.setPullRefreshEnable(true);// 允许顶部刷新
                // Load-more starts off and is switched on or off after each result according to
                // the adapter's isCanLoadMore.
                listView.setPullLoadEnable(false);// 设置底部不刷新
                listView.setPullToRefreshListViewListener(this);// 设置刷新监听
                listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                mTopView = LayoutInflater.from(getActivity()).inflate(R.layout.banner_top_view, null);
                // Added before getQuanziPostAdapter sets the adapter; with a header present the
                // ListView wraps that adapter in a HeaderViewListAdapter.
                listView.addHeaderView(mTopView);
                // Adapter
                getQuanziPostAdapter();
                // 其他初始化
                mIsRefreshing = false;
                mPageNo = 0;
                resetTopView();
            }
        }
    }

    // 重新设置TopView的内容
    private void resetTopView() {
        // Does nothing until initView has inflated the header, which happens only for non-VR
        // banners.
        if (mTopView != null && mBannerBean != null) {
            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1, mBannerBean.getImgUrl(),
                    (ImageView) mTopView.findViewById(R.id.iv));
            TextView tv = (TextView) mTopView.findViewById(R.id.tv);
            tv.setText(mBannerBean.getTitle());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first page is fetched only when the list is still empty and no request is pending,
        // so coming back to this screen keeps what was already loaded.
        if (mBannerBean != null && !mBannerBean.getType().equals("0") && getQuanziPostAdapter().getCount() == 0 && !mIsRefreshing) {
            getPostList();
        }
        // Back from EditPostFragment, which runs in its own activity: the post it hands back is
        // taken as when this page shows again.
        if (DataManger.getInstance().getData() != null) {
            onHiddenChanged(false);
        }
    }

    // 当fragment隐藏或显示时被调用。
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // 传回帖子数据时重新获取帖子列表
            Object data = DataManger.getInstance().getData();
            // Only a returned FeedInfoBean triggers a reload from the first page, as a pull-down
            // does, and is passed on through setData2. The slot is cleared whenever the fragment
            // is shown.
            if (data != null && data instanceof FeedInfoBean) {
                onRefresh();
                DataManger.getInstance().setData2(data);
            }
            DataManger.getInstance().setData(null);
        }
    }

    @Override
    public void onRefresh() {
        if (!mIsRefreshing) {
            // A pull-down always restarts from page 0, whose result replaces the adapter's list.
            mPageNo = 0;
            getPostList();
        }
    }

    @Override
    public void onLoadMore() {
        if (!mIsRefreshing) {
            // The page number is advanced before the request; if it fails the result handler steps
            // it back, so a failed load of page 3 leaves mPageNo at 2.
            mPageNo++;
            getPostList();
        }
    }

    public QuanziPostAdapter getQuanziPostAdapter() {
        QuanziPostAdapter adapter;
        // Requires the fragment's view to exist; getView() is null before onCreateView and after
        // onDestroyView.
        PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
        // The first call creates the adapter and the item-click handler; later calls find the
        // adapter already set on the list.
        if (listView.getAdapter() == null) {
            adapter = new QuanziPostAdapter(getActivity());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 跳到帖子详情
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Taps on the two header rows are ignored; list position 2 maps to adapter
                    // index 0, and position 5 to index 3.
                    if (position >= 2) {
                        FeedInfoBean item = getQuanziPostAdapter().getItem(position - 2);// 减去两个头部(0、1)
                        if (item != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("post_id", item.getFeed_id());
                            gotoPager(QuanziDetailFragment.class, bundle);
                        }
                    }
                }
            });
        } else {
            Adapter baseAdapter = listView.getAdapter();
            // With header views the ListView returns a HeaderViewListAdapter, so the
            // QuanziPostAdapter is unwrapped from it; the plain cast covers a list without that
            // wrapper.
            adapter = baseAdapter instanceof HeaderViewListAdapter ? (QuanziPostAdapter) ((HeaderViewListAdapter) baseAdapter).getWrappedAdapter() : (QuanziPostAdapter) listView.getAdapter();
        }
        return adapter;
    }

    // 从服务器获取帖子数据
    private void getPostList() {
        // The flag is set on the calling thread before the task is queued, so a second call made
        // before the result arrives is dropped.
        if (!mIsRefreshing) {
            mIsRefreshing = true;
            GBExecutionPool.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // The request carries the session id, the current page as a string, the banner
                    // type and the device identifier, and runs on the pool thread.
                    String jsonData = Constants.getPostListData(Constants.getSessionId(BaseApplication.getAppContext()),
                            String.valueOf(mPageNo), mBannerBean.getType(), Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
                    final ServerResultBean<ResponseObject> result = DataManger.getInstance().getPostList(jsonData);
                    final Activity activity = getActivity();
                    // The result is applied only while the fragment still has a view and an
                    // activity; the view is checked again on the UI thread because it may be gone
                    // by the time the posted runnable runs.
                    if (getView() != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() != null) {
                                    PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
                                    listView.stopRefresh();
                                    listView.stopLoadMore();
                                    mIsRefreshing = false;
                                    if (result.isSuccess() && result.getData() != null) {
                                        if (mPageNo == 0) {
                                            getQuanziPostAdapter().setDataList(result.getData().getFeed_list());
                                        } else {
                                            getQuanziPostAdapter().addDatas(result.getData().getFeed_list());
                                        }
                                        // Dividers are transparent while the list is empty and a
                                        // grey 0.5dp line otherwise.
                                        listView.setDivider(new ColorDrawable(getQuanziPostAdapter().getCount() == 0 ? Color.TRANSPARENT : getResources().getColor(R.color.color_239_239_239)));
                                        listView.setDividerHeight(Utils.dip2px(getActivity(), 0.5f));
                                    } else {
                                        // A failed page is stepped back so the next load-more asks
                                        // for it again; a failed page 0 stays at 0.
                                        mPageNo = mPageNo != 0 ? --mPageNo : 0;
                                    }
                                    // Runs after both success and failure, so load-more always
                                    // follows the adapter's isCanLoadMore.
                                    listView.setPullLoadEnable(getQuanziPostAdapter().isCanLoadMore());
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivPostNow:
                if (mBannerBean != null) {
                    // The banner's app URL goes to EditPostFragment through the shared slot; a
                    // post it passes back is picked up in onStart or onHiddenChanged.
                    DataManger.getInstance().setData(mBannerBean.getAppUrl());
                    gotoPager(EditPostFragment.class, null);
                }
                break;
            // ivShare gets this listener only on the VR page set up in initView.
            case R.id.ivShare:
                if (mBannerBean != null) {
                    showSharePlatformPopWindow();
                }
                break;
        }
    }

    // 弹出分享框
    private void showSharePlatformPopWindow() {
        // Each platform button opens the share editor for that platform; cancel does nothing.
        SharePlatformPopWindow sharePlatformPopWindow = new SharePlatformPopWindow(getActivity(), new SharePlatformPopWindow.SharePlatformListener() {
            @Override
            public void onSinaWeiboClicked() {
                showShare(getActivity(), "SinaWeibo", true);
            }

            @Override
            public void onWeChatClicked() {
                showShare(getActivity(), "Wechat", true);
            }

            @Override
            public void onWechatMomentsClicked() {
                showShare(getActivity(), "WechatMoments", true);
            }

            @Override
            public void onCancelBtnClicked() {

            }
        });
        sharePlatformPopWindow.initView();
        sharePlatformPopWindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void showShare(Context context, String platform, boolean showContentEdit) {
        OnekeyShare oks = new OnekeyShare();

        // showContentEdit true turns silent mode off, so the edit dialog is shown; every caller
        // here passes true.
        oks.setSilent(!showContentEdit);
        if (platform != null) {
            oks.setPlatform(platform);
        }
        // 配置主题: 经典主题
        oks.setTheme(OnekeyShareTheme.CLASSIC);
        // 令编辑页面显示为Dialog模式
        oks.setDialogMode();
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();
        oks.setTitle(getString(R.string.vr_see_car));
        // Weibo gets the link appended to the text after a newline, while the other platforms get
        // the text plus a separate image URL and link URL.
        if (platform.equalsIgnoreCase("SinaWeibo")) {
            oks.setText(getString(R.string.bibicar_vr) + "\n" + mBannerBean.getAppUrl());
        } else {
            oks.setText(getString(R.string.bibicar_vr));
            oks.setImageUrl(mBannerBean.getImgUrl());
            oks.setUrl(mBannerBean.getAppUrl());
        }

        oks.show(context);
    }

}
