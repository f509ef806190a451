package com.beans;

import com.bean.BaseBean;

/**
 * A province of the city picker.
 */
public class ProvinceBean extends BaseBean {

    private int province_id;
    private String province;

    public int getProvince_id() {
        return province_id;
    }

    public String getProvince() {
        return province;
    }
}
