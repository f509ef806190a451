/*
 * Holds one series of a brand: its id, the id of its brand and its name.
 */
package com.beans;

import com.bean.BaseBean;

/**
 * A series of a brand.
 */
public class SeriesInfoBean extends BaseBean {

    /**
     * series_id has no setter; after parsing, only brand_id and series_name can be set.
     */
    private int series_id;
    private int brand_id;
    private String series_name;

    public int getSeries_id() {
        return series_id;
    }

    public void setBrand_id(int brand_id) {
        this.brand_id = brand_id;
    }

    public String getSeries_name() {
        return series_name;
    }

    public void setSeries_name(String series_name) {
        this.series_name = series_name;
    }
}
