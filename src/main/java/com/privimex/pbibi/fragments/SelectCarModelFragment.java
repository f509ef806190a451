/*
 * Lists the car models of one series, whose id comes from the arguments, fetched on a background
 * executor with pull-down to refetch. Tapping a model stores its ModelInfoBean in DataManger's
 * shared data slot and goes back, where SelectCarBrandFragment picks it up in onHiddenChanged. The
 * fetched list is kept in a field, so a restart rebuilds the list without a new request.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.ModelInfoBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.adapters.ModelAdapter;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.PullToRefreshListView;

import java.util.ArrayList;

/**
 * 类名：选择车型
 */
public class SelectCarModelFragment extends BaseFragment {

    public static final String SERIES_ID = "seriesId";

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_select_model;
    }

    @Override
    protected void initView(View rootView) {
        PullToRefreshListView listView = (PullToRefreshListView) rootView.findViewById(R.id.listView);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        // Pulling down refetches models for the same mSeriesId, also when the first fetch failed
        // or found none.
        listView.setPullToRefreshListViewListener(new PullToRefreshListView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                getModelList();
            }

            @Override
            public void onLoadMore() {

            }
        });

        // A missing argument gives 0, which getModelList passes to getCarModel unchanged.
        mSeriesId = getArguments().getInt(SERIES_ID, 0);

        rootView.findViewById(R.id.ivBack).setOnClickListener(this);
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
    public void onStart() {
        super.onStart();
        // Only a missing or empty list leads to a fetch; a kept list is shown again directly.
        if (mModelList == null || mModelList.isEmpty()) {
            getModelList();
        } else {
            refreshModels();
        }
    }

    /**
     * 方法：刷新车型列表
     * 参数： 无
     * 返回值： 无
     */
    private void refreshModels() {
        // Nothing is drawn without a view or a non-empty list.
        if (getView() == null || mModelList == null || mModelList.isEmpty()) {
            return;
        }

        final PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
        listView.stopRefresh();

        // A new adapter is set on every refresh, and row positions are one past the list index, so
        // tapping position 1 selects mModelList index 0.
        final ModelAdapter adapter = new ModelAdapter(getActivity());
        adapter.setDataList(mModelList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // position 0 为列表头
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 1) {
                    ModelInfoBean selectModel = adapter.getItem(position - 1);
                    // The chosen model travels back through DataManger's single data slot,
                    // replacing whatever was stored there.
                    DataManger.getInstance().setData(selectModel);
                    goBack();
                }
            }
        });
    }

    /**
     * 方法：获取车型列表
     * 参数： 无
     * 默认: 调接口获取车型列表并刷新车型列表
     * 返回值： 无
     */
    private void getModelList() {
        GBExecutionPool.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                String data = Constants.getCarModel(Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
                final ServerResultBean<ResponseObject> result = DataManger.getInstance().getCarModel(data, mSeriesId);

                final Activity activity = getActivity();
                // The view is checked both on the worker thread and again inside the posted
                // runnable, because the fragment can lose it in between.
                if (getView() != null && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() != null) {
                                PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
                                listView.stopRefresh();

                                // A failed or empty reply only stops the spinner; mModelList keeps
                                // its earlier contents.
                                if (result.isSuccess() && result.getData() != null) {
                                    mModelList = result.getData().getModel_list();
                                    refreshModels();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private ArrayList<ModelInfoBean> mModelList;
    private int mSeriesId;
}
