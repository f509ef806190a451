/*
 * Shows the visited-car history as a paged pull-to-refresh list and opens a car's detail page when
 * a row is tapped. initView sets up the list, onStart loads page 0 while the adapter is empty, and
 * onRefresh and onLoadMore reset or advance mCarListPageNo before calling getCarList. getCarList
 * fetches one page on a pool thread and posts the result back to the UI thread, where it either
 * replaces or extends the adapter data. mIsRefrshing is checked by every entry point, so a pull
 * made during a load starts nothing.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.ResponCarListBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.adapters.CarItemAdapter;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.PullToRefreshListView;

//访问历史
public class HistoryFragment extends BaseFragment implements PullToRefreshListView.PullToRefreshListener {
    /**
     * True from the moment getCarList submits a request until its UI-thread callback runs; while
     * it is set, refresh, load-more and onStart requests are ignored.
     */
    private boolean mIsRefrshing;
    /**
     * Zero-based page number sent to the server; onLoadMore advances it and a failed load steps it
     * back by one.
     */
    private int mCarListPageNo;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_history;
    }

    @Override
    protected void initView(View view) {
        //listView
        PullToRefreshListView listView = (PullToRefreshListView) view.findViewById(R.id.listView);
        listView.setPullRefreshEnable(true);
        // Load-more stays off until the first successful response decides it in getCarList.
        listView.setPullLoadEnable(false);
        listView.setPullToRefreshListViewListener(this);

        view.findViewById(R.id.ivBack).setOnClickListener(this);

        //参数
        mIsRefrshing = false;//正在加载car列表
        mCarListPageNo = 0;//列表页码
    }

    @Override
    public void onStart() {
        super.onStart();
        //获取车辆列表
        if (getCarItemAdapter().getCount() == 0 && !mIsRefrshing) {
            mCarListPageNo = 0;//访问第一页列表
            getCarList(false);
        }
    }

    /**
     * The first call creates and attaches the adapter and its click listener; later calls return
     * the existing one. Once a ListView has header or footer views it wraps its adapter in a
     * HeaderViewListAdapter, so the CarItemAdapter is unwrapped before the cast.
     */
    public CarItemAdapter getCarItemAdapter() {
        final PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
        CarItemAdapter adapter;
        if (listView.getAdapter() == null) {
            adapter = new CarItemAdapter(getActivity());

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Row 0 is treated as a header, so list position 3 maps to adapter item 2.
                    ResponCarListBean car = getCarItemAdapter().getItem(position - 1);
                    if (car != null) {
                        Bundle data = new Bundle();
                        data.putString("car_id", car.getCar_info().getCar_id());
                        gotoPager(CarDetailFragment.class, data);
                    }
                }
            });
        } else {
            if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                adapter = (CarItemAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
            } else {
                adapter = (CarItemAdapter) listView.getAdapter();
            }
        }
        return adapter;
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
            // A refresh always restarts at page 0 and replaces the data, because isLoadMore is
            // false.
            mCarListPageNo = 0;
            getCarList(false);
        }
    }

    @Override
    public void onLoadMore() {
        if (!mIsRefrshing) {
            // The page advances before the request is made; if the request fails, the callback
            // steps it back.
            mCarListPageNo += 1;
            getCarList(true);
        }
    }

    /**
     * isLoadMore chooses whether the returned page is appended or replaces the list. The network
     * call runs off the UI thread, and mCarListPageNo is read inside the runnable when the request
     * body is built.
     */
    private void getCarList(final boolean isLoadMore) {
        if (!mIsRefrshing) {
            mIsRefrshing = true;
            if (mCarListPageNo < 0) mCarListPageNo = 0;
            GBExecutionPool.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    //请求数据
                    String postData = Constants.getVisitHistoryData(Constants.getSessionId(BaseApplication.getAppContext()), String.valueOf(mCarListPageNo), Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
                    final ServerResultBean<ResponseObject> result = DataManger.getInstance().getVisitCarList(postData);
                    //回调
                    final Activity activity = getActivity();
                    // The fragment may have been detached while the request ran; without a view or
                    // activity the result is dropped.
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
                                            getCarItemAdapter().setDataList(result.getData().getCar_list());
                                        } else {
                                            getCarItemAdapter().addDatas(result.getData().getCar_list());
                                        }
                                        //分割线
                                        listView.setDivider(new ColorDrawable(getCarItemAdapter().getCount() == 0 ? 0 : getResources().getColor(R.color.color_239_239_239)));//分割线颜色
                                        listView.setDividerHeight(Utils.dip2px(getActivity(), 0.5f));//分割线高度
                                        //是否可以上拉加载
                                        boolean isCanLoadMore = getCarItemAdapter().isCanLoadMore() && !Utils.isListNullOrEmpty(result.getData().getCar_list());
                                        listView.setPullLoadEnable(isCanLoadMore);
                                    } else {
                                        // Undoes the advance made by onLoadMore: a failed page 3
                                        // request leaves the page at 2, so the next pull asks for
                                        // page 3 again; page 0 stays 0.
                                        mCarListPageNo = mCarListPageNo > 0 ? mCarListPageNo - 1 : 0;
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
