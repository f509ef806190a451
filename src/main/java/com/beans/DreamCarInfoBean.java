/*
 * Pairs an int id with a brand bean and a series bean, each read and replaced through a direct
 * getter and setter.
 */
package com.beans;

import com.bean.BaseBean;

public class DreamCarInfoBean extends BaseBean {

    /**
     * dc_id is 0 until set, and the two beans start null.
     */
    private int dc_id;
    private BrandInfoBean brand_info;
    private SeriesInfoBean series_info;

    public int getDc_id() {
        return dc_id;
    }

    public void setDc_id(int dc_id) {
        this.dc_id = dc_id;
    }

    public BrandInfoBean getBrand_info() {
        return brand_info;
    }

    public void setBrand_info(BrandInfoBean brand_info) {
        this.brand_info = brand_info;
    }

    public SeriesInfoBean getSeries_info() {
        return series_info;
    }

    public void setSeries_info(SeriesInfoBean series_info) {
        this.series_info = series_info;
    }
}
