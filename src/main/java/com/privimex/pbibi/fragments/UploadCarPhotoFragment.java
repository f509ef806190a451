/*
 * Shows 16 fixed car photo slots, each with a drawable and a label found by the names car_photo_N
 * and car_photo_str_N. On first start each slot takes a File from DataManger's data slot and a URL
 * from its second slot, and both slots are then cleared. Save writes the files of all slots, in
 * slot order, into a 16-entry File array in the data slot and goes back. The list adapter is
 * created on first use by getUploadCarPhotoAdapter.
 */
package com.privimex.pbibi.fragments;

import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.beans.FileBean;
import com.utils.Utils;
import com.privimex.pbibi.R;
import com.privimex.pbibi.adapters.UploadCarPhotoAdapter;
import com.privimex.pbibi.manager.DataManger;

import java.io.File;
import java.util.ArrayList;

/**
 * 类名：上传车辆照片
 */
public class UploadCarPhotoFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_upload_car_photo;
    }

    @Override
    protected void initView(View rootView) {
        rootView.findViewById(R.id.ivBack).setOnClickListener(this);
        rootView.findViewById(R.id.tvSave).setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The slots are built only while the adapter is empty; an adapter that already has items
        // keeps them and is just redrawn.
        if (getUploadCarPhotoAdapter().getCount() == 0) {
            ArrayList<UploadCarPhotoInfo> uploadCarPhotoInfos = new ArrayList<UploadCarPhotoInfo>();
            String packageName = getActivity().getPackageName();
            File[] photoFiles = null;
            FileBean[] fileBeans = null;

            Object data = DataManger.getInstance().getData();
            if (data != null) {
                // photoFiles[i] is read for i from 0 to 15, so any array placed here must hold at
                // least 16 entries; fileBeans entries may be null and are skipped.
                photoFiles = (File[]) DataManger.getInstance().getData();
            }

            data = DataManger.getInstance().getData2();
            if (data != null) {
                fileBeans = (FileBean[]) data;
            }

            // 共16张车辆照片
            for (int i = 0; i < 16; i++) {
                UploadCarPhotoInfo info = new UploadCarPhotoInfo();
                // For i = 0 the names are "car_photo_1" and "car_photo_str_1"; getIdentifier
                // returns 0 when no resource has that name.
                info.drawableId = getResources().getIdentifier("car_photo_" + (i + 1),
                        "drawable", packageName);
                info.strId = getResources().getIdentifier("car_photo_str_" + (i + 1),
                        "string", packageName);
                if (photoFiles != null) {
                    info.file = photoFiles[i];
                }

                if (fileBeans != null && fileBeans[i] != null) {
                    info.url = fileBeans[i].getFile_url();
                }
                uploadCarPhotoInfos.add(info);
            }
            getUploadCarPhotoAdapter().setDataList(uploadCarPhotoInfos);
            DataManger.getInstance().setData(null);
        } else {
            getUploadCarPhotoAdapter().notifyDataSetChanged();
        }

        // Both slots are cleared after reading, so data passed in for this visit is not read again
        // on a later start.
        DataManger.getInstance().setData(null);
        DataManger.getInstance().setData2(null);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!isHidden()) {
            // While this fragment is hidden, the adapter's items may have changed, so it is
            // redrawn when shown again.
            if (getUploadCarPhotoAdapter().getCount() != 0) {
                getUploadCarPhotoAdapter().notifyDataSetChanged();
            }
            DataManger.getInstance().setData(null);
        }
    }

    /**
     * 方法：获取列表适配器，没有时创建
     * 参数： 无
     * 返回值： UploadCarPhotoAdapter
     */
    public UploadCarPhotoAdapter getUploadCarPhotoAdapter() {
        // Needs the fragment's view, so it can be called only while the view exists; it unwraps a
        // HeaderViewListAdapter to reach the UploadCarPhotoAdapter inside it.
        ListView listView = (ListView) getView().findViewById(R.id.listView);
        UploadCarPhotoAdapter adapter;
        if (listView.getAdapter() == null) {
            adapter = new UploadCarPhotoAdapter(getActivity());
            listView.setAdapter(adapter);
        } else {
            Adapter listAdapter = listView.getAdapter();
            if (listAdapter instanceof HeaderViewListAdapter) {
                adapter = (UploadCarPhotoAdapter) ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
            } else {
                adapter = (UploadCarPhotoAdapter) listView.getAdapter();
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

            case R.id.tvSave:
                ArrayList<UploadCarPhotoInfo> selectFiles = getUploadCarPhotoAdapter().getDatas();
                // With no slots, nothing is stored and the screen only goes back.
                if (!Utils.isListNullOrEmpty(selectFiles)) {
                    int length = selectFiles.size();
                    // The array always has 16 entries, index i matching slot i, and slots without
                    // a photo leave null entries.
                    File[] photoFiles = new File[16];
                    for (int i = 0; i < length; i++) {
                        photoFiles[i] = selectFiles.get(i).file;
                    }
                    DataManger.getInstance().setData(photoFiles);
                }
                goBack();
                break;
        }
    }

    /**
     * 类名：上传车辆图片
     */
    public class UploadCarPhotoInfo {
        /**
         * drawableId and strId are resource ids from getIdentifier, 0 when not found; file is a
         * picked photo and url an uploaded one, each null when absent.
         */
        public int drawableId;
        public int strId;
        public File file;
        public String url;
    }
}
