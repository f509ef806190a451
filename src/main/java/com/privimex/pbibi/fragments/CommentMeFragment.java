/*
 * Shows a paged list of comments fetched from the server, with pull-to-refresh reloading page 0
 * and load-more asking for the next page. getComments runs the DataManger request on a
 * GBExecutionPool thread, then moves back to the UI thread to stop the pull indicators, fill or
 * extend the adapter, and toggle the empty-state view. mListPageNo and mIsRefrshing are shared
 * between these steps: the flag lets only one request run at a time, and a failed request winds
 * the page number back. The adapter is created lazily by getCommentMeAdapter, which also wires
 * item clicks to QuanziDetailFragment.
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
import com.beans.CommentInfoBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.adapters.CommentMeAdapter;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.PullToRefreshListView;

public class CommentMeFragment extends BaseFragment implements PullToRefreshListView.PullToRefreshListener {

    /**
     * Zero-based page asked for next: load-more raises it before the request and a failure lowers
     * it again.
     */
    private int mListPageNo;

    /**
     * True from the moment a request is dispatched until its UI-thread callback runs, so refresh
     * and load-more calls during that time are ignored.
     */
    private boolean mIsRefrshing;

    protected int getLayoutId() {
        return R.layout.fragment_comment_me;
    }

    @Override
    protected void initView(View view) {
        PullToRefreshListView pullToRefreshListView = (PullToRefreshListView)view.findViewById(R.id.listView);
        pullToRefreshListView.setPullRefreshEnable(true);
        pullToRefreshListView.setPullLoadEnable(true);
        pullToRefreshListView.setPullToRefreshListViewListener(this);
        view.findViewById(R.id.ivBack).setOnClickListener(this);
        mListPageNo = 0;
        mIsRefrshing = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads page 0 only when the adapter is empty, so coming back to this page keeps the list
        // already shown.
        if(getCommentMeAdapter().getCount() == 0 && !mIsRefrshing){
            mListPageNo = 0;
            getComments(false);
        }
    }

    /**
     * Creates the adapter and click listener on first use; after that, returns the existing
     * adapter, unwrapping it when the list holds it inside a HeaderViewListAdapter.
     */
    public CommentMeAdapter getCommentMeAdapter() {
        CommentMeAdapter commentMeAdapter = null;
        PullToRefreshListView listView =
                (PullToRefreshListView)getView().findViewById(R.id.listView);
        if (listView.getAdapter() == null) {
            commentMeAdapter = new CommentMeAdapter(getActivity());
            listView.setAdapter(commentMeAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int postion, long l) {
                    // The list's row positions run one ahead of the adapter's items, so one is
                    // subtracted before lookup. Only a non-null item opens the post detail, keyed
                    // by its feed id.
                    CommentInfoBean commentInfo = getCommentMeAdapter().getItem(postion - 1);
                    if (commentInfo != null){
                        Bundle args = new Bundle();
                        args.putInt("post_id", commentInfo.getFeed_id());
                        gotoPager(QuanziDetailFragment.class, args);
                    }
                }
            });
        } else {
            Adapter adapter = listView.getAdapter();
            if (adapter instanceof HeaderViewListAdapter) {
                commentMeAdapter = (CommentMeAdapter)((HeaderViewListAdapter)adapter).getWrappedAdapter();
            }else{
                commentMeAdapter = (CommentMeAdapter) listView.getAdapter();
            }
        }
        return commentMeAdapter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                goBack();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        if (!mIsRefrshing) {
            // A refresh always restarts at page 0, and the result replaces the list rather than
            // extending it.
            mListPageNo = 0;
            getComments(false);
        }
    }

    @Override
    public void onLoadMore() {
        if (!mIsRefrshing) {
            // The page is advanced before the request. If the request fails, the callback undoes
            // this: page 3 failing returns the counter to 2, so the next load-more retries page 3.
            mListPageNo++;
            getComments(true);
        }
    }

    private void getComments(final boolean isLoadMore) {
        if(!mIsRefrshing){
            mIsRefrshing = true;
            // Clamps a negative page number to 0 before it is sent.
            mListPageNo = mListPageNo < 0 ? 0 : mListPageNo;
            GBExecutionPool.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Builds the request from the page number, the device identifier and the
                    // session id; the request itself runs off the UI thread.
                    String params = Constants.getCommentLikeToMe(String.valueOf(mListPageNo),
                            Constants.getDeviceIdentifier(BaseApplication.getAppContext()),
                            Constants.getSessionId(BaseApplication.getAppContext()));
                    final ServerResultBean<ResponseObject> result = DataManger.getInstance().commentToMe(params);
                    final Activity activity = getActivity();
                    // Skips the UI update entirely when the fragment has lost its view or activity
                    // while the request ran.
                    if (getView() != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the view can disappear between posting
                                // this runnable and its running.
                                if(getView() != null){
                                    PullToRefreshListView listView =
                                            (PullToRefreshListView)getView().findViewById(R.id.listView);
                                    listView.stopRefresh();
                                    listView.stopLoadMore();
                                    mIsRefrshing = false;
                                    if(result.isSuccess() && result.getData() != null){
                                        if(!isLoadMore){
                                            getCommentMeAdapter().setDataList(result.getData().getComment_list());
                                        }else{
                                            getCommentMeAdapter().addDatas(result.getData().getComment_list());
                                        }
                                        // Load-more stays enabled only while the adapter reports
                                        // more items can be fetched.
                                        listView.setPullLoadEnable(getCommentMeAdapter().isCanLoadMore());
                                    } else{
                                        // Steps the page back by one but never below 0, then shows
                                        // the server's message.
                                        mListPageNo = mListPageNo <=0 ? 0 : mListPageNo-1;
                                        Toast.makeText(BaseApplication.getAppContext(), result.getMsg(),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    // The empty-state view follows the adapter count after both
                                    // success and failure, so a failed first load shows it.
                                    getView().findViewById(R.id.rlNoData).setVisibility(
                                            (getCommentMeAdapter().getCount()==0) ? View.VISIBLE : View.GONE);
                                }
                            }
                        });
                    }
                }
            });
        }

    }
}
