/*
 * Holds one brand: its numeric id, name, grouping letter and URL. Unlike most beans here, every
 * field has both a getter and a setter.
 */
package com.beans;

import com.bean.BaseBean;

/**
 * A car brand. abbre is the initial letter the brand list is grouped by.
 */
public class BrandInfoBean extends BaseBean {

    /**
     * This is a primitive int, so it stays 0 until it is set or parsed. It is never null.
     */
    private int brand_id;
    private String brand_name;
    private String abbre;
    private String brand_url;

    public int getBrand_id() {
        return brand_id;
    }

    public void setBrand_id(int brand_id) {
        this.brand_id = brand_id;
    }

    public String getBrand_name() {
        return brand_name;
    }

    public void setBrand_name(String brand_name) {
        this.brand_name = brand_name;
    }

    public String getAbbre() {
        return abbre;
    }

    public void setAbbre(String abbre) {
        this.abbre = abbre;
    }

    public String getBrand_url() {
        return brand_url;
    }

    public void setBrand_url(String brand_url) {
        this.brand_url = brand_url;
    }
}
