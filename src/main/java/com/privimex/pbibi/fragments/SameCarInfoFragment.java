/*
 * Lists either cars of the same model or users linked to a car or a dream car, chosen by the
 * SAME_TYPE argument. initView reads the arguments, installs the matching adapter on the
 * pull-to-refresh list and, for dream cars, takes the bean from DataManger's shared slot. onStart,
 * pull-to-refresh and load-more all run the same loader on the GBExecutionPool executor, with
 * mIsRefrshing stopping overlapping requests. The UI-thread callback fills the adapter and then
 * resetNoDataView shows or hides the empty-state panel.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.CarDetailInfoBean;
import com.beans.DreamCarInfoBean;
import com.beans.ResponCarListBean;
import com.beans.UserInfoBean;
import com.google.gson.Gson;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.adapters.CarItemAdapter;
import com.privimex.pbibi.adapters.FriendShipAdapter;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.PullToRefreshListView;

import java.util.ArrayList;

public class SameCarInfoFragment extends BaseFragment implements PullToRefreshListView.PullToRefreshListener{
    /**
     * Argument key holding one of the three TYPE_ values; a missing key means TYPE_SAME_CAR_MODEL.
     */
    public static final String SAME_TYPE = "same_type";
    public static final int TYPE_SAME_CAR_MODEL = 0;
    public static final int TYPE_SAME_CAR_USER = 1;
    public static final int TYPE_SAME_DREAM_CAR_USER = 2;

    /**
     * Picks both the adapter (car list for model 0, user list for 1 and 2) and the loader
     * (dream-car request for 2, car request for 0 and 1).
     */
    private int mSameType;
    private String mCarId;
    private DreamCarInfoBean mDreamCarInfoBean;
    /**
     * Set when a request starts and cleared in the UI callback, so pull and load-more events
     * arriving in between are ignored.
     */
    private boolean mIsRefrshing;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_same;
    }

    @Override
    protected void initView(View view) {
        ((TextView)view.findViewById(R.id.tvTitle)).setText(getString(R.string.same_car_model));
        view.findViewById(R.id.ivBack).setOnClickListener(this);
        ((PullToRefreshListView) view.findViewById(R.id.listView)).setPullToRefreshListViewListener(this);
        mSameType = getArguments().getInt(SAME_TYPE, TYPE_SAME_CAR_MODEL);
        // Missing car_id becomes the empty string, and that value is sent to the server as it is.
        mCarId = getArguments().getString("car_id","");
        if (mSameType == TYPE_SAME_CAR_MODEL) {
            ((TextView)view.findViewById(R.id.tvTitle)).setText(getString(R.string.same_car_model));
            getCarItemAdapter();
        }else {
            ((TextView)view.findViewById(R.id.tvTitle)).setText(getString(R.string.same_model_car_user));
            getFriendShipAdapter();
            if (mSameType == TYPE_SAME_DREAM_CAR_USER) {
                // The dream-car bean is handed over through DataManger's shared slot rather than
                // the arguments. It must be stored there before this fragment opens, and is then
                // kept in the arguments for a view made again (rotation, restore).
                mDreamCarInfoBean = (DreamCarInfoBean) DataManger.getInstance().getData();
                if (mDreamCarInfoBean != null) {
                    getArguments().putString("dream_car", new Gson().toJson(mDreamCarInfoBean));
                } else {
                    // If the shared slot is empty and the arguments hold no "dream_car" JSON,
                    // fromJson leaves the bean null and getSameDreamCarUsers sends no request.
                    mDreamCarInfoBean = new Gson().fromJson(getArguments().getString("dream_car"), DreamCarInfoBean.class);
                }
            }
            // The shared slot is cleared for both user types, so a stale bean never reaches the
            // next screen that reads it.
            DataManger.getInstance().setData(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads on every onStart, so returning from a detail screen reloads the list.
        if (mSameType == TYPE_SAME_DREAM_CAR_USER) {
            getSameDreamCarUsers();
        }else {
            getCarList();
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
            if (mSameType == TYPE_SAME_DREAM_CAR_USER) {
                getSameDreamCarUsers();
            }else {
                getCarList();
            }
        }
    }

    @Override
    public void onLoadMore() {
        // Load-more just reloads the same list; paging is switched off anyway by
        // setPullLoadEnable(false) in both adapter getters.
        if (!mIsRefrshing) {
            if (mSameType == TYPE_SAME_DREAM_CAR_USER) {
                getSameDreamCarUsers();
            }else {
                getCarList();
            }
        }
    }

    /**
     * The first call sets up the adapter and its click handler; later calls only return it, taking
     * it out of a HeaderViewListAdapter when the list wrapped it to add header rows.
     */
    public FriendShipAdapter getFriendShipAdapter() {
        PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        if (listView.getAdapter() == null) {
            FriendShipAdapter adapter = new FriendShipAdapter(getActivity());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (!DataManger.getInstance().isUserLogin()) {
                        Toast.makeText(getActivity(), getString(R.string.please_login_first), Toast.LENGTH_SHORT).show();
                    }else {
                        // The list position is reduced by one before indexing, so position 1 maps
                        // to item 0.
                        UserInfoBean userInfoBean = getFriendShipAdapter().getItem(position - 1);
                        Bundle bundle = new Bundle();
                        bundle.putInt("user_id", userInfoBean.getUser_id());
                        gotoPager(OtherUserFragment.class, bundle);
                    }
                }
            });
            return adapter;
        }
        Adapter adapter = listView.getAdapter();
        FriendShipAdapter wrappedAdapter = null;
        if (adapter instanceof HeaderViewListAdapter) {
            wrappedAdapter =  (FriendShipAdapter) ((HeaderViewListAdapter)adapter).getWrappedAdapter();
        } else {
            wrappedAdapter = (FriendShipAdapter) listView.getAdapter();
        }
        return wrappedAdapter;
    }

    /**
     * Works the same way as getFriendShipAdapter, but for car rows, whose clicks open
     * CarDetailFragment for the chosen car id.
     */
    public CarItemAdapter getCarItemAdapter() {
        PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        if (listView.getAdapter() == null) {
            CarItemAdapter adapter = new CarItemAdapter(getActivity());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 1 maps to item 0; the bean is null-checked before its car id is
                    // read.
                    ResponCarListBean bean = getCarItemAdapter().getItem(position - 1);
                    if (bean != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("car_id", bean.getCar_info().getCar_id());
                        gotoPager(CarDetailFragment.class, bundle);
                    }
                }
            });
            return adapter;
        }
        Adapter adapter = listView.getAdapter();
        CarItemAdapter wrappedAdapter = null;
        if (adapter instanceof HeaderViewListAdapter) {
            wrappedAdapter =  (CarItemAdapter) ((HeaderViewListAdapter)adapter).getWrappedAdapter();
        } else {
            wrappedAdapter = (CarItemAdapter) listView.getAdapter();
        }
        return wrappedAdapter;
    }

    private void getSameDreamCarUsers(){
        // With no dream-car bean, the request is skipped and mIsRefrshing stays false, so the list
        // shows no data.
        if (!mIsRefrshing && mDreamCarInfoBean != null) {
            mIsRefrshing = true;
            GBExecutionPool.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    int seriesId = mDreamCarInfoBean.getSeries_info().getSeries_id();
                    // A series id of 0 or less is sent as an empty string, leaving only the brand
                    // id to match on.
                    String data = Constants.getSameCarUserData(Constants.getSessionId(BaseApplication.getAppContext())
                            , seriesId <= 0 ?"":String.valueOf(mDreamCarInfoBean.getSeries_info().getSeries_id())
                            , String.valueOf(mDreamCarInfoBean.getBrand_info().getBrand_id())
                            , Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
                    final ServerResultBean<ResponseObject> result = DataManger.getInstance().getSameDreamCarUsers(data);
                    final Activity activity = getActivity();
                    if (getView() != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // The view is checked again on the UI thread because it may be
                                // destroyed between posting and running.
                                if (getView() != null) {
                                    PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
                                    listView.stopRefresh();
                                    // The flag is cleared only here, after stopRefresh, so the
                                    // spinner and the guard are reset together.
                                    mIsRefrshing = false;
                                    if (result.isSuccess()&& result.getData() != null) {
                                        // The adapter keeps its previous rows when the request
                                        // fails; only a toast is shown.
                                        getFriendShipAdapter().setDataList(result.getData().getCar_users());
                                    }else {
                                        Toast.makeText(BaseApplication.getAppContext(), result.getMsg(), Toast.LENGTH_SHORT).show();
                                    }
                                    resetNoDataView();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void getCarList() {
        if (!mIsRefrshing) {
            mIsRefrshing = true;
            GBExecutionPool.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Used for both model and car-user screens; the response holds related cars
                    // and car users, and the screen type decides which part is shown.
                    String data = Constants.getSameInfoData(mCarId, Constants.getDeviceIdentifier(BaseApplication.getAppContext()), Constants.getSessionId(BaseApplication.getAppContext()));
                    final ServerResultBean<CarDetailInfoBean>  result = DataManger.getInstance().getSameCarInfo(data);
                    final Activity activity = getActivity();
                    if (getView() != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (getView() != null) {
                                    PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
                                    listView.stopRefresh();
                                    mIsRefrshing = false;
                                    if (result.isSuccess()&& result.getData() != null) {
                                        CarDetailInfoBean detailInfoBean = result.getData();
                                        if (mSameType == TYPE_SAME_CAR_MODEL) {
                                            ArrayList<ResponCarListBean> carBeans = new ArrayList<ResponCarListBean> ();
                                            // Each related car is wrapped in a ResponCarListBean
                                            // so CarItemAdapter can use the same item type as
                                            // other car lists; three related cars give three rows.
                                            int size = detailInfoBean.getRelated_style_car_list().size();
                                            for (int i=0; i < size; i++) {
                                                ResponCarListBean bean = new ResponCarListBean();
                                                bean.setCar_info(detailInfoBean.getRelated_style_car_list().get(i));
                                                carBeans.add(bean);
                                            }
                                            getCarItemAdapter().setDataList(carBeans);
                                        }else {
                                            getFriendShipAdapter().setDataList(detailInfoBean.getCar_users());
                                        }
                                    }else {
                                        Toast.makeText(BaseApplication.getAppContext(), result.getMsg(), Toast.LENGTH_SHORT).show();
                                    }
                                    resetNoDataView();

                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Needs a live view; it is called only from UI callbacks that have just checked getView().
     */
    private void resetNoDataView() {
        int itemSize = 0;
        if (mSameType == TYPE_SAME_CAR_MODEL) {
            itemSize = getCarItemAdapter().getCount();
        }else {
            itemSize = getFriendShipAdapter().getCount();
        }
        // Runs after success and after failure, so an empty list after a failed first load also
        // shows the no-data panel.
        if (itemSize == 0) {
            getView().findViewById(R.id.rlNoData).setVisibility(View.VISIBLE);
            if (mSameType == TYPE_SAME_CAR_MODEL) {
                ((TextView)getView().findViewById(R.id.tvNoData)).setText(getString(R.string.had_no_releted_car));
            }else {
                ((TextView)getView().findViewById(R.id.tvNoData)).setText(getString(R.string.had_no_releted_user));
            }

        }else {
            getView().findViewById(R.id.rlNoData).setVisibility(View.GONE);
        }
    }
}
