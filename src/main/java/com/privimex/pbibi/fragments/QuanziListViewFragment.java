/*
 * Shows one paged feed list for the single POST_SHOW_TYPE set through setCurrentPostShowType
 * before the fragment is added. initView configures pull-to-refresh, adds an auto-scrolling banner
 * header for the hot type only, and attaches the adapter through getQuanziPostAdapter. getPostList
 * fetches a page on a GBExecutionPool thread and applies it on the UI thread. mIsRefreshing blocks
 * overlapping requests, and mPageNo tracks the page: page 0 replaces the list, later pages append,
 * and a failed later page is rolled back. The banner's dots are rebuilt by showPageDot and updated
 * by MyOnPageChangeListener. A share tap fetches the post detail, then opens a platform popup and
 * OnekeyShare.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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
import com.privimex.pbibi.activitys.BaseActivity;
import com.privimex.pbibi.adapters.BannerPagerAdapter;
import com.privimex.pbibi.adapters.QuanziPostAdapter;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.AutoScrollViewPager;
import com.privimex.pbibi.view.PullToRefreshListView;
import com.privimex.pbibi.view.SharePlatformPopWindow;

import java.util.ArrayList;

/**
 * 圈子列表Fragment
 */
public class QuanziListViewFragment extends BaseFragment implements PullToRefreshListView.PullToRefreshListener
{

    public enum POST_SHOW_TYPE
    {
        /**
         * getValue is what getPostList sends to the server as the type; TYPE_NEWEST, for example,
         * sends "3".
         */
        TYPE_HOT(1), TYPE_FOLLOW(2), TYPE_NEWEST(3);

        private int value;

        POST_SHOW_TYPE(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Must be set before the first fetch, because getPostList calls getValue on it.
     */
    private POST_SHOW_TYPE mCurrentPostShowType;

    /**
     * The position handed to setSelection: position 0, the very top of the list including any
     * header rows.
     */
    private static final int POST_LISTVIEW_OFF_SET = 0;

    /**
     * Set on the calling thread when a request starts and cleared in the UI-thread callback, so
     * onStart, onRefresh and onLoadMore never start a second request.
     */
    private boolean mIsRefreshing;
    /**
     * Zero-based page index sent with each request; 0 means the result replaces the list contents.
     */
    private int mPageNo;
    private AutoScrollViewPager mAutoScrollViewPager;

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_quanzi_listveiw;
    }

    @Override
    protected void initView(View v)
    {
        PullToRefreshListView listView = (PullToRefreshListView) v.findViewById(R.id.listView);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        listView.setPullToRefreshListViewListener(this);
        listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        // The banner header is added before the adapter is attached, since older ListView versions
        // accept header views only before setAdapter.
        if (mCurrentPostShowType == POST_SHOW_TYPE.TYPE_HOT)
        {
            addAutoViewPager();
        }
        getQuanziPostAdapter();

        // Paging state restarts from page 0 each time the view is built.
        mIsRefreshing = false;
        mPageNo = 0;

    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if (!hidden)
        { // 在最前端显示
            // Only the hot list has a banner, so this does nothing on the other two types.
            if (mAutoScrollViewPager != null)
            {
                mAutoScrollViewPager.startAutoScroll();
            }
        }
        else
        {
            if (mAutoScrollViewPager != null)
            {
                mAutoScrollViewPager.stopAutoScroll();
            }
        }
    }

    /**
     * 让列表滑动到顶部,返回顶部
     */
    public void scrollToTop()
    {
        if (getView() == null)
            return;
        PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);

        listView.setSelection(POST_LISTVIEW_OFF_SET);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Routing pause and resume through onHiddenChanged stops the banner whenever the fragment
        // is not resumed, not only when it is hidden.
        onHiddenChanged(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        onHiddenChanged(false);
    }

    private void addAutoViewPager()
    {
        View hot_top_view = LayoutInflater.from(getActivity()).inflate(R.layout.hot_top_view, null);
        mAutoScrollViewPager = (AutoScrollViewPager) hot_top_view.findViewById(R.id.autoViewPager);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mAutoScrollViewPager.getLayoutParams();
        layoutParams.width = ((BaseActivity) getActivity()).getDisplaymetrics().widthPixels;
        // The banner is full screen width and 0.6 of that tall; a 1080 px wide screen gives 1080 ×
        // 648 px.
        layoutParams.height = (int) (((BaseActivity) getActivity()).getDisplaymetrics().widthPixels * 0.6f);
        mAutoScrollViewPager.setAdapter(new BannerPagerAdapter(getActivity()).setInfiniteLoop(false));
        mAutoScrollViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        mAutoScrollViewPager.setInterval(2000);
        mAutoScrollViewPager.startAutoScroll();
        mAutoScrollViewPager.setCurrentItem(Integer.MAX_VALUE / 2);

        PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
        listView.addHeaderView(hot_top_view);
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
    {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {

        }

        @Override
        public void onPageScrollStateChanged(int arg0)
        {

        }

        @Override
        public void onPageSelected(int position)
        {
            // A page change can arrive after the view is gone or the fragment is detached; the
            // dots can't be updated then.
            if (getActivity() == null || getView() == null || !isAdded() || mAutoScrollViewPager == null)
                return;

            // The adapter maps the raw pager position to a banner index, which is also the index
            // of that banner's dot.
            int newPosition = ((BannerPagerAdapter) mAutoScrollViewPager.getAdapter()).getPosition(position);
            LinearLayout ll = (LinearLayout) ((View) mAutoScrollViewPager.getParent()).findViewById(R.id.ll);

            // 改变当前页的点的颜色
            GradientDrawable gradientDrawable = (GradientDrawable) ll.getChildAt(newPosition).getBackground();
            gradientDrawable.setColor(getResources().getColor(R.color.color_194_158_103));
            // 改变前一页的点的颜色
            if (newPosition == 0)
            {
                GradientDrawable preGradientDrawable = (GradientDrawable) ll.getChildAt(ll.getChildCount() - 1).getBackground();
                preGradientDrawable.setColor(getResources().getColor(R.color.color_111_111_111));
            }
            else if (newPosition > 0)
            {
                GradientDrawable preGradientDrawable = (GradientDrawable) ll.getChildAt(newPosition - 1).getBackground();
                preGradientDrawable.setColor(getResources().getColor(R.color.color_111_111_111));
            }

            // 改变后一页的点的颜色
            if (newPosition < ll.getChildCount() - 1)
            {
                GradientDrawable nextGradientDrawable = (GradientDrawable) ll.getChildAt(newPosition + 1).getBackground();
                nextGradientDrawable.setColor(getResources().getColor(R.color.color_111_111_111));
            }
        }
    }

    public void setCurrentPostShowType(POST_SHOW_TYPE showType)
    {
        mCurrentPostShowType = showType;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // A fetch starts only when the list is empty, so returning to this tab keeps the loaded
        // posts; pull-to-refresh reloads them.
        if (getQuanziPostAdapter().getCount() == 0)
        {
            if (!mIsRefreshing)
            {
                getPostList();
            }
        }
    }


    @Override
    public void onRefresh()
    {
        if (!mIsRefreshing)
        {
            // A refresh always restarts from the first page, so its result replaces the list.
            mPageNo = 0;
            getPostList();
        }
    }

    @Override
    public void onClick(View v)
    {

    }

    @Override
    public void onLoadMore()
    {
        if (!mIsRefreshing)
        {
            // The page is advanced before the request; a failure steps it back in the callback.
            mPageNo++;
            getPostList();
        }
    }

    private void getPostList()
    {
        // This check also covers the direct call from onStart.
        if (mIsRefreshing)
        {
            return;
        }
        else
        {
            mIsRefreshing = true;
        }

        GBExecutionPool.getExecutor().execute(new Runnable()
        {

            @Override
            public void run()
            {
                // Runs on the worker thread; mPageNo and the type are read when the task runs, not
                // when it was queued.
                String data = Constants
                        .getPostListData(Constants.getSessionId(BaseApplication.getAppContext()), String.valueOf(mPageNo), String.valueOf(mCurrentPostShowType.getValue()), Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
                final ServerResultBean<ResponseObject> result = DataManger.getInstance().getPostList(data);

                // The result is not applied if the fragment lost its view or activity while the
                // request ran.
                final Activity activity = getActivity();
                if (getView() == null || activity == null)
                    return;
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The view can still be destroyed between posting to the UI thread and
                        // this run.
                        if (getView() == null)
                            return;

                        PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
                        // Both indicators are stopped, whichever gesture started the request.
                        listView.stopRefresh();
                        listView.stopLoadMore();
                        mIsRefreshing = false;

                        if (result.isSuccess() && result.getData() != null)
                        {
                            if (mPageNo == 0)
                            {
                                getQuanziPostAdapter().setDataList(result.getData().getFeed_list());
                            }
                            else
                            {
                                getQuanziPostAdapter().addDatas(result.getData().getFeed_list());
                            }
                            // The divider is transparent when the list is empty, so an empty list
                            // shows no lines; 0.5 dp is converted to pixels for the height.
                            listView.setDivider(new ColorDrawable(getQuanziPostAdapter().getCount() == 0 ? Color.TRANSPARENT : getResources().getColor(R.color.color_239_239_239)));
                            listView.setDividerHeight(Utils.dip2px(getActivity(), 0.5f));
                            // Only the hot list has a pager; banners and dots are replaced on
                            // every successful response, later pages included.
                            if (mAutoScrollViewPager != null)
                            {
                                ArrayList<BannerBean> banners = result.getData().getBanners();
                                ((BannerPagerAdapter) mAutoScrollViewPager.getAdapter()).setBannerBeanList(banners);
                                mAutoScrollViewPager.startAutoScroll();
                                showPageDot(banners != null ? banners.size() : 0);
                            }
                        }
                        else
                        {
                            // Page 0 stays 0; a later page steps back so the next load-more asks
                            // for it again, e.g. page 3 fails, mPageNo becomes 2, and the next
                            // onLoadMore requests 3 again.
                            mPageNo = mPageNo == 0 ? 0 : --mPageNo;
                        }
                        // Load-more is re-enabled only when the adapter reports more data, and
                        // this also runs after a failure.
                        listView.setPullLoadEnable(getQuanziPostAdapter().isCanLoadMore());
                    }
                });

            }
        });
    }

    /**
     * 获取列表的adapter,还没有时创建并设置给列表
     */
    public QuanziPostAdapter getQuanziPostAdapter()
    {
        QuanziPostAdapter adapter;
        // Requires a created view; it is called from initView, onStart and UI-thread callbacks.
        PullToRefreshListView pullToRefreshListView = ((PullToRefreshListView) getView().findViewById(R.id.listView));
        // The first call creates and wires the adapter; later calls only find and return it.
        if (pullToRefreshListView.getAdapter() == null)
        {
            adapter = new QuanziPostAdapter(getActivity());
            pullToRefreshListView.setAdapter(adapter);
            pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, @SuppressWarnings("unused") View view, int position, long id)
                {
                    FeedInfoBean bean;

                    // The list position counts header rows; the code subtracts two on the hot list
                    // (the banner header is one) and one otherwise, so position 2 on hot maps to
                    // item 0.
                    if (mCurrentPostShowType == POST_SHOW_TYPE.TYPE_HOT)
                    {
                        bean = getQuanziPostAdapter().getItem(position - 2);
                    }
                    else
                    {
                        bean = getQuanziPostAdapter().getItem(position - 1);
                    }

                    if (bean != null)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putInt("post_id", bean.getFeed_id());
                        gotoPager(QuanziDetailFragment.class, bundle);
                    }
                }
            });

            adapter.setOnShareToPlatform(new QuanziPostAdapter.OnShareToPlatform()
            {
                @Override
                public void share(FeedInfoBean feedInfoBean)
                {
                    sharePost(feedInfoBean.getFeed_id());
                }
            });
        }
        else
        {
            Adapter listViewAdapter = pullToRefreshListView.getAdapter();
            // Once header views exist, ListView wraps the adapter in HeaderViewListAdapter, so it
            // is unwrapped to reach QuanziPostAdapter.
            if (listViewAdapter instanceof HeaderViewListAdapter)
            {
                adapter = (QuanziPostAdapter) ((HeaderViewListAdapter) listViewAdapter).getWrappedAdapter();
            }
            else
            {
                adapter = (QuanziPostAdapter) pullToRefreshListView.getAdapter();
            }
        }
        return adapter;
    }

    /**
     * Filled on the UI thread by sharePost and read by showShare when a platform is picked, so
     * they hold the last fetched post's share data.
     */
    private String mShareTitle;
    private String mShareUrl;
    private String mShareText;
    private String mShareImg;

    private void sharePost(final int feedId)
    {
        GBExecutionPool.getExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                String data = Constants.getPostDetail(Constants.getSessionId(BaseApplication.getAppContext()), "0", Constants.getDeviceIdentifier(
                        BaseApplication.getAppContext()), String.valueOf(feedId));
                // The share data is not taken from the adapter item; a detail request is made for
                // the tapped post's feed id.
                final ServerResultBean<ResponseObject> result = DataManger.getInstance().getPostDetail(data);
                final Activity activity = getActivity();
                if (getView() == null || activity == null)
                    return;

                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getView() == null)
                            return;

                        if (result.isSuccess() && result.getData() != null)
                        {
                            mShareTitle = result.getData().getShare_title();
                            mShareUrl = result.getData().getShare_url();
                            mShareText = result.getData().getShare_txt();
                            mShareImg = result.getData().getShare_img();
                            // The popup opens only when both title and link are present; otherwise
                            // the tap does nothing visible.
                            if (!TextUtils.isEmpty(mShareTitle) && !TextUtils.isEmpty(mShareUrl))
                            {
                                showSharePlatformPopWindow();
                            }
                        }
                    }
                });

            }
        });
    }


    private void showSharePlatformPopWindow()
    {
        SharePlatformPopWindow sharePlatformPopWindow = new SharePlatformPopWindow(getActivity(), new SharePlatformPopWindow.SharePlatformListener()
        {

            @Override
            public void onWeChatClicked()
            {
                showShare(getActivity(), "Wechat", true);
            }

            @Override
            public void onWechatMomentsClicked()
            {
                showShare(getActivity(), "WechatMoments", true);
            }

            @Override
            public void onSinaWeiboClicked()
            {
                showShare(getActivity(), "SinaWeibo", true);
            }

            @Override
            public void onCancelBtnClicked()
            {

            }
        });

        sharePlatformPopWindow.initView();
        // The popup is anchored to the bottom centre of this fragment's view.
        sharePlatformPopWindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void showShare(Context context, String plat, boolean showContentEdit)
    {
        OnekeyShare oks = new OnekeyShare();
        // All three platform handlers pass true, so the content edit page is shown, in dialog mode
        // as set below.
        oks.setSilent(!showContentEdit);
        if (plat != null)
        {
            oks.setPlatform(plat);
        }
        oks.setTheme(OnekeyShareTheme.CLASSIC);
        // 令编辑页面显示为Dialog模式
        oks.setDialogMode();
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();

        oks.setTitle(mShareTitle);

        // Weibo gets the link appended to its text instead of separate image and URL fields.
        if (plat.equalsIgnoreCase("SinaWeibo"))
        {
            oks.setText(mShareText + "\n" + mShareUrl);
        }
        else
        {
            oks.setText(mShareText);
            oks.setImageUrl(mShareImg);
            oks.setUrl(mShareUrl);
        }

        oks.show(context);
    }

    public void showPageDot(int size)
    {
        // The dots live in the R.id.ll layout found through the pager's parent in the banner
        // header; existing dots are removed first, so each call rebuilds the row.
        LinearLayout ll = (LinearLayout) ((View) mAutoScrollViewPager.getParent()).findViewById(R.id.ll);
        ll.removeAllViews();
        int dipWidth = Utils.dip2px(getActivity(), 6);
        LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(dipWidth, dipWidth);
        ll_params.leftMargin = Utils.dip2px(getActivity(), 7);
        // Each dot is 6 dp square; every dot after the first gets a 7 dp left margin, so the row
        // starts flush.
        for (int i = 0; i < size; i++)
        {

            View imageView = new View(getActivity());

            imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_dot));
            if (i == 0)
            {
                LinearLayout.LayoutParams ll_param2 = new LinearLayout.LayoutParams(dipWidth, dipWidth);
                ll.addView(imageView, ll_param2);
            }
            else
            {
                ll.addView(imageView, ll_params);
            }
        }

        // 没有banner时没有点可着色
        if (ll.getChildCount() == 0)
            return;

        // After a rebuild dot 0 has the selected color and all others the normal color, until
        // onPageSelected moves the highlight.
        GradientDrawable gradientDrawable = (GradientDrawable) ll.getChildAt(0).getBackground();
        gradientDrawable.setColor(getResources().getColor(R.color.color_194_158_103));
        for (int ii = 1; ii < ll.getChildCount(); ii++)
        {
            GradientDrawable gradientDrawable2 = (GradientDrawable) ll.getChildAt(ii).getBackground();
            gradientDrawable2.setColor(getResources().getColor(R.color.color_111_111_111));
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (mAutoScrollViewPager != null)
        {
            // Auto-scroll is stopped when the view is destroyed; the pager reference itself is
            // kept.
            mAutoScrollViewPager.stopAutoScroll();
        }
    }

}
