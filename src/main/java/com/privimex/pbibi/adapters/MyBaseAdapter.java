package com.privimex.pbibi.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * List adapter over an ArrayList of T. The list given to setDataList is kept by reference; every
 * change redraws the list.
 */
public abstract class MyBaseAdapter<T> extends BaseAdapter {

    /**
     * Rows a server page holds. A list whose size is a nonzero multiple of it may have more pages.
     */
    private static final int PAGE_SIZE = 10;

    protected Context mContext;
    protected ArrayList<T> mDataList;

    public MyBaseAdapter(Context context) {
        mContext = context;
    }

    public void setDataList(ArrayList<T> dataList) {
        mDataList = dataList;
        notifyDataSetChanged();
    }

    /**
     * Appends a page of rows. A null page changes nothing.
     */
    public void addDatas(ArrayList<T> datas) {
        if (datas == null) {
            return;
        }
        if (mDataList == null) {
            mDataList = new ArrayList<T>();
        }
        mDataList.addAll(datas);
        notifyDataSetChanged();
    }

    public void addData(T data) {
        if (mDataList == null) {
            mDataList = new ArrayList<T>();
        }
        mDataList.add(data);
        notifyDataSetChanged();
    }

    public void removeData(int position) {
        mDataList.remove(position);
        notifyDataSetChanged();
    }

    public void removeData(T data) {
        if (mDataList != null) {
            mDataList.remove(data);
        }
        notifyDataSetChanged();
    }

    public ArrayList<T> getDatas() {
        return mDataList;
    }

    /**
     * Drops the list, so getDatas() returns null afterwards.
     */
    public void clearData() {
        mDataList = null;
        notifyDataSetChanged();
    }

    /**
     * True while the row count is a nonzero multiple of the page size: 20 rows may have a next
     * page, 23 rows ended on a short page.
     */
    public boolean isCanLoadMore() {
        return mDataList != null && mDataList.size() > 0 && mDataList.size() % PAGE_SIZE == 0;
    }

    @Override
    public int getCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    /**
     * Returns null for a position outside the list.
     */
    @Override
    public T getItem(int position) {
        return mDataList == null || position < 0 || position >= mDataList.size() ? null : mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
