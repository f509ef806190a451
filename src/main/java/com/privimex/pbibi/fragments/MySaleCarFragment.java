/*
 * Shows the cars a user has posted for sale in a paged pull-to-refresh list, fetching on a pool
 * thread and applying results on the UI thread. getMySaleCarAdapter creates the adapter on first
 * use for each view and wires tap (details) and long-press (action menu) handlers. mIsRefrshing
 * allows one load at a time, and mCarListPageNo tracks the zero-based page. Refresh, first load
 * and a return from editing restart at page 0 and replace the rows; load-more advances one page
 * and appends. A failed load steps the page back. The adapter can show rows in two layouts,
 * switched by the ivShowType button, whose icon mirrors the current type. Edits come back through
 * the DataManger shared slot, as CarInfoBean, and trigger a reload.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.CarInfoBean;
import com.beans.ResponCarListBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.adapters.MySaleCarAdapter;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.MorePopupWindow;
import com.privimex.pbibi.view.PullToRefreshListView;

/**
 * 我要卖车
 */
public class MySaleCarFragment extends BaseFragment implements PullToRefreshListView.PullToRefreshListener{
    // 是否正在刷新
    private boolean mIsRefrshing;
    /**
     * Zero-based page to fetch next. Refresh sets it to 0 and load-more adds 1. getCarList clamps
     * it to at least 0, and a failure steps it back by one.
     */
    private int mCarListPageNo;
    /**
     * Id of the user whose cars are listed. A match with the signed-in user's id marks the
     * viewer's own list.
     */
    private int mUserId;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_sale_car;
    }

    @Override
    protected void initView(View view) {
        final PullToRefreshListView listView = (PullToRefreshListView) view.findViewById(R.id.listView);
        listView.setPullRefreshEnable(true);
        // Pull-up starts enabled; after each successful load it is reset from the adapter's
        // isCanLoadMore.
        listView.setPullLoadEnable(true);
        listView.setPullToRefreshListViewListener(this);
        // A request still running for an earlier view posts nothing, so it must not block loading.
        mIsRefrshing = false;

        view.findViewById(R.id.ivBack).setOnClickListener(this);
        view.findViewById(R.id.ivShowType).setOnClickListener(this);

        // The fragment must be created with an arguments Bundle; a missing "user_id" key reads as
        // 0.
        mUserId = getArguments().getInt("user_id");
        // 设置标题
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        if(mUserId == Constants.getUserId(BaseApplication.getAppContext())){
            tvTitle.setText(getString(R.string.my_sale_car));
        }else{
            tvTitle.setText(getString(R.string.other_sale_car));
        }

        // “发布”按钮
        view.findViewById(R.id.tvAdd).setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter lives as long as the view, so its show type survives a stop and start, and
        // the icon is synced to it here.
        MySaleCarAdapter.CAR_ITEM_SHOW_TYPE itemType = getMySaleCarAdapter().getType();
        if(itemType == MySaleCarAdapter.CAR_ITEM_SHOW_TYPE.TYPE_DETAIL){
            ((ImageView)getView().findViewById(R.id.ivShowType)).setImageResource(R.drawable.big_list);
        }else{
            ((ImageView)getView().findViewById(R.id.ivShowType)).setImageResource(R.drawable.big_list_t);
        }
        // First load of an empty list starts from page 0.
        if(getMySaleCarAdapter().getCount() == 0 && !mIsRefrshing){
            mCarListPageNo = 0;
            getCarList(false);
        }
        // 从编辑车辆界面过来需要刷新页面
        if(DataManger.getInstance().getData() != null){
            // onHiddenChanged checks isHidden() itself, so this call reloads only when the
            // fragment is visible.
            onHiddenChanged(false);
        }
    }

    /**
     * 获取Adapter
     * @return
     */
    public MySaleCarAdapter getMySaleCarAdapter(){
        // Needs a live view, so this may only be called between view creation and destruction.
        PullToRefreshListView listView = ((PullToRefreshListView) getView().findViewById(R.id.listView));
        if(listView.getAdapter() == null){
            final MySaleCarAdapter mySaleCarAdapter = new MySaleCarAdapter(getActivity());
            listView.setAdapter(mySaleCarAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Normal rows are looked up by position, while detailed rows use the bean
                    // stored on the row view under R.id.tag.
                    if(getMySaleCarAdapter().getType() == MySaleCarAdapter.CAR_ITEM_SHOW_TYPE.TYPE_NORMAL){
                        // 普通显示类型
                        ResponCarListBean responCarListBean = getMySaleCarAdapter().getItem(position-1);
                        if(responCarListBean != null){
                            Bundle bundle = new Bundle();
                            bundle.putString("car_id",responCarListBean.getCar_info().getCar_id());
                            // 查看车辆详情
                            gotoPager(CarDetailFragment.class,bundle);
                        }
                    }else{
                        // 详细显示类型
                        ResponCarListBean responCarListBean = (ResponCarListBean) view.getTag(R.id.tag);
                        String carId = responCarListBean.getCar_info().getCar_id();
                        Bundle bundle = new Bundle();
                        bundle.putString("car_id",carId);
                        // 查看车辆详情
                        gotoPager(CarDetailFragment.class,bundle);
                    }
                }
            });
            // 长点击弹出操作菜单
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // The long-pressed row's bean goes to the in-list menu, whose edit and delete
                    // buttons read it.
                    showPostCarWindow((ResponCarListBean) view.getTag(R.id.tag),MorePopupWindow.MORE_POPUP_WINDOW_TYPE.TYPE_IN_MY_SALE_CAR);
                    return true;
                }
            });
            return mySaleCarAdapter;
        }else{
            Adapter listAdapter = listView.getAdapter();
            if(listAdapter instanceof HeaderViewListAdapter){
                // When a ListView has header or footer views, getAdapter returns a
                // HeaderViewListAdapter wrapping the one that was set, so it is unwrapped before
                // the cast.
                return (MySaleCarAdapter) ((HeaderViewListAdapter)listAdapter).getWrappedAdapter();
            }else{
                return (MySaleCarAdapter) listView.getAdapter();
            }
        }
    }

    // 从编辑页面过来之后，暂存有编辑之后的值，需要刷新页面
    @Override
    public synchronized void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Acts only when visible. The slot is cleared even when it held something other than a
        // CarInfoBean, so it cannot trigger a reload later.
        if(!isHidden()){
            Object object = DataManger.getInstance().getData();
            if(object != null){
                if(object instanceof CarInfoBean){
                    // 编辑了车辆信息，刷新列表
                    // Like a refresh it restarts from page 0, since it replaces the rows.
                    mCarListPageNo = 0;
                    getCarList(false);
                }
            }
            DataManger.getInstance().setData(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivBack:
                goBack();
                break;
            case R.id.ivShowType:
                // changeType switches the adapter's layout and returns the new type, which picks
                // the matching icon.
                MySaleCarAdapter.CAR_ITEM_SHOW_TYPE type = getMySaleCarAdapter().changeType();
                if(type == MySaleCarAdapter.CAR_ITEM_SHOW_TYPE.TYPE_DETAIL){
                    ((ImageView)v).setImageResource(R.drawable.big_list);
                }else{
                    ((ImageView)v).setImageResource(R.drawable.big_list_t);
                }
                break;
            case R.id.tvAdd:
                // 添加新车
                showPostCarWindow(null,MorePopupWindow.MORE_POPUP_WINDOW_TYPE.TYPE_SALE_CAR);
                break;
        }
    }

    /**
     * 显示Item 操作
     * @param responCarListBean
     * @param morePopupWindowType
     */
    private void showPostCarWindow(final ResponCarListBean responCarListBean,MorePopupWindow.MORE_POPUP_WINDOW_TYPE morePopupWindowType){
        final MorePopupWindow morePopupWindow = new MorePopupWindow(getActivity(), new MorePopupWindow.MorePopupWindowClickListener() {
            @Override
            public void onFirstBtnClicked() {
                // 新车发布
                final Bundle extras = new Bundle();
                extras.putBoolean("IS_NEW_CAR",true);
                // IS_NEW_CAR chooses a new or used car post, and handle_type 0 means a fresh post
                // rather than an edit.
                extras.putInt("handle_type",0);
                gotoPager(PostSaleCarFragment.class,extras);
            }

            @Override
            public void onSecondBtnClicked() {
                // 二手车发布
                final Bundle extras = new Bundle();
                extras.putBoolean("IS_NEW_CAR",false);
                extras.putInt("handle_type",0);
                gotoPager(PostSaleCarFragment.class,extras);
            }

            @Override
            public void onThirdBtnClicked() {
                // 编辑
                // 填充编辑车辆数据
                DataManger.getInstance().setData(responCarListBean.getCar_info());
                // 区分是新车还是旧车,新车的话显示为0，二手车大于0
                final Bundle extras = new Bundle();
                // car_type 0 marks a new car, any other value a used one.
                boolean isNewCar = responCarListBean.getCar_info().getCar_type() == 0;
                // For example, car_type 0 gives IS_NEW_CAR true and car_type 2 gives false.
                extras.putBoolean("IS_NEW_CAR",isNewCar);
                extras.putInt("handle_type",1);// 编辑车
                gotoPager(PostSaleCarFragment.class,extras);
            }

            @Override
            public void onFourthBtnClicked() {
                // 删除
                // 刷新当前标签页面
                GBExecutionPool.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The delete request carries the car id, device identifier and session id,
                        // and runs off the UI thread.
                        String data = Constants.getDeleteCarData(responCarListBean.getCar_info().getCar_id(), Constants.getDeviceIdentifier(BaseApplication.getAppContext()), Constants.getSessionId(BaseApplication.getAppContext()));
                        final ServerResultBean<ResponseObject> result = DataManger.getInstance().deleteCar(data);
                        final Activity activity = getActivity();
                        // The fragment may have lost its view or activity while the request ran;
                        // the result is then dropped.
                        if(MySaleCarFragment.this.getView() != null && activity != null){
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because the view can be destroyed between
                                    // posting and running.
                                    if(MySaleCarFragment.this.getView() != null){
                                        // On success the row is removed locally without reloading;
                                        // otherwise the server message is shown and the row stays.
                                        if(result.isSuccess() && result.getData() != null){
                                            // 成功
                                            getMySaleCarAdapter().removeData(responCarListBean);
                                        }else{
                                            Toast.makeText(BaseApplication.getAppContext(),result.getMsg(),Toast.LENGTH_SHORT).show();
                                        }
                                        // The show-type toggle is hidden once no rows remain.
                                        MySaleCarFragment.this.getView().findViewById(R.id.ivShowType).setVisibility(getMySaleCarAdapter().getCount() == 0 ? View.GONE:View.VISIBLE);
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
            public void onCancelBtnClicked() {

            }
        }, morePopupWindowType);
        morePopupWindow.initView();
        // Anchored to the fragment's root view at the bottom centre of the screen.
        morePopupWindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
    }

    @Override
    public void onRefresh() {
        if(!mIsRefrshing){
            // A refresh always restarts at page 0 so its result replaces the rows. A pull during a
            // pending load is ignored, and its indicator waits for that load's stopRefresh.
            mCarListPageNo = 0;
            getCarList(false);
        }
    }

    @Override
    public void onLoadMore() {
        if(!mIsRefrshing){
            // The page advances before the request, so the fetch asks for the next page. For
            // example, with pages 0 and 1 shown, this requests page 2.
            mCarListPageNo ++;
            getCarList(true);
        }
    }

    /**
     * 获取发布的汽车列表
     */
    private void getCarList(final boolean isLoadMore) {
        if(!mIsRefrshing){
            // Set on the UI thread before the task is queued, so any later call returns early
            // until the result is handled.
            mIsRefrshing = true;
            // Keeps a negative page from reaching the request.
            mCarListPageNo = mCarListPageNo < 0 ? 0 : mCarListPageNo;
            GBExecutionPool.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // The page number goes out as a string along with the session id, listed user
                    // id and device identifier.
                    String data = Constants.getPostPublish(Constants.getSessionId(BaseApplication.getAppContext()),String.valueOf(mCarListPageNo), String.valueOf(mUserId), Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
                    final ServerResultBean<ResponseObject> result = DataManger.getInstance().getMyPublishCars(data);
                    final Activity activity = getActivity();
                    if (MySaleCarFragment.this.getView()!= null && activity != null){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(MySaleCarFragment.this.getView() != null){
                                    PullToRefreshListView listView = (PullToRefreshListView)MySaleCarFragment.this.getView().findViewById(R.id.listView);
                                    listView.stopRefresh();
                                    listView.stopLoadMore();
                                    // Indicators are stopped and the flag is cleared before the
                                    // result is checked, so a failed load can be retried.
                                    mIsRefrshing = false;
                                    if(result.isSuccess() && result.getData() != null){
                                        // 成功
                                        if(!isLoadMore){
                                            // A page-0 result replaces all rows, while a load-more
                                            // result is appended after them.
                                            getMySaleCarAdapter().setDataList(result.getData().getCar_list());
                                        }else{
                                            // 加载更多
                                            getMySaleCarAdapter().addDatas(result.getData().getCar_list());
                                        }

                                        // 设置分割线
                                        listView.setDivider(new ColorDrawable(getMySaleCarAdapter().getCount() == 0 ? 0 : getResources().getColor(R.color.color_239_239_239)));
                                        // The divider is transparent when the list is empty and
                                        // otherwise light grey; its 0.5dp height is converted to
                                        // pixels for this screen.
                                        listView.setDividerHeight(Utils.dip2px(getActivity(),0.5f));
                                        // 设置允许加载更多
                                        listView.setPullLoadEnable(getMySaleCarAdapter().isCanLoadMore());
                                    }else{
                                        // Rolls the page back so the next load-more retries it.
                                        // For example, page 2 failing returns to 1, and page 0
                                        // stays 0.
                                        mCarListPageNo = mCarListPageNo <= 0 ? 0 : (mCarListPageNo - 1);
                                        Toast.makeText(BaseApplication.getAppContext(),result.getMsg(),Toast.LENGTH_SHORT).show();
                                    }
                                    // 是否显示无数据
                                    resetNoDataView();
                                    // The show-type toggle is only offered when there are rows to
                                    // lay out.
                                    MySaleCarFragment.this.getView().findViewById(R.id.ivShowType).setVisibility(getMySaleCarAdapter().getCount() == 0 ? View.GONE:View.VISIBLE);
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
        // An empty list shows the no-data panel. Only the viewer's own list offers the post
        // button; another user's list hides it and swaps in different text.
        if(getMySaleCarAdapter().getCount() == 0){
            getView().findViewById(R.id.rlNoData).setVisibility(View.VISIBLE);
            if(mUserId == Constants.getUserId(BaseApplication.getAppContext())){
                getView().findViewById(R.id.tvAdd).setVisibility(View.VISIBLE);
            }else{
                getView().findViewById(R.id.tvAdd).setVisibility(View.GONE);
                ((TextView)getView().findViewById(R.id.tvNoData)).setText(getString(R.string.user_have_no_sale_car));
            }
        }else{
            getView().findViewById(R.id.rlNoData).setVisibility(View.GONE);
        }
    }
}
