/*
 * Shows the whole ResponCarListBean list as a single row, with a horizontal strip of all cars and
 * a detail area for one car. getView binds the strip and then shows the first car. A tap in the
 * strip rebinds the detail area in place through changeViewByData, which also fills a like count,
 * an avatar strip of liking users and two buttons that open SameCarInfoFragment.
 */
package com.privimex.pbibi.adapters;

import android.content.Context;
import android.os.Bundle;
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
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.activitys.BaseActivity;
import com.privimex.pbibi.fragments.SameCarInfoFragment;

import java.util.ArrayList;

public class MyLoveCarAdapter extends MyBaseAdapter<ResponCarListBean> {

    public MyLoveCarAdapter(Context context) {
        super(context);
    }
    @Override
    public int getCount() {
        // The whole list lives in one row, so the count is only ever 0 or 1. With 5 cars it is
        // still 1.
        return Utils.isListNullOrEmpty(mDataList)? 0 : 1;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.my_love_car_item, null);
        }
        // Kept final so the strip's click listener can rebind this same row.
        final View view = convertView;

        RecyclerView allCarRecyclerView = ViewHolder.getViewById(view, R.id.allCar);
        // A null layout manager means the row was just inflated. Setting the strip up only then
        // keeps one adapter and one listener per row across rebinds.
        if(allCarRecyclerView.getLayoutManager()==null){
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            allCarRecyclerView.setLayoutManager(linearLayoutManager);
            RecyclerViewAdapter adapter = new RecyclerViewAdapter(mContext);
            allCarRecyclerView.setAdapter(adapter);
            adapter.setDataType(RecyclerViewAdapter.DATA_TYPE.TYPE_CAR_PICTURE_NAME);
            adapter.setOnItemClickListener(new RecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Object data, int position) {
                    // The strip position indexes mDataList directly, which relies on the strip
                    // adapter holding mDataList in the same order, as set just below.
                    changeViewByData(view, mDataList.get(position));
                }
            });
        }
        RecyclerViewAdapter adapter = (RecyclerViewAdapter) allCarRecyclerView.getAdapter();
        // The strip is refilled on every bind, so list changes reach it.
        adapter.setDataList(mDataList);
        // With a count of 1, position here is 0. Each bind therefore resets the detail area to the
        // first car and drops an earlier pick from the strip.
        changeViewByData(view, mDataList.get(position));

        return view;
    }

    private void changeViewByData(View v, ResponCarListBean responCarListBean){
        v.setTag(R.id.tag, responCarListBean);
        CarInfoBean carInfoBean = responCarListBean.getCar_info();

        ImageView iv = ViewHolder.getViewById(v, R.id.ivCarIcon);
        ArrayList<FileBean> files = carInfoBean.getFiles();
        // Uses the car's first file as the picture, or passes an empty URL with the
        // default_bg_ratio_1 drawable when the car has no files.
        Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1,
                Utils.isListNullOrEmpty(files)? "" : files.get(0).getFile_url(), iv);

        TextView tvRect1 = ViewHolder.getViewById(v, R.id.tvRect1);
        tvRect1.setText(carInfoBean.getBrand_info().getBrand_name());

        TextView tvRect2 = ViewHolder.getViewById(v, R.id.tvRect2);
        tvRect2.setText(carInfoBean.getSeries_info().getSeries_name());
        TextView tvTime = ViewHolder.getViewById(v, R.id.tvTime);
        if(TextUtils.isEmpty(carInfoBean.getCar_time())){
            tvTime.setVisibility(View.GONE);
        }else{
            tvTime.setVisibility(View.VISIBLE);
            tvTime.setText(carInfoBean.getCar_time());
        }

        TextView tvZanNum = ViewHolder.getViewById(v, R.id.tvZanNum);
        // The like count is the size of getFav_userlist, formatted into the zan_ string.
        tvZanNum.setText(mContext.getString(R.string.zan_, String.valueOf(carInfoBean.getFav_userlist().size())));

        RecyclerView zanPersonsRecyclerView = ViewHolder.getViewById(v, R.id.zanPersons);
        // Like the car strip, the avatar strip is set up once per inflated row and only refilled
        // afterwards. Its item clicks do nothing.
        if(zanPersonsRecyclerView.getLayoutManager()==null){
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            zanPersonsRecyclerView.setLayoutManager(linearLayoutManager);
            RecyclerViewAdapter adapter = new RecyclerViewAdapter(mContext);
            zanPersonsRecyclerView.setAdapter(adapter);
            adapter.setDataType(RecyclerViewAdapter.DATA_TYPE.TYPE_USER_AVATER);
            adapter.setOnItemClickListener(new RecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Object data, int position) {

                }
            });
        }

        RecyclerViewAdapter adapter = (RecyclerViewAdapter)zanPersonsRecyclerView.getAdapter();
        adapter.setDataList(carInfoBean.getFav_userlist());

        TextView tvSameCarModel = ViewHolder.getViewById(v, R.id.tvSameCarModel);
        // Both buttons read the car from their tag at tap time. Each passes the car's car_id, plus
        // the same_type value that selects what SameCarInfoFragment lists.
        tvSameCarModel.setTag(carInfoBean);
        tvSameCarModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("car_id", ((CarInfoBean)v.getTag()).getCar_id());
                bundle.putInt("same_type", SameCarInfoFragment.TYPE_SAME_CAR_MODEL);//是否同款车型，0：同款车型，1：车主
                ((BaseActivity)mContext).gotoPager(SameCarInfoFragment.class, bundle);
            }
        });

        TextView tvSameModelCarUser = ViewHolder.getViewById(v, R.id.tvSameModelCarUser);
        tvSameModelCarUser.setTag(carInfoBean);
        tvSameModelCarUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("car_id", ((CarInfoBean)v.getTag()).getCar_id());
                bundle.putInt("same_type", SameCarInfoFragment.TYPE_SAME_CAR_USER);
                ((BaseActivity)mContext).gotoPager(SameCarInfoFragment.class, bundle);
            }
        });
    }

}
