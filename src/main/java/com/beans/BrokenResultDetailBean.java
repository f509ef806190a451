package com.beans;

import com.bean.BaseBean;

/**
 * One traffic violation: when, where, what, points (fen), fine, and handled "1" once dealt with.
 */
public class BrokenResultDetailBean extends BaseBean {

    private String date;
    private String area;
    private String act;
    private String fen;
    private String money;
    private String handled;

    public String getDate() {
        return date;
    }

    public String getArea() {
        return area;
    }

    public String getAct() {
        return act;
    }

    public String getFen() {
        return fen;
    }

    public String getMoney() {
        return money;
    }

    public String getHandled() {
        return handled;
    }
}
