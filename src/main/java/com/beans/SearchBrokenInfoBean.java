package com.beans;

import com.bean.BaseBean;

import java.util.ArrayList;

/**
 * The answer of a violation search: resultcode "200" with the records in result.lists, or another
 * resultcode with the reason.
 */
public class SearchBrokenInfoBean extends BaseBean {

    private String resultcode;
    private String reason;
    private ResultBean result;

    public String getResultcode() {
        return resultcode;
    }

    public String getReason() {
        return reason;
    }

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {

        private ArrayList<BrokenResultDetailBean> lists;

        public ArrayList<BrokenResultDetailBean> getLists() {
            return lists;
        }
    }
}
