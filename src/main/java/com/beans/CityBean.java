package com.beans;

import com.bean.BaseBean;

/**
 * A city of a province. city_code names the city to the violation search.
 */
public class CityBean extends BaseBean {

    private String city_name;
    private String city_code;

    public String getCity_name() {
        return city_name;
    }

    public String getCity_code() {
        return city_code;
    }
}
