/*
 * Shows the user's collected cars in a pull-to-refresh list, fetched from the server one page at a
 * time. onStart, onRefresh and onLoadMore all lead to getCarList, which sends the request on a
 * worker thread and applies the result on the UI thread. mIsRefrshing allows one request in flight
 * at a time. mCarListPageNo holds the page to ask for: a refresh resets it to 0 and a load-more
 * adds one. Tapping a row opens that car's detail page.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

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

public class MyCollectionFragment extends BaseFragment implements PullToRefreshListView.PullToRefreshListener {

    /**
     * True from the moment a request is sent until its result reaches the UI thread. Every entry
     * point checks it, so overlapping pulls are ignored rather than queued.
     */
    private boolean mIsRefrshing;
    /**
     * Zero-based page index sent with each request; it is stepped back by one when a request
     * fails.
     */
    private int mCarListPageNo;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_collection;
    }

    @Override
    protected void initView(View rootView) {
        ((TextView)rootView.findViewById(R.id.tvTitle)).setText(getString(R.string.my_collect));
        PullToRefreshListView listView = (PullToRefreshListView)rootView.findViewById(R.id.listView);
        listView.setPullRefreshEnable(true);
        // Load-more stays off until a successful response shows that more pages are available.
        listView.setPullLoadEnable(false);
        listView.setPullToRefreshListViewListener(this);
        rootView.findViewById(R.id.ivBack).setOnClickListener(this);

        mIsRefrshing = false;
        mCarListPageNo = 0;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads only when the list is empty, so returning to this page keeps the rows already
        // shown instead of reloading them.
        if (getCarItemAdapter().getCount() == 0 && !mIsRefrshing) {
            mCarListPageNo = 0;
            getCarList(false);
        }
    }

    /**
     * On the first call this creates the adapter and the row click listener; later calls fetch the
     * adapter back. It is unwrapped when the list view wraps it in HeaderViewListAdapter because
     * of header or footer views. getView must not be null here.
     */
    public CarItemAdapter getCarItemAdapter() {
        PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
        CarItemAdapter carItemAdapter;
        if (listView.getAdapter() == null) {
            carItemAdapter = new CarItemAdapter(getActivity());
            listView.setAdapter(carItemAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions are shifted by one to skip the header row at position 0. A null
                    // item opens nothing.
                    ResponCarListBean carItemBean = getCarItemAdapter().getItem(position - 1);
                    if (carItemBean != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("car_id", carItemBean.getCar_info().getCar_id());
                        gotoPager(CarDetailFragment.class, bundle);
                    }
                }
            });
        } else {
            if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                carItemAdapter = (CarItemAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
            } else {
                carItemAdapter = (CarItemAdapter) listView.getAdapter();
            }
        }
        return carItemAdapter;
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
            // A refresh always restarts from page 0 and replaces the list.
            mCarListPageNo = 0;
            getCarList(false);
        }
    }

    @Override
    public void onLoadMore() {
        if (!mIsRefrshing) {
            // The page is advanced before the request is sent, and the UI-thread callback steps it
            // back if the request fails.
            mCarListPageNo += 1;
            getCarList(true);
        }
    }

    private void getCarList(final boolean isLoadMore) {
        if (!mIsRefrshing) {
            mIsRefrshing = true;
            // Keeps the requested page at 0 or above.
            if (mCarListPageNo < 0) {
                mCarListPageNo = 0;
            }
            GBExecutionPool.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // mCarListPageNo is read here on the worker thread, after the caller has
                    // already set it.
                    String data = Constants.getMyCollectionData(Constants.getSessionId(BaseApplication.getAppContext()), String.valueOf(mCarListPageNo), Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
                    final ServerResultBean<ResponseObject> result = DataManger.getInstance().getMyCollectionCar(data);

                    final Activity activity = getActivity();
                    // If the view or the activity is gone, the result is dropped.
                    if (getView() != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() != null) {
                                    PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
                                    // Both indicators are stopped whichever kind of request this
                                    // was. The flag is cleared before the result is checked, so a
                                    // failed request still lets the next one start.
                                    listView.stopRefresh();
                                    listView.stopLoadMore();
                                    mIsRefrshing = false;

                                    if (result.isSuccess() && result.getData() != null) {
                                        // A refresh replaces the rows; a load-more appends the new
                                        // page to them.
                                        if (!isLoadMore) {
                                            getCarItemAdapter().setDataList(result.getData().getCar_list());
                                        } else {
                                            getCarItemAdapter().addDatas(result.getData().getCar_list());
                                        }
                                        // An empty list gets a transparent divider (color 0) and a
                                        // non-empty list gets the color_239_239_239 resource. The
                                        // 0.5 dp height is converted to pixels.
                                        listView.setDivider(new ColorDrawable(getCarItemAdapter().getCount() == 0 ? 0 : getResources().getColor(R.color.color_239_239_239)));
                                        listView.setDividerHeight(Utils.dip2px(getActivity(), 0.5f));
                                        // Pages are taken to hold 10 items: 20 items keeps
                                        // load-more on, while 23 means a short last page and turns
                                        // it off, as does an empty list.
                                        listView.setPullLoadEnable(getCarItemAdapter().isCanLoadMore());
                                    } else {
                                        // Stepping back keeps the next load-more on the same page.
                                        // For example, if page 2 fails the index returns to 1, and
                                        // the next onLoadMore raises it to 2 again; a failed page
                                        // 0 stays at 0.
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
