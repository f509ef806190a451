/*
 * Lists the users who liked one feed post, chosen by the post_id argument, with pull-to-refresh
 * and paging, and opens a user's profile on tap when someone is logged in. initView installs the
 * adapter and listener and reads the post id; onStart loads page 0 while the list is empty;
 * onRefresh and onLoadMore set mPage and call getLikeList. getLikeList fetches on a pool thread
 * and applies the page on the UI thread, using mPage itself to decide between replacing and
 * appending. mIsRefrshing is checked by every entry point, so a pull made during a load starts
 * nothing.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.Toast;

import com.bean.ResponseObject2;
import com.bean.ServerResultBean;
import com.beans.UserInfoBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.adapters.FriendShipAdapter;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.PullToRefreshListView;

public class LikeListFragment extends BaseFragment implements PullToRefreshListView.PullToRefreshListener {
    private int mPage;//列表页码
    private int mFeedId;//朋友圈id
    private boolean mIsRefrshing;//是否正在加载数据

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_like_list;
    }

    @Override
    protected void initView(View view) {
        view.findViewById(R.id.ivBack).setOnClickListener(this);
        // Called here so that the adapter and item click listener are attached before any data
        // arrives; this call also sets the pull flags.
        getFriendShipAdapter();
        ((PullToRefreshListView) view.findViewById(R.id.listView)).setPullToRefreshListViewListener(this);
        mIsRefrshing = false;
        mPage = 0;
        // Defaults to 0 when the argument is absent; it is sent with every page request.
        mFeedId = getArguments().getInt("post_id", 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getFriendShipAdapter().getCount() == 0 && !mIsRefrshing) {
            mPage = 0;
            getLikeList();
        }
    }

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
            mPage = 0;
            getLikeList();
        }
    }

    @Override
    public void onLoadMore() {
        if (!mIsRefrshing) {
            // The page advances before the request is made; the failure branch steps it back.
            mPage += 1;
            getLikeList();
        }
    }

    /**
     * Every call turns pull-to-refresh on and load-more off, so a caller that wants load-more must
     * enable it afterwards, as the result callback does. The first call creates and attaches the
     * adapter; later calls unwrap the HeaderViewListAdapter that ListView uses once headers or
     * footers are added.
     */
    public FriendShipAdapter getFriendShipAdapter() {
        final PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
        //是否可以下拉刷新
        listView.setPullRefreshEnable(true);
        //是否可以上拉加载一页
        listView.setPullLoadEnable(false);

        FriendShipAdapter adapter;
        if (listView.getAdapter() == null) {
            adapter = new FriendShipAdapter(getActivity());
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Profiles open only for a logged-in user; otherwise a short toast asks the
                    // user to log in.
                    if (!DataManger.getInstance().isUserLogin()) {
                        Toast.makeText(getActivity(), getString(R.string.please_login_first), Toast.LENGTH_SHORT).show();
                    } else {
                        //他人资料
                        UserInfoBean user = getFriendShipAdapter().getItem(position - 1);
                        Bundle data = new Bundle();
                        data.putInt("user_id", user.getUser_id());
                        gotoPager(OtherUserFragment.class, data);
                    }
                }
            });
        } else {
            if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                adapter = (FriendShipAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
            } else {
                adapter = (FriendShipAdapter) listView.getAdapter();
            }
        }
        return adapter;
    }

    private void getLikeList() {
        if (!mIsRefrshing) {
            mIsRefrshing = true;
            // Keeps the request from sending a negative page number.
            if (mPage < 0) mPage = 0;
            GBExecutionPool.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    //请求数据
                    String postData = Constants.getLikeListData(Constants.getSessionId(BaseApplication.getAppContext()), String.valueOf(mPage), Constants.getDeviceIdentifier(BaseApplication.getAppContext()), String.valueOf(mFeedId));
                    final ServerResultBean<ResponseObject2> result = DataManger.getInstance().getLikeList(postData);
                    //回调
                    final Activity activity = getActivity();
                    // Without a view or activity, for example after the fragment is detached
                    // during the request, the result is dropped.
                    if (getView() != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() != null) {
                                    PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
                                    listView.stopRefresh();
                                    listView.stopLoadMore();
                                    // Cleared on both success and failure, so the next pull is
                                    // accepted either way.
                                    mIsRefrshing = false;

                                    if (result.isSuccess() && result.getData() != null) {
                                        // Page 0 replaces the list, later pages are appended.
                                        if (mPage == 0) {
                                            getFriendShipAdapter().setDataList(result.getData().getLike_list());
                                        } else {
                                            getFriendShipAdapter().addDatas(result.getData().getLike_list());
                                        }
                                        //列表底部可以是否加载下一页
                                        listView.setPullLoadEnable(getFriendShipAdapter().isCanLoadMore());
                                    } else {
                                        // A failed page 2 request returns mPage to 1, and a failed
                                        // page 0 request drops to -1 and is clamped to 0; the
                                        // server's message is then shown as a toast.
                                        mPage -= 1;
                                        mPage = mPage < 0 ? 0 : mPage;
                                        Toast.makeText(BaseApplication.getAppContext(), result.getMsg(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
