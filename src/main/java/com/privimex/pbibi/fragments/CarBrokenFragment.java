package com.privimex.pbibi.fragments;

import android.view.View;

import com.beans.BrokenResultDetailBean;
import com.privimex.pbibi.R;
import com.privimex.pbibi.adapters.CarBrokenAdapter;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.PullToRefreshListView;

import java.util.ArrayList;

public class CarBrokenFragment extends BaseFragment {
    protected int getLayoutId() {
        return R.layout.fragment_car_broken;
    }

    @Override
    protected void initView(View view) {
        // The list is taken from DataManger once and cleared. It may be null and is passed to the
        // adapter unchecked.
        ArrayList<BrokenResultDetailBean> list =
                (ArrayList<BrokenResultDetailBean>)DataManger.getInstance().getData();
        DataManger.getInstance().setData(null);
        PullToRefreshListView listView =
                (PullToRefreshListView)view.findViewById(R.id.listView);
        // The whole list arrives up front, so pull refresh and load-more stay off.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        CarBrokenAdapter adapter = new CarBrokenAdapter(getActivity());
        adapter.setDataList(list);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
    }
}
