/*
 * Shows a paged pull-to-refresh list of like entries fetched with the session and device id, and
 * tapping an entry opens the detail page for its feed id. initView enables both refresh and
 * load-more; onStart loads page 0 while the adapter is empty; onRefresh and onLoadMore set
 * mListPageNo and call getLikeList. getLikeList fetches on a pool thread and applies the page on
 * the UI thread, replacing or appending according to its isLoadMore flag, then shows an
 * empty-state view when no rows remain. mIsRefrshing is checked by every entry point, so only one
 * request is started at a time.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.Toast;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.FeedUserBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.adapters.LikeMeAdapter;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.PullToRefreshListView;

//赞我的
public class LikeMeFragment extends BaseFragment implements PullToRefreshListView.PullToRefreshListener {
    private int mListPageNo;//列表页码
    private boolean mIsRefrshing;// 正在加载数据

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_like_me;
    }

    @Override
    protected void initView(View view) {
        //listView
        PullToRefreshListView listView = (PullToRefreshListView) view.findViewById(R.id.listView);
        listView.setPullRefreshEnable(true);//刷新
        // Load-more is enabled before any page has loaded; each successful response then sets it
        // from the adapter.
        listView.setPullLoadEnable(true);//加载
        listView.setPullToRefreshListViewListener(this);

        view.findViewById(R.id.ivBack).setOnClickListener(this);
        mListPageNo = 0;
        mIsRefrshing = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        //赞我的列表
        if (getLikeMeAdapter().getCount() == 0 && !mIsRefrshing) {
            mListPageNo = 0;
            getLikeList(false);
        }
    }

    /**
     * The first call creates and attaches the adapter and its click listener; later calls unwrap
     * the HeaderViewListAdapter that ListView uses once headers or footers are present.
     */
    public LikeMeAdapter getLikeMeAdapter() {
        final PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
        LikeMeAdapter adapter;
        if (listView.getAdapter() == null) {
            adapter = new LikeMeAdapter(getActivity());

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position - 1 treats row 0 as a header, and only a non-null item opens the
                    // detail page.
                    FeedUserBean message = getLikeMeAdapter().getItem(position - 1);
                    if (message != null) {
                        Bundle data = new Bundle();
                        data.putInt("post_id", message.getFeed_id());
                        gotoPager(QuanziDetailFragment.class, data);
                    }
                }
            });
        } else {
            if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                adapter = (LikeMeAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
            } else {
                adapter = (LikeMeAdapter) listView.getAdapter();
            }
        }
        return adapter;
    }

    //点击处理
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                goBack();
                break;
        }
    }

    @Override
    public void onRefresh() {
        if (!mIsRefrshing) {
            mListPageNo = 0;
            getLikeList(false);
        }
    }

    @Override
    public void onLoadMore() {
        if (!mIsRefrshing) {
            // The page advances before the request is made; the failure branch in getLikeList
            // steps it back.
            mListPageNo += 1;
            getLikeList(true);
        }
    }

    //请求列表并处理结果
    private void getLikeList(final boolean isLoadMore) {
        if (!mIsRefrshing) {
            mIsRefrshing = true;
            // Keeps the request from sending a negative page number.
            if (mListPageNo < 0) {
                mListPageNo = 0;
            }
            GBExecutionPool.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    //请求数据
                    String postData = Constants.getCommentLikeToMe(String.valueOf(mListPageNo), Constants.getDeviceIdentifier(BaseApplication.getAppContext()), Constants.getSessionId(BaseApplication.getAppContext()));
                    final ServerResultBean<ResponseObject> result = DataManger.getInstance().likeToMe(postData);
                    //回调
                    final Activity activity = getActivity();
                    // If the fragment lost its view or activity while the request ran, the result
                    // is dropped.
                    if (getView() != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the view can be destroyed between posting
                                // this runnable and running it.
                                if (getView() != null) {
                                    PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
                                    listView.stopRefresh();
                                    listView.stopLoadMore();
                                    // Cleared on both success and failure, so the next pull is
                                    // accepted either way.
                                    mIsRefrshing = false;

                                    if (result.isSuccess() && result.getData() != null) {
                                        if (!isLoadMore) {
                                            getLikeMeAdapter().setDataList(result.getData().getLike_list());
                                        } else {
                                            getLikeMeAdapter().addDatas(result.getData().getLike_list());
                                        }
                                        //列表底部可以是否加载下一页
                                        listView.setPullLoadEnable(getLikeMeAdapter().isCanLoadMore());
                                    } else {
                                        // A failed page 2 request returns to page 1 so the next
                                        // pull retries page 2; page 0 stays 0.
                                        mListPageNo = mListPageNo <= 0 ? 0 : mListPageNo - 1;
                                        Toast.makeText(BaseApplication.getAppContext(), result.getMsg(), Toast.LENGTH_SHORT).show();
                                    }
                                    // Runs after both success and failure, so a failed first load
                                    // with no rows still shows the no-data view, while any loaded
                                    // rows hide it.
                                    getView().findViewById(R.id.rlNoData).setVisibility(getLikeMeAdapter().getCount() == 0 ? View.VISIBLE : View.GONE);
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
