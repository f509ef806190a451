package com.beans;

import com.bean.BaseBean;

/**
 * One banner of the home page. type "0" opens appUrl in a web view.
 */
public class BannerBean extends BaseBean {

    private String type;
    private String title;
    private String imgUrl;
    private String appUrl;

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getAppUrl() {
        return appUrl;
    }
}
