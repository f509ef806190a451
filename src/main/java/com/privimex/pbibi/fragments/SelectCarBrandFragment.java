/*
 * Lets the user pick a car brand and then a series, and then either opens the model picker or
 * creates or updates a dream car on the server, depending on the select type passed in the
 * arguments. Brands arrive from a background request as a sorted map from an index letter to brand
 * lists. The map is flattened into one list, with a row of letter tabs that jump within it.
 * Tapping a brand shows a series overlay that loads that brand's series. Results travel back
 * through DataManger's shared data slot: a ModelInfoBean left there by the model picker is wrapped
 * with the chosen brand and series into a CarInfoBean before going back.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.BrandInfoBean;
import com.beans.CarInfoBean;
import com.beans.DreamCarInfoBean;
import com.beans.ModelInfoBean;
import com.beans.SeriesInfoBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.adapters.BrandAdapter;
import com.privimex.pbibi.adapters.SeriesAdapter;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * 类名：选择品牌界面
 */
public class SelectCarBrandFragment extends BaseFragment {
    /**
     * 选择类型，包括选择梦想车型、选择发帖车型
     */
    public static final String SELECT_TYPE = "select_type";

    /**
     * 选择车型，用于梦想车型
     */
    public static final int SELECT_FOR_CREATE_DREAM_CAR = 0;

    /**
     * 选择车型，用于发帖子
     */
    public static final int SELECT_FOR_SALE_CAR = 1;

    /**
     * 选择车型，用于更新梦想车型
     */
    public static final int SELECT_FOR_UPDATE_DREAM_CAR = 2;

    /**
     * One of the three SELECT_FOR_* values, read in initView and falling back to
     * SELECT_FOR_CREATE_DREAM_CAR when the argument is absent; it decides what a series tap does
     * in showSelectSeriesView.
     */
    private int mSelectType;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_select_brand;
    }

    @Override
    protected void initView(View rootView) {
        // Both lists only allow pull-down refresh, with no loading more at the bottom; their
        // refresh listeners are attached later, in refreshBrands and showSelectSeriesView.
        PullToRefreshListView listView = (PullToRefreshListView) rootView.findViewById(R.id.listViewBrands);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);

        listView = (PullToRefreshListView) rootView.findViewById(R.id.listViewCarSeries);
        listView.stopRefresh();
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);

        // The dream car id is read only for updates and becomes 0 when "car_id" is absent;
        // updateDreamCar sends it to the server.
        mSelectType = getArguments().getInt(SELECT_TYPE, SELECT_FOR_CREATE_DREAM_CAR);
        if (mSelectType == SELECT_FOR_UPDATE_DREAM_CAR) {
            mDreamCarId = getArguments().getInt("car_id", 0);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onStart() {
        super.onStart();
        // A missing or empty map means the first start or a failed fetch, so the brands are
        // fetched; otherwise the list is rebuilt from the kept map without a request.
        if (mAllBrands == null || mAllBrands.isEmpty()) {
            getBrandList();
        } else {
            refreshBrands();
        }

        // Calling onHiddenChanged(false) here checks DataManger's slot for a model chosen in
        // SelectCarModelFragment even when no hide or show event fires; onHiddenChanged itself
        // tests isHidden().
        if (DataManger.getInstance().getData() != null) {
            onHiddenChanged(false);
        }
    }

    @Override
    public synchronized void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!isHidden()) {
            // 切换到本界面，查看是否需要跳转界面
            Object data = DataManger.getInstance().getData();
            // Only a ModelInfoBean, as stored by SelectCarModelFragment on a tap, triggers going
            // back; it is replaced by the CarInfoBean, so a later call finds no ModelInfoBean and
            // does not go back twice.
            if (data != null && data instanceof ModelInfoBean) {
                // 每选择车型之后跳转到本界面就需要跳到他前一个界面
                CarInfoBean carInfoBean = new CarInfoBean();
                carInfoBean.setBrand_info(mSelectBrand);
                carInfoBean.setSeries_info(mSelectSeries);
                carInfoBean.setModel_info((ModelInfoBean) data);
                DataManger.getInstance().setData(carInfoBean);

                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        goBack();
                    }
                }, 300L);
            }
        }
    }

    /**
     * 方法：刷新品牌
     */
    private void refreshBrands() {
        // Nothing is rebuilt without a view or a non-empty map.
        if (getView() == null || mAllBrands == null || mAllBrands.isEmpty()) {
            return;
        }

        Set<Map.Entry<String, ArrayList<BrandInfoBean>>> entrySet = mAllBrands.entrySet();
        Iterator<Map.Entry<String, ArrayList<BrandInfoBean>>> it = entrySet.iterator();
        final ArrayList<BrandInfoBean> brandList = new ArrayList<BrandInfoBean>();
        ArrayList<String> charList = new ArrayList<String>();
        // A SortedMap iterates in ascending key order, so brandList holds the brands grouped by
        // key and charList holds each key once in the same order; keys "A" with 2 brands and "B"
        // with 3 give a 5-item brandList with A's brands first and charList ["A","B"].
        while (it.hasNext()) {
            Map.Entry<String, ArrayList<BrandInfoBean>> entry = it.next();
            ArrayList<BrandInfoBean> list = entry.getValue();
            for (BrandInfoBean brandInfo : list) {
                // Each brand is stamped with its group key so that a letter tab can find the first
                // brand of its group; the beans changed are the ones held in mAllBrands.
                brandInfo.setAbbre(entry.getKey());
            }
            brandList.addAll(list);

            charList.add(entry.getKey());
        }

        final PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listViewBrands);

        listView.stopRefresh();
        // Pulling down refetches the whole brand map; on success getBrandList calls this method
        // again, which sets a fresh adapter and rebuilds the letter row.
        listView.setPullToRefreshListViewListener(new PullToRefreshListView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                getBrandList();
            }

            @Override
            public void onLoadMore() {

            }
        });

        // 创建适配器
        final BrandAdapter adapter = new BrandAdapter(getActivity());
        adapter.setDataList(brandList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // 具体条目点击事件触发的方法，position 0 为列表头
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The brand index is position - 1, so tapping position 3 selects brandList index
                // 2.
                if (position >= 1) {
                    mSelectBrand = adapter.getItem(position - 1);
                    showSelectSeriesView(mSelectBrand);
                }
            }
        });

        // 创建顶部tab选项卡
        LinearLayout llChars = (LinearLayout) getView().findViewById(R.id.llChars);
        // Old tabs are removed first so that each refresh does not add a duplicate row of letters.
        llChars.removeAllViews();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (String str : charList) {
            TextView tvChar = new TextView(getActivity());
            tvChar.setTextSize(14);
            tvChar.setTextColor(getResources().getColor(R.color.color_53_54_55));
            tvChar.setText(str);
            // 将TextView添加到LinearLayout上
            llChars.addView(tvChar, lp);

            // 把字母存到View当中
            tvChar.setTag(str);
            // 给TextView添加点击事件
            tvChar.setOnClickListener(new View.OnClickListener() {
                // 当选项卡点击时调用
                @Override
                public void onClick(View v) {
                    int size = brandList.size();
                    // 使用TextView.setTag()方法存储数据
                    String str = (String) v.getTag();
                    // 找到对应的条目的位置
                    for (int i = 0; i < size; i++) {
                        BrandInfoBean brandInfoBean = brandList.get(i);
                        // Because brandList is grouped by key, the first match is the start of
                        // that letter's group; with the example above, tapping "B" matches at i =
                        // 2 and selects list position 3, one past the header.
                        if (str.equals(brandInfoBean.getAbbre())) {
                            // 去到对应的item
                            listView.setSelection(i + 1);
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * 方法：显示选择车系界面
     * 参数：brandInfo 品牌详情
     * 返回值： 无
     */
    private void showSelectSeriesView(final BrandInfoBean brandInfo) {
        if (getView() == null) {
            return;
        }

        // The overlay stays in the layout and is only switched between visible and gone; each
        // brand tap gives it a new adapter and listeners bound to that brand.
        final View selectSeriesView = getView().findViewById(R.id.rlSelectSeries);
        selectSeriesView.setVisibility(View.VISIBLE);

        final PullToRefreshListView listView = (PullToRefreshListView) selectSeriesView.findViewById(R.id.listViewCarSeries);
        listView.stopRefresh();
        listView.setPullToRefreshListViewListener(new PullToRefreshListView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                getSeriesListId(brandInfo.getBrand_id());
            }

            @Override
            public void onLoadMore() {

            }
        });

        // An empty adapter is set at once so that the previous brand's series are not shown while
        // getSeriesListId waits for the server.
        final SeriesAdapter adapter = new SeriesAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PullToRefreshListView listView = (PullToRefreshListView) selectSeriesView.findViewById(R.id.listViewCarSeries);
                listView.stopRefresh();
                // The overlay closes on any row tap, header included, before the tapped position
                // is checked.
                selectSeriesView.setVisibility(View.GONE);

                if (position >= 1) {
                    // mSelectSeries is kept for onHiddenChanged, which joins it with the brand and
                    // the model chosen later; SELECT_FOR_SALE_CAR opens the model picker,
                    // SELECT_FOR_CREATE_DREAM_CAR creates at once, and any other value,
                    // SELECT_FOR_UPDATE_DREAM_CAR included, updates the dream car mDreamCarId.
                    mSelectSeries = adapter.getItem(position - 1);

                    // 选择了车系，选择车型界面
                    if (mSelectType == SELECT_FOR_SALE_CAR) {
                        Bundle args = new Bundle();
                        args.putInt(SelectCarModelFragment.SERIES_ID, mSelectSeries.getSeries_id());
                        gotoPager(SelectCarModelFragment.class, args);
                    } else if (mSelectType == SELECT_FOR_CREATE_DREAM_CAR) {
                        // 直接创建梦想车型
                        createDreamCar(brandInfo.getBrand_id(), mSelectSeries.getSeries_id());
                    } else {
                        // 更新梦想车型
                        updateDreamCar(brandInfo.getBrand_id(), mSelectSeries.getSeries_id());
                    }
                }
            }
        });
        // The fetch starts only after the overlay is visible and its adapter is set, because
        // getSeriesListId fills the list only while the overlay is visible.
        getSeriesListId(brandInfo.getBrand_id());

        // 点击消失
        selectSeriesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the overlay outside the list closes it, first ending any refresh
                // spinner still shown on the series list.
                PullToRefreshListView listView = (PullToRefreshListView) selectSeriesView.findViewById(R.id.listViewCarSeries);
                listView.stopRefresh();
                v.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 方法：创建梦想车型
     * 参数： brandId 品牌序号的id，从BrandInfoBean中获得
     *       seriesId 车系序号的id，从SeriesInfoBean中获得
     * 返回值： 无
     */
    private void createDreamCar(final int brandId, final int seriesId) {
        // The request runs on the shared executor off the UI thread, and its result is handed back
        // with runOnUiThread.
        GBExecutionPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The request is built from the session id, series id, brand id and device
                // identifier, with the ids turned into strings.
                String data = Constants.getCreateDreamCarData(Constants.getSessionId(BaseApplication.getAppContext()), String.valueOf(seriesId),
                        String.valueOf(brandId),Constants.getDeviceIdentifier(BaseApplication.getAppContext()),"");
                final ServerResultBean<ResponseObject> result = DataManger.getInstance().createDreamCar(data);

                // A refused request shows the server's message and stays here. Otherwise an empty
                // DreamCarInfoBean is placed in DataManger before going back. Nothing is done if
                // the fragment has lost its activity or its view.
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() == null) return;
                            if (!result.isSuccess()) {
                                Toast.makeText(BaseApplication.getAppContext(), result.getMsg(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            DataManger.getInstance().setData(new DreamCarInfoBean());
                            goBack();
                        }
                    });
                }
            }
        });
    }

    /**
     * 方法：更新梦想车型
     * 参数： brandId 品牌序号的id，从BrandInfoBean中获得
     *       seriesId 车系序号的id，从SeriesInfoBean中获得
     * 返回值： 无
     */
    private void updateDreamCar(final int brandId, final int seriesId) {
        GBExecutionPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Unlike createDreamCar, the request also carries mDreamCarId as a string, which
                // is "0" when initView found no "car_id" argument.
                String data = Constants.getDreamCarUpdateDate(Constants.getSessionId(BaseApplication.getAppContext())
                        , String.valueOf(seriesId),String.valueOf(brandId),
                        Constants.getDeviceIdentifier(BaseApplication.getAppContext()),String.valueOf(mDreamCarId));
                final ServerResultBean<DreamCarInfoBean> result = DataManger.getInstance().updateDreamCar(data);

                // Same handling as in createDreamCar: a refused request toasts the server message
                // and stays here, and success places an empty DreamCarInfoBean in DataManger
                // before going back; the returned bean is not passed on.
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() == null) return;
                            if (!result.isSuccess()) {
                                Toast.makeText(BaseApplication.getAppContext(), result.getMsg(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            DataManger.getInstance().setData(new DreamCarInfoBean());
                            goBack();
                        }
                    });
                }
            }
        });
    }

    /**
     * 方法：根据品牌id获取车系列表
     * 参数： brandId 品牌序号的id，从BrandInfoBean中获取
     * 返回值： 无
     */
    private void getSeriesListId(final int brandId) {
        GBExecutionPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Only the device identifier goes into the request data; the brand id is passed to
                // getCarBrandSeries as a separate argument.
                String data = Constants.getCarSeriesById(Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
                final ServerResultBean<ResponseObject> result = DataManger.getInstance().getCarBrandSeries(data,brandId);

                final Activity activity = getActivity();
                // The fragment can lose its view between the worker-thread check and the posted
                // runnable, so the view is checked again on the UI thread.
                if (getView() != null && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() != null) {
                                View selectSeriesView = getView().findViewById(R.id.rlSelectSeries);
                                // Results that arrive after the overlay was closed are dropped;
                                // otherwise the spinner stops whether or not the fetch succeeded.
                                if (selectSeriesView != null && selectSeriesView.getVisibility() == View.VISIBLE) {
                                    PullToRefreshListView listView = (PullToRefreshListView) selectSeriesView.findViewById(R.id.listViewCarSeries);
                                    listView.stopRefresh();

                                    if (result.isSuccess() && result.getData() != null) {
                                        Adapter adapter = listView.getAdapter();
                                        SeriesAdapter seriesAdapter;
                                        // getAdapter can return a HeaderViewListAdapter around the
                                        // SeriesAdapter set in showSelectSeriesView, so it is
                                        // unwrapped before the series are handed to it.
                                        if (adapter == null) {
                                            seriesAdapter = new SeriesAdapter(getActivity());
                                        } else if (adapter instanceof HeaderViewListAdapter) {
                                            seriesAdapter = (SeriesAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
                                        } else {
                                            seriesAdapter = (SeriesAdapter) adapter;
                                        }
                                        seriesAdapter.setDataList(result.getData().getSeries_list());
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 方法：获取品牌列表
     * 参数： 无
     * 返回值： 无
     */
    private void getBrandList() {
        GBExecutionPool.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                // The brand request carries only the device identifier.
                String data = Constants.getCarBrand(Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
                final ServerResultBean<ResponseObject> result = DataManger.getInstance().getCarBrand(data);

                final Activity activity = getActivity();
                if (getView() != null && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() != null) {
                                PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listViewBrands);
                                listView.stopRefresh();

                                if (result.isSuccess() && result.getData() != null) {
                                    // A successful fetch replaces the kept map as a whole; a
                                    // failed one only stops the spinner and leaves the current
                                    // list and map as they are.
                                    mAllBrands = result.getData().getBrand_list();
                                    refreshBrands();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The map is keyed by index letter and, like the chosen brand and series below, lives in
     * fields so that onStart and onHiddenChanged can use it after the view is rebuilt.
     */
    private SortedMap<String, ArrayList<BrandInfoBean>> mAllBrands;
    private BrandInfoBean mSelectBrand;
    private SeriesInfoBean mSelectSeries;
    private int mDreamCarId;
}
