/*
 * Lists the dream cars of the user whose id comes in the arguments, and allows editing and adding
 * only when that id matches the stored user id. getCarList fetches the whole list in one request
 * on a worker thread and applies it on the UI thread. resetNoDataView and the footer logic then
 * choose between the empty-state view, the add button and the add-more footer. Item actions from
 * the adapter either open the brand picker in update mode, or store the chosen car in DataManger's
 * shared data slot and open a matching page. When this fragment is shown again with that slot
 * filled, it reloads the list and clears the slot.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.bean.ServerResultBean;
import com.beans.DreamCarInfoBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.adapters.DreamCarAdapter;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.PullToRefreshListView;

import java.util.ArrayList;

public class MyDreamCarFragment extends BaseFragment implements PullToRefreshListView.PullToRefreshListener {

    /**
     * Action codes the adapter passes to onItemClick; each code chooses which page a tapped item
     * opens.
     */
    public static final int TYPE_TO_SELECT_DREAM_CAR = 0;
    public static final int TYPE_TO_SAME_CAR_STYLE = 1;
    public static final int TYPE_TO_SAME_STYLE_USER = 2;

    /**
     * Set while a request is in flight, so onStart, onRefresh and onHiddenChanged cannot start a
     * second one.
     */
    private boolean mIsRefrshing;
    private int mUserId;
    /**
     * Footer that offers to add another car. It is created only for the owner, so it stays null
     * for another user's list, and every use checks for that.
     */
    private View mBottomView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_dream_car;
    }

    @Override
    protected void initView(View rootView) {
        ((TextView)rootView.findViewById(R.id.tvTitle)).setText(getString(R.string.dream_car_model));
        PullToRefreshListView listView = (PullToRefreshListView)rootView.findViewById(R.id.listView);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        listView.setPullToRefreshListViewListener(this);
        rootView.findViewById(R.id.ivBack).setOnClickListener(this);
        rootView.findViewById(R.id.tvAdd).setOnClickListener(this);

        mIsRefrshing = false;
        // The arguments must hold user_id. The comparison below sets owner or visitor mode for the
        // life of the view.
        mUserId = getArguments().getInt("user_id");
        TextView tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
        if (mUserId == Constants.getUserId(BaseApplication.getAppContext())) {
            tvTitle.setText(getString(R.string.my_dream_car));
            rootView.findViewById(R.id.tvAdd).setOnClickListener(this);

            // Starts hidden; getCarList and onHiddenChanged show it once the owner's car count is
            // known.
            mBottomView = LayoutInflater.from(getActivity()).inflate(R.layout.add_continue_textview, null);
            mBottomView.setVisibility(View.GONE);
            mBottomView.findViewById(R.id.tvAddContinue).setOnClickListener(this);
            listView.addFooterView(mBottomView);
        } else {
            tvTitle.setText(getString(R.string.other_dream_car));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads only the first time, when the list is empty and no request is in flight.
        if (getDreamCarAdapter().getCount() == 0 && !mIsRefrshing) {
            getCarList();
        }
        // A non-null shared slot means another page left a car there, and running the shown-again
        // path reloads the list and clears the slot. If the load above is still in flight, the
        // flag makes this second getCarList call a no-op.
        if(DataManger.getInstance().getData()!=null){
            onHiddenChanged(false);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            if(DataManger.getInstance().getData()!=null){
                getCarList();
            }
            // The slot is cleared whether or not a reload was started, so it is used only once.
            DataManger.getInstance().setData(null);
            // The add button is hidden every time the fragment is shown. It comes back only
            // through resetNoDataView, once a load leaves the owner's list empty.
            getView().findViewById(R.id.tvAdd).setVisibility(View.GONE);
            if (mBottomView != null) {
                // Unlike after a load, this shows the footer even for an empty list: 0, 1 or 2
                // cars show it, and 3 or more hide it.
                mBottomView.setVisibility(getDreamCarAdapter().getCount() < 3 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * On the first call this creates the adapter with its action listener; later calls fetch it
     * back. It unwraps the HeaderViewListAdapter the list view uses once the footer is added. The
     * view must exist.
     */
    public DreamCarAdapter getDreamCarAdapter() {
        PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
        DreamCarAdapter adapter;
        if (listView.getAdapter() == null) {
            adapter = new DreamCarAdapter(getActivity());
            listView.setAdapter(adapter);
            adapter.setOnItemClickListener(new DreamCarAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int type, int pos) {
                    // pos comes from the adapter's own listener and is used as it is, with no
                    // header offset.
                    DreamCarInfoBean bean = getDreamCarAdapter().getItem(pos);
                    if (type == TYPE_TO_SELECT_DREAM_CAR) { // 编辑车型
                        // Only the owner can edit; for another user's list this action does
                        // nothing.
                        if (mUserId == Constants.getUserId(BaseApplication.getAppContext())) {
                            Bundle bundle = new Bundle();
                            // The item's dc_id is passed under the car_id key, together with the
                            // update mode.
                            bundle.putInt("car_id", bean.getDc_id());
                            bundle.putInt("select_type",SelectCarBrandFragment.SELECT_FOR_UPDATE_DREAM_CAR);
                            gotoPager(SelectCarBrandFragment.class, bundle);
                        }
                    } else if (type == TYPE_TO_SAME_CAR_STYLE) {
                        // The chosen car reaches the next page through DataManger's shared slot,
                        // not the bundle. The filled slot also makes this fragment reload when it
                        // is shown again.
                        DataManger.getInstance().setData(bean);
                        Bundle  bundle=new Bundle();
                        bundle.putInt("select_car_type",HomeFragment.TYPE_SAME_DREAMCAR);
                        gotoPager(HomeFragment.class,bundle);
                    } else if (type == TYPE_TO_SAME_STYLE_USER) {
                        DataManger.getInstance().setData(bean);
                        Bundle bundle1=new Bundle();
                        bundle1.putInt("same_type",SameCarInfoFragment.TYPE_SAME_DREAM_CAR_USER);
                        gotoPager(SameCarInfoFragment.class,bundle1);
                    }
                }
            });
        } else {
            if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                adapter = (DreamCarAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
            } else {
                adapter = (DreamCarAdapter) listView.getAdapter();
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
            case R.id.tvAddContinue:
            // Both the empty-state add button and the footer open the brand picker in create mode.
            case R.id.tvAdd:{
                Bundle bundle =new Bundle();
                bundle.putInt("select_type",SelectCarBrandFragment.SELECT_FOR_CREATE_DREAM_CAR);
                gotoPager(SelectCarBrandFragment.class,bundle);
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        if (!mIsRefrshing) {
            getCarList();
        }
    }

    @Override
    public void onLoadMore() { }

    private void getCarList() {
        if (!mIsRefrshing) {
            mIsRefrshing = true;
            GBExecutionPool.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Sends the viewed user's id, so the same call serves both owner and visitor
                    // lists.
                    String data = Constants.getDreamCarData(Constants.getSessionId(BaseApplication.getAppContext()), String.valueOf(mUserId), Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
                    final ServerResultBean<ArrayList<DreamCarInfoBean>> result = DataManger.getInstance().getMyDreamCars(data);

                    final Activity activity = getActivity();
                    if (getView() != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() != null) {
                                    PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
                                    listView.stopRefresh();
                                    listView.stopLoadMore();
                                    mIsRefrshing = false;

                                    // On failure the previous rows stay. The empty-state view is
                                    // still recomputed from whatever the adapter holds now.
                                    if (result.isSuccess()) {
                                        getDreamCarAdapter().setDataList(result.getData());
                                    }
                                    resetNoDataView();

                                    if (mUserId == Constants.getUserId(BaseApplication.getAppContext()) && mBottomView != null) {
                                        // After a load, 1 or 2 cars show the owner's footer and 3
                                        // or more hide it. 0 cars also hides it, because the
                                        // empty-state add button covers that case.
                                        if (getDreamCarAdapter().getCount() < 3 && getDreamCarAdapter().getCount() > 0)
                                            mBottomView.setVisibility(View.VISIBLE);
                                        else
                                            mBottomView.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void resetNoDataView() {
        // For an empty list the owner sees the add button. A visitor sees the button hidden and a
        // message saying the user has no dream car.
        if (getDreamCarAdapter().getCount() == 0) {
            getView().findViewById(R.id.rlNoData).setVisibility(View.VISIBLE);
            if (mUserId == Constants.getUserId(BaseApplication.getAppContext())) {
                getView().findViewById(R.id.tvAdd).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.tvAdd).setVisibility(View.GONE);
                ((TextView) getView().findViewById(R.id.tvNoData)).setText(getString(R.string.user_have_no_dream_car));
            }
        } else {
            getView().findViewById(R.id.rlNoData).setVisibility(View.GONE);
        }
    }
}
