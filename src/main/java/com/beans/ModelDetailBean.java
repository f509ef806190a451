package com.beans;

import com.bean.BaseBean;

/**
 * Technical data of a model, as text: displacement, combined fuel use and 0-100 km/h time.
 */
public class ModelDetailBean extends BaseBean {

    private String Engine_ExhaustForFloat;
    private String Perf_ZongHeYouHao;
    private String Perf_AccelerateTime;

    public String getEngine_ExhaustForFloat() {
        return Engine_ExhaustForFloat;
    }

    public String getPerf_ZongHeYouHao() {
        return Perf_ZongHeYouHao;
    }

    public String getPerf_AccelerateTime() {
        return Perf_AccelerateTime;
    }
}
