/*
 * Shows one user's favourite cars in a pull-to-refresh list, fetching them on a pool thread and
 * applying the result on the UI thread. getMyLoveCarAdapter creates the adapter on first use for
 * each view and wires tap (open details) and long-press (action menu) handlers. The mIsRefrshing
 * flag is set when a load starts and cleared when its result is handled, so only one load runs at
 * a time. Edits made on other pages come back through the DataManger shared slot: onStart and
 * onHiddenChanged reload the list when it holds a CarInfoBean, then clear it. Comparing mUserId
 * with the signed-in user's id picks the title and the empty-state text.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.CarInfoBean;
import com.beans.ResponCarListBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.adapters.MyLoveCarAdapter;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.MorePopupWindow;
import com.privimex.pbibi.view.PullToRefreshListView;

import java.util.ArrayList;

/**
 * 我的喜爱车
 */
public class MyLoveCarFragment extends BaseFragment implements PullToRefreshListView.PullToRefreshListener{
    // 是否正在刷新
    private boolean mIsRefrshing;
    //用户id
    private int mUserId;
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_love_car;
    }

    @Override
    protected void initView(View view) {
        final PullToRefreshListView listView = (PullToRefreshListView) view.findViewById(R.id.listView);
        // Pull-up loading stays off because getCarList fetches the whole list in one request, and
        // onLoadMore does nothing.
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        // A request still running for an earlier view posts nothing, so it must not block loading.
        mIsRefrshing = false;
        listView.setPullToRefreshListViewListener(this);

        view.findViewById(R.id.ivBack).setOnClickListener(this);

        TextView  tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        // The fragment must be created with an arguments Bundle; a missing "user_id" key reads as
        // 0.
        mUserId = getArguments().getInt("user_id");
        // A match with the signed-in user's id means this is the viewer's own list, which also
        // decides in resetNoDataView whether the add button is shown.
        if(mUserId == Constants.getUserId(BaseApplication.getAppContext())){
            tvTitle.setText(getString(R.string.my_love_car));
        }else{
            tvTitle.setText(getString(R.string.other_love_car));
        }
        view.findViewById(R.id.tvAdd).setOnClickListener(this);
        // 清除暂存值
        DataManger.getInstance().setData(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading only when the adapter is empty keeps a return from another page from refetching.
        // The first call here also creates the adapter.
        if(getMyLoveCarAdapter().getCount() == 0 && !mIsRefrshing){
            getCarList();
        }
        // 从编辑喜爱车界面过来需要刷新页面
        if(DataManger.getInstance().getData() != null){
            // onHiddenChanged checks isHidden() itself rather than its argument, so this call
            // reloads only if the fragment is actually visible.
            onHiddenChanged(false);
        }
    }

    /**
     * 获取Adapter
     * @return
     */
    public MyLoveCarAdapter getMyLoveCarAdapter(){
        // Needs a live view, so this may only be called between view creation and destruction.
        PullToRefreshListView listView = ((PullToRefreshListView) getView().findViewById(R.id.listView));
        // A null adapter means this is the first call for the current view, so the adapter and
        // both listeners are set up once per view.
        if(listView.getAdapter() == null){
            final MyLoveCarAdapter myLoveCarAdapter = new MyLoveCarAdapter(getActivity());
            listView.setAdapter(myLoveCarAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Uses the bean stored on the row view under R.id.tag, not the position, so
                    // header rows do not shift the index.
                    ResponCarListBean responCarListBean = (ResponCarListBean) view.getTag(R.id.tag);
                    String carId = responCarListBean.getCar_info().getCar_id();
                    Bundle bundle = new Bundle();
                    bundle.putString("car_id",carId);
                    // 查看车辆详情
                    gotoPager(CarDetailFragment.class,bundle);
                }
            });
            // 长点击弹出操作菜单
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    showPostWindow((ResponCarListBean) view.getTag(R.id.tag));
                    // Returning true consumes the long press so the item click does not fire as
                    // well.
                    return true;
                }
            });
            return myLoveCarAdapter;
        }else{
            Adapter listAdapter = listView.getAdapter();
            // When a ListView has header or footer views, getAdapter returns a
            // HeaderViewListAdapter wrapping the one that was set, so it is unwrapped before the
            // cast.
            if(listAdapter instanceof HeaderViewListAdapter){
                return (MyLoveCarAdapter) ((HeaderViewListAdapter)listAdapter).getWrappedAdapter();
            }else{
                return (MyLoveCarAdapter) listView.getAdapter();
            }
        }
    }

    // 从编辑页面过来之后，暂存有编辑之后的值，需要刷新页面
    @Override
    public synchronized void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Acts only when the fragment is visible. Hiding leaves the shared slot untouched.
        if(!isHidden()){
            Object object = DataManger.getInstance().getData();
            if(object != null){
                // Only a CarInfoBean triggers a reload; any other object is discarded.
                if(object instanceof CarInfoBean){
                    // 编辑了喜爱车信息，刷新列表
                    getCarList();
                }
            }
            // The slot is cleared whenever the fragment is visible, so a stale value cannot
            // trigger another reload on the next onStart.
            DataManger.getInstance().setData(null);
        }
    }

    /**
     * 显示操作菜单
     * @param responCarListBean
     */
    public void showPostWindow(final ResponCarListBean responCarListBean){
        final MorePopupWindow morePopupWindow = new MorePopupWindow(getActivity(), new MorePopupWindow.MorePopupWindowClickListener() {
            @Override
            public void onFirstBtnClicked() {
                // 发布喜爱车
                Bundle extras = new Bundle();
                // handle_type 0 opens the post page for a new entry; 1 opens it to edit an
                // existing one.
                extras.putInt("handle_type",0);
                gotoPager(PostMyLoveCarFragment.class,extras);
            }

            @Override
            public void onSecondBtnClicked() {
                // 填充编辑喜爱车数据
                Bundle extras = new Bundle();
                extras.putInt("handle_type",1);// 编辑车
                // The car to edit is passed through the shared slot, not the Bundle. If the slot
                // still holds a CarInfoBean when this page is shown again, the list reloads.
                DataManger.getInstance().setData(responCarListBean.getCar_info());
                gotoPager(PostMyLoveCarFragment.class,extras);
            }

            @Override
            public void onThirdBtnClicked() {
                // 删除
                // 刷新当前标签页面
                GBExecutionPool.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The delete request is built from the car id, device identifier and
                        // session id, and runs off the UI thread.
                        String data = Constants.getDeleteCarData(responCarListBean.getCar_info().getCar_id(), Constants.getDeviceIdentifier(BaseApplication.getAppContext()), Constants.getSessionId(BaseApplication.getAppContext()));
                        final ServerResultBean<ResponseObject> result = DataManger.getInstance().deleteCar(data);
                        final Activity activity = getActivity();
                        // The fragment may have lost its view or activity while the request ran;
                        // the result is then dropped.
                        if(MyLoveCarFragment.this.getView() != null && activity != null){
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because the view can be destroyed between
                                    // posting and running.
                                    if(MyLoveCarFragment.this.getView() != null){
                                        // Success needs both the flag and non-null data. The row
                                        // is then removed locally instead of reloading; otherwise
                                        // the server message is shown and the row stays.
                                        if(result.isSuccess() && result.getData() != null){
                                            // 成功
                                            getMyLoveCarAdapter().removeData(responCarListBean);
                                        }else{
                                            Toast.makeText(BaseApplication.getAppContext(),result.getMsg(),Toast.LENGTH_SHORT).show();
                                        }
                                        // 是否显示无数据
                                        resetNoDataView();
                                    }
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFourthBtnClicked() {

            }

            @Override
            public void onCancelBtnClicked() {

            }
        }, MorePopupWindow.MORE_POPUP_WINDOW_TYPE.TYPE_IN_MY_LOVE_CAR);
        morePopupWindow.initView();
        // Anchored to the fragment's root view at the bottom centre of the screen.
        morePopupWindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivBack:
                goBack();
                break;
            case R.id.tvAdd:
                final Bundle extras = new Bundle();
                extras.putInt("handle_type",0);
                // The add button opens the same new-entry page as the menu's first button.
                gotoPager(PostMyLoveCarFragment.class,extras);
                break;
        }
    }

    @Override
    public void onRefresh() {
        // A pull while a load is pending is ignored. The refresh indicator keeps spinning until
        // the pending load calls stopRefresh.
        if(!mIsRefrshing){
            getCarList();
        }
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * 获取喜爱汽车列表
     */
    private void getCarList() {
        if(!mIsRefrshing){
            // Set on the UI thread before the task is queued, so any later call returns early
            // until the result is handled.
            mIsRefrshing = true;
            GBExecutionPool.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // The request carries the session id, the listed user's id as a string, and
                    // the device identifier.
                    String data = Constants.getUseFavCarData(Constants.getSessionId(BaseApplication.getAppContext()), String.valueOf(mUserId), Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
                    final ServerResultBean<ResponseObject> result = DataManger.getInstance().getUserFavCarsCars(data);
                    final Activity activity = getActivity();
                    if (MyLoveCarFragment.this.getView()!= null && activity != null){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(MyLoveCarFragment.this.getView() != null){
                                    PullToRefreshListView listView = (PullToRefreshListView)MyLoveCarFragment.this.getView().findViewById(R.id.listView);
                                    // Both indicators are stopped and the flag is cleared before
                                    // the result is checked, so a failed load can be retried.
                                    listView.stopRefresh();
                                    listView.stopLoadMore();
                                    mIsRefrshing = false;
                                    if(result.isSuccess() && result.getData() != null){
                                        // 成功
                                        int size = result.getData().getList().size();
                                        // Each server car info is wrapped in its own
                                        // ResponCarListBean. For example, 3 cars give 3 wrappers,
                                        // and setDataList replaces all current rows with them.
                                        ArrayList<ResponCarListBean> responCarListBeans = new ArrayList<>();
                                        for (int i = 0; i < size; i++) {
                                            ResponCarListBean responCarListBean = new ResponCarListBean();
                                            responCarListBean.setCar_info(result.getData().getList().get(i));
                                            responCarListBeans.add(responCarListBean);
                                        }
                                        getMyLoveCarAdapter().setDataList(responCarListBeans);
                                    }else{
                                        Toast.makeText(BaseApplication.getAppContext(),result.getMsg(),Toast.LENGTH_SHORT).show();
                                    }
                                    // 是否显示无数据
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
     * 是否显示无数据
     */
    private void resetNoDataView() {
        // An empty list shows the no-data panel. Only the viewer's own list offers the add button;
        // another user's list hides it and swaps in different text.
        if(getMyLoveCarAdapter().getCount() == 0){
            getView().findViewById(R.id.rlNoData).setVisibility(View.VISIBLE);
            if(mUserId == Constants.getUserId(BaseApplication.getAppContext())){
                getView().findViewById(R.id.tvAdd).setVisibility(View.VISIBLE);
            }else{
                getView().findViewById(R.id.tvAdd).setVisibility(View.GONE);
                ((TextView)getView().findViewById(R.id.tvNoData)).setText(getString(R.string.user_have_no_love_car));
            }
        }else{
            getView().findViewById(R.id.rlNoData).setVisibility(View.GONE);
        }
    }

}
