/*
 * Carries one model's id, name and year as the server sends them. It has getters and no setters.
 */
package com.beans;

import com.bean.BaseBean;

/**
 * A model of a series.
 */
public class ModelInfoBean extends BaseBean {

    private int model_id;
    private String model_name;
    private String model_year;

    public int getModel_id() {
        return model_id;
    }

    public String getModel_name() {
        return model_name;
    }

    public String getModel_year() {
        return model_year;
    }
}
