/*
 * Collects a plate number, frame number and engine number plus a province and city choice, then
 * runs a violation search on a background executor and shows the results. Server calls run on
 * GBExecutionPool's executor, and their results are posted back with runOnUiThread, but only while
 * the fragment still has a view and an activity. The province list is cached in mProvinceBeenList,
 * loaded on start and again when the picker opens with nothing cached. A late-arriving list is
 * also pushed into the picker if it is showing. A found record list is handed to DataManger before
 * CarBrokenFragment is opened.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.CityBean;
import com.beans.ProvinceBean;
import com.beans.SearchBrokenInfoBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.WheelViewPopupWindow;

import java.util.ArrayList;

public class SearchBrokenFragment extends BaseFragment {
    /**
     * Set from the picker callback and read by the worker thread in searchBrokens; while it is
     * null the search sends the fixed code "GD_SZ" instead.
     */
    private CityBean mSelectCity;
    private ProvinceBean mSelectProvince;

    /**
     * A new popup is built on each picker tap; getProvinceList's callback checks this field to
     * feed data into a picker that opened before the list arrived.
     */
    private WheelViewPopupWindow mWheelViewPopupWindow;
    /**
     * Written only on the UI thread by getProvinceList's callback; a null or empty list triggers a
     * reload in onStart and on picker open.
     */
    private ArrayList<ProvinceBean> mProvinceBeenList;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_broken;
    }

    @Override
    protected void initView(View view) {
        // The fragment is the click listener for both views, and onClick dispatches on the view
        // id.
        view.findViewById(R.id.tvFinish).setOnClickListener(this);
        view.findViewById(R.id.rlSearchCity).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvFinish:
                // isCanSearch shows a toast for the first empty field, and no request is sent in
                // that case.
                if (isCanSearch()) {
                    searchBrokens();
                }
                break;
            case R.id.rlSearchCity:
                // The fetch is asynchronous, so the popup below may open without data; the
                // callback in getProvinceList fills it later if it is still showing.
                if (Utils.isListNullOrEmpty(mProvinceBeenList)) {
                    getProvinceList();
                }

                mWheelViewPopupWindow = new WheelViewPopupWindow(getActivity(), new WheelViewPopupWindow.OnSelectItemListener() {
                    @Override
                    public void onSelect(int p_index, Object p_bean, int c_index, Object c_bean, int b_index, Object
                            b_bean) {
                        // Both fields are assigned even when a bean is null, but the label is
                        // updated only when both are present.
                        mSelectProvince = (ProvinceBean) p_bean;
                        mSelectCity = (CityBean) c_bean;
                        if (mSelectProvince != null && mSelectCity != null) {
                            ((TextView) getView().findViewById(R.id.tvSelectCity)).setText(mSelectProvince
                                    .getProvince() + " " + mSelectCity.getCity_name());
                        }
                    }
                }, WheelViewPopupWindow.WHEEL_VIEW_WINDOW_TYPE.TYPE_PROVICE_CITY);
                // With no cached list, setProvinceList is skipped here.
                if (!Utils.isListNullOrEmpty(mProvinceBeenList))
                    mWheelViewPopupWindow.setProvinceList(mProvinceBeenList);
                mWheelViewPopupWindow.initView();
                mWheelViewPopupWindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
        }
    }

    private void searchBrokens() {
        // The fields are read here, on the UI thread, while the view exists.
        final String carBrandNo = getCarBrandNo(), carFrameCode = getCarFrameCode(), engineCode = getEngineCode();
        GBExecutionPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {

                // With no city chosen, the request falls back to "GD_SZ"; otherwise the selected
                // city's code is sent.
                String data = Constants.getSearchBrokenData(Constants.getSessionId(BaseApplication
                        .getAppContext()), carBrandNo, carFrameCode, engineCode, mSelectCity == null
                        ? "GD_SZ" : mSelectCity.getCity_code(), Constants.getDeviceIdentifier(BaseApplication
                        .getAppContext()));
                final ServerResultBean<SearchBrokenInfoBean> result = DataManger.getInstance().searchCarBrokens(data);
                final Activity activity = getActivity();
                // If the request failed or the fragment was detached meanwhile, nothing is shown
                // to the user.
                if (getView() != null && activity != null && result.isSuccess()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The view is checked again because it can be destroyed between
                            // posting the runnable and its execution.
                            if (getView() != null) {
                                // The server's own result code is compared as a string; any other
                                // code shows the server's reason text in a toast.
                                if (result.getData().getResultcode().equals("200")) {
                                    SearchBrokenInfoBean bean = result.getData();
                                    // Success with a null result or an empty list counts as "no
                                    // record" rather than an error.
                                    if (bean.getResult() != null && !Utils.isListNullOrEmpty(bean.getResult()
                                            .getLists())) {
                                        // The records go into the shared DataManger first, then
                                        // CarBrokenFragment is opened with a null argument.
                                        DataManger.getInstance().setData(bean.getResult().getLists());
                                        gotoPager(CarBrokenFragment.class, null);
                                    } else {
                                        Toast.makeText(getActivity(), getString(R.string.no_broken_record), Toast
                                                .LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), result.getData().getReason(), Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        }
                    });
                }
            }
        });

    }

    private boolean isCanSearch() {
        // Checks run in the order plate, frame, engine, so with the frame and engine both empty
        // only the frame prompt appears.
        boolean isCan = false;

        if (TextUtils.isEmpty(getCarBrandNo())) {
            Toast.makeText(getActivity(), "请输入车牌号！", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(getCarFrameCode())) {
            Toast.makeText(getActivity(), "请输入车架号！", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(getEngineCode())) {
            Toast.makeText(getActivity(), "请输入发动机号！", Toast.LENGTH_SHORT).show();
        } else {
            isCan = true;
        }

        return isCan;
    }

    private String getCarBrandNo() {
        // The getters read the live EditText contents through getView(), so they must be called
        // while the view exists, as searchBrokens does before leaving the UI thread.
        return ((EditText) getView().findViewById(R.id.etCarBrandNumber)).getText().toString();
    }

    private String getCarFrameCode() {
        return ((EditText) getView().findViewById(R.id.etCarFrameNumber)).getText().toString();
    }

    private String getEngineCode() {
        return ((EditText) getView().findViewById(R.id.etEngineNumber)).getText().toString();
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs every time the fragment becomes visible, so this check avoids refetching
        // once a non-empty list is cached.
        if (Utils.isListNullOrEmpty(mProvinceBeenList)) {
            getProvinceList();
        }
    }

    /**
     * 获取省市列表
     */
    private void getProvinceList() {
        GBExecutionPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String data = Constants.getProvinceCityListData(Constants.getDeviceIdentifier(BaseApplication
                        .getAppContext()));
                final ServerResultBean<ResponseObject> result = DataManger.getInstance().getProvinceList(data);
                final Activity activity = getActivity();
                if (getView() != null && activity != null && result.isSuccess()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() != null) {
                                mProvinceBeenList = result.getData().getProvince_list();
                                // The picker may already be open with no data after a tap during
                                // loading, so the new list is handed to it directly.
                                if (mWheelViewPopupWindow != null && mWheelViewPopupWindow.isShowing()) {
                                    mWheelViewPopupWindow.setProvinceList(mProvinceBeenList);
                                }
                            }
                        }
                    });
                }
            }
        });
    }
}
