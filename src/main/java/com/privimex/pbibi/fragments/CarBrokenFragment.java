/*
 * Shows a read-only list of BrokenResultDetailBean records with pulling disabled in both
 * directions. The records come from DataManger's one-shot data slot, and the arguments keep them
 * as JSON.
 */
package com.privimex.pbibi.fragments;

import android.view.View;

import com.beans.BrokenResultDetailBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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
        // The list is taken from DataManger once and cleared, and kept in the arguments, so a view
        // made again (rotation, restore) shows the same records.
        ArrayList<BrokenResultDetailBean> list =
                (ArrayList<BrokenResultDetailBean>)DataManger.getInstance().getData();
        DataManger.getInstance().setData(null);
        if (list != null) {
            getArguments().putString("list", new Gson().toJson(list));
        } else {
            // When DataManger is empty, the list is rebuilt from the JSON stored earlier under
            // "list"; the Gson TypeToken keeps the element type.
            list = new Gson().fromJson(getArguments().getString("list"), new TypeToken<ArrayList<BrokenResultDetailBean>>() {}.getType());
        }
        PullToRefreshListView listView =
                (PullToRefreshListView)view.findViewById(R.id.listView);
        // Both pull gestures are turned off because the records are fixed and never fetched again
        // here.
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
