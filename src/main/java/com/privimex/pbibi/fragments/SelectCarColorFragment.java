package com.privimex.pbibi.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.privimex.pbibi.R;
import com.privimex.pbibi.adapters.SelectCarColorAdapter;
import com.privimex.pbibi.manager.DataManger;

/**
 * 选择车辆颜色: a grid of the 14 colours. The tapped index (0-based) goes back through DataManger's
 * shared slot as an Integer, which PostSaleCarFragment reads when it is shown again.
 */
public class SelectCarColorFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_select_car_color;
    }

    @Override
    protected void initView(View rootView) {
        rootView.findViewById(R.id.ivBack).setOnClickListener(this);
        GridView gridView = (GridView) rootView.findViewById(R.id.gridView);
        gridView.setAdapter(new SelectCarColorAdapter(getActivity()));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DataManger.getInstance().setData(position);
                goBack();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                goBack();
                break;
        }
    }
}
