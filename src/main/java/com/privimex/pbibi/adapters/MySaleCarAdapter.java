/*
 * Lists ResponCarListBean cars in one of two modes held in mType. In normal mode each car gets its
 * own compact row. In detail mode the whole list becomes one row, holding a horizontal strip of
 * all cars and a detail area that changeViewByData fills with brand, series, price, time, year and
 * mileage, and a button to chat with the car's owner. changeType flips the mode and calls
 * notifyDataSetChanged, and getView swaps a recycled view whose layout belongs to the other mode.
 */
package com.privimex.pbibi.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beans.CarInfoBean;
import com.beans.FileBean;
import com.beans.ResponCarListBean;
import com.beans.UserInfoBean;
import com.utils.Constants;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;

public class MySaleCarAdapter extends MyBaseAdapter<ResponCarListBean> {

    public MySaleCarAdapter(Context context) {
        super(context);
    }

    /**
     * Detail mode is the starting mode, and changeType toggles it.
     */
    private CAR_ITEM_SHOW_TYPE mType = CAR_ITEM_SHOW_TYPE.TYPE_DETAIL;

    /**
     * Id of the car last picked in the detail mode's strip, or null.
     */
    private String mPickedCarId;

    /**
     * Returns the new mode, so TYPE_DETAIL becomes TYPE_NORMAL. notifyDataSetChanged makes the
     * list call getCount and getView again, so the row count and row layouts follow the new mode.
     */
    public CAR_ITEM_SHOW_TYPE changeType() {
        if (this.mType == CAR_ITEM_SHOW_TYPE.TYPE_NORMAL) {
            this.mType = CAR_ITEM_SHOW_TYPE.TYPE_DETAIL;
        } else {
            this.mType = CAR_ITEM_SHOW_TYPE.TYPE_NORMAL;
        }
        this.notifyDataSetChanged();

        return this.mType;
    }

    public CAR_ITEM_SHOW_TYPE getType() {
        return this.mType;
    }

    @Override
    public int getCount() {
        // A null or empty list gives 0 rows. Detail mode shows everything in 1 row, and normal
        // mode has one row per car, so 6 cars give 6 rows.
        return Utils.isListNullOrEmpty(mDataList) ? 0 : this.mType == CAR_ITEM_SHOW_TYPE.TYPE_DETAIL ? 1 : mDataList.size();
    }

    public enum CAR_ITEM_SHOW_TYPE {
        TYPE_NORMAL, TYPE_DETAIL
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The view id records which layout a row was inflated from, so the check below can
            // tell whether a recycled view fits the current mode.
            if (this.mType == CAR_ITEM_SHOW_TYPE.TYPE_NORMAL) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.my_sale_car_item_1, null);
                convertView.setId(R.id.list_car_item_1);
            }
            else {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.my_sale_car_item_2, null);
                convertView.setId(R.id.list_car_item_2);
            }
        }

        int id = convertView.getId();
        // After a mode change the list may hand back a view of the other layout. That view is
        // discarded and a fresh one inflated, since each mode binds different child views.
        if (this.mType == CAR_ITEM_SHOW_TYPE.TYPE_NORMAL && id == R.id.list_car_item_2) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.my_sale_car_item_1, null);
            convertView.setId(R.id.list_car_item_1);
        }
        else if (this.mType == CAR_ITEM_SHOW_TYPE.TYPE_DETAIL && id == R.id.list_car_item_1) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.my_sale_car_item_2, null);
            convertView.setId(R.id.list_car_item_2);
        }

        ResponCarListBean carListInfoBean = mDataList.get(position);
        CarInfoBean carInfoBean = carListInfoBean.getCar_info();
        if (mType == CAR_ITEM_SHOW_TYPE.TYPE_NORMAL) {
            // A car with no car info is hidden rather than removed, so it still counts as a row.
            if (carInfoBean != null) {
                convertView.setVisibility(View.VISIBLE);
                // The long-press menu reads the row's car from this tag.
                convertView.setTag(R.id.tag, carListInfoBean);
                ImageView iv = ViewHolder.getViewById(convertView, R.id.ivCarIcon);
                ArrayList<FileBean> files = carInfoBean.getFiles();

                Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                        Utils.isListNullOrEmpty(files) ? "" : files.get(0).getFile_url(), iv);

                TextView tvName = ViewHolder.getViewById(convertView, R.id.tvCarName);
                tvName.setText(carInfoBean.getCar_name());

                TextView tvPrice = ViewHolder.getViewById(convertView, R.id.tvPrice);
                tvPrice.setText(mContext.getResources().getString(R.string._wan, String.valueOf(carInfoBean.getPrice())));

                TextView tvCarDistance = ViewHolder.getViewById(convertView, R.id.tvCarDistance);
                ImageView ivNewCar = ViewHolder.getViewById(convertView, R.id.ivNewCar);
                // Car type 0 shows the newcar badge instead of the board time and mileage line,
                // and any other value shows the line and hides the badge. Both branches set both
                // views, so recycled rows stay consistent.
                if (carInfoBean.getCar_type() != 0) {
                    tvCarDistance.setVisibility(View.VISIBLE);
                    tvCarDistance.setText(mContext.getResources().getString(R.string.time_wan_kilo, carInfoBean.getBoard_time(), String.valueOf(carInfoBean.getMileage())));

                    ivNewCar.setVisibility(View.GONE);
                }
                else {
                    tvCarDistance.setVisibility(View.GONE);

                    ivNewCar.setVisibility(View.VISIBLE);
                    ivNewCar.setImageResource(R.drawable.newcar);
                }

                TextView tvTime = ViewHolder.getViewById(convertView, R.id.tvTime);
                if (TextUtils.isEmpty(carInfoBean.getCar_time())) {
                    tvTime.setVisibility(View.GONE);
                }
                else {
                    tvTime.setVisibility(View.VISIBLE);
                    tvTime.setText(carInfoBean.getCar_time());
                }
            }
            else {
                convertView.setVisibility(View.GONE);
            }
        }
        else {
            RecyclerView allCarRecyclerView = ViewHolder.getViewById(convertView, R.id.allCar);
            // Set up once per inflated detail row, detected by a null layout manager, so later
            // binds only refill the strip's data.
            if (allCarRecyclerView.getLayoutManager() == null) {
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
                linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                allCarRecyclerView.setLayoutManager(linearLayoutManager);
                RecyclerViewAdapter adapter = new RecyclerViewAdapter(mContext);
                allCarRecyclerView.setAdapter(adapter);
                adapter.setDataType(RecyclerViewAdapter.DATA_TYPE.TYPE_CAR_PICTURE_NAME);
                // Captured so the strip's listener can rebind this row's detail area in place,
                // without going through getView.
                final View view = convertView;
                adapter.setOnItemClickListener(new RecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(Object data, int position) {
                        // position indexes mDataList, which relies on the strip listing mDataList
                        // in the same order. A car with no car info has nothing to show.
                        if (mDataList.get(position).getCar_info() == null) {
                            return;
                        }
                        // Remembering the id lets getView restore this pick on the next bind
                        // instead of falling back to the first car.
                        mPickedCarId = mDataList.get(position).getCar_info().getCar_id();
                        changeViewByData(view, mDataList.get(position));
                    }
                });
            }
            RecyclerViewAdapter adapter = (RecyclerViewAdapter) allCarRecyclerView.getAdapter();
            // Refilled on every bind, so a changed list reaches the strip.
            adapter.setDataList(mDataList);

            // The detail area shows the car picked in the strip while it is listed (also after a
            // refresh), else the first car; cars with no car info are skipped, as normal mode
            // hides them.
            ResponCarListBean shownCar = null;
            for (ResponCarListBean car : mDataList) {
                // Example: with cars [no info, B, C] and C picked, shownCar becomes B, then C.
                // With nothing picked, or with the picked car gone, it stays B. If several cars
                // share the picked id, the last one wins.
                if (car.getCar_info() != null && (shownCar == null || car.getCar_info().getCar_id().equals(mPickedCarId))) {
                    shownCar = car;
                }
            }
            // If no car has car info, the detail area is not rebound and keeps what it showed
            // before.
            if (shownCar != null) {
                changeViewByData(convertView, shownCar);
            }
        }

        return convertView;
    }

    /**
     * Binds one car into the detail area of row v. Both callers pass only cars whose car info is
     * non-null, and getBrand_info and getSeries_info are dereferenced directly.
     */
    private void changeViewByData(View v, ResponCarListBean responCarListBean) {
        CarInfoBean carInfoBean = responCarListBean.getCar_info();
        // The tag records which car the row's detail area currently shows.
        v.setTag(R.id.tag, responCarListBean);
        ImageView iv = ViewHolder.getViewById(v, R.id.ivCarIcon);
        ArrayList<FileBean> files = carInfoBean.getFiles();
        // Uses the car's first file as the picture, or passes an empty URL with the
        // default_bg_ratio_1 drawable when the car has no files.
        Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                Utils.isListNullOrEmpty(files) ? "" : files.get(0).getFile_url(), iv);

        TextView tvRect1 = ViewHolder.getViewById(v, R.id.tvRect1);
        tvRect1.setText(carInfoBean.getBrand_info().getBrand_name());

        TextView tvRect2 = ViewHolder.getViewById(v, R.id.tvRect2);
        tvRect2.setText(carInfoBean.getSeries_info().getSeries_name());

        TextView tvPrice = ViewHolder.getViewById(v, R.id.tvPrice);
        tvPrice.setText(mContext.getString(R.string._wan, String.valueOf(carInfoBean.getPrice())));

        TextView tvTime = ViewHolder.getViewById(v, R.id.tvTime);
        if (TextUtils.isEmpty(carInfoBean.getCar_time())) {
            tvTime.setVisibility(View.GONE);
        }
        else {
            tvTime.setVisibility(View.VISIBLE);
            tvTime.setText(carInfoBean.getCar_time());
        }

        TextView tvYearMillage = ViewHolder.getViewById(v, R.id.tvYearMillage);
        tvYearMillage.setText(mContext.getString(R.string.year_mileage, carInfoBean.getBoard_time(), String.valueOf(carInfoBean.getMileage())));

        final UserInfoBean carUser = carInfoBean.getUser_info();
        TextView tvConnectCarUser = ViewHolder.getViewById(v, R.id.tvConnectCarUser);
        // The owner goes on the button's tag, so the listener reads the owner bound most recently.
        tvConnectCarUser.setTag(carUser);
        // The chat button is also hidden when the car has no owner info.
        if (carUser == null || carUser.getUser_id() == Constants.getUserId(BaseApplication.getAppContext())) { // 如果是自己车，就不能和自己聊天
            tvConnectCarUser.setVisibility(View.GONE);
        }
        else {
            tvConnectCarUser.setVisibility(View.VISIBLE);
            tvConnectCarUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final UserInfoBean carUser = (UserInfoBean) v.getTag();
                    if (carUser != null) {
                        RongIM.getInstance().startConversation(mContext, Conversation.ConversationType.PRIVATE, String.valueOf(carUser.getUser_id()), carUser.getProfile().getNickname());
                        // This is registered after the conversation starts. It answers the owner's
                        // id s with this owner's id, nickname and avatar, and any other id with null
                        // (unknown); the current user's own info is set on RongIM at login.
                        RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
                            @Override
                            public UserInfo getUserInfo(String s) {
                                return String.valueOf(carUser.getUser_id()).equals(s) ? new UserInfo(String.valueOf(carUser.getUser_id()), carUser.getProfile().getNickname(), Uri.parse(carUser.getProfile().getAvatar())) : null;
                            }
                        }, true);
                    }
                }
            });
        }

    }

}
