package com.privimex.pbibi.adapters;

import android.util.SparseArray;
import android.view.View;

/**
 * Caches a row's child views in the row's tag, so findViewById runs once per child and row.
 */
public class ViewHolder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T getViewById(View convertView, int id) {
        Object tag = convertView.getTag();
        // A row whose own tag was set to something else (e.g. a position) gets a fresh cache.
        SparseArray<View> viewHolder = tag instanceof SparseArray ? (SparseArray<View>) tag : null;
        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            convertView.setTag(viewHolder);
        }
        View childView = viewHolder.get(id);
        if (childView == null) {
            childView = convertView.findViewById(id);
            viewHolder.put(id, childView);
        }
        return (T) childView;
    }
}
