/*
 * Holds the detail of one car together with its users, two lists of other cars and four share
 * strings, filled once from a ResponseObject and then read or replaced through plain getters and
 * setters. The constructor is the only place that reads the response, and after it the bean keeps
 * only the references it took.
 */
package com.beans;

import com.bean.BaseBean;
import com.bean.ResponseObject;

import java.util.ArrayList;

public class CarDetailInfoBean extends BaseBean {

    private CarInfoBean car_info;
    private ArrayList<UserInfoBean> car_users;
    private ArrayList<CarInfoBean> related_style_car_list;
    private ArrayList<CarInfoBean> related_price_car_list;
    private String share_title;
    private String share_url;
    private String share_txt;
    private String share_img;
    /**
     * Needs a non-null response, since the first getter call on null throws a
     * NullPointerException. Each field takes the getter's return value as is, so a part the
     * response lacks stays null, and the lists are the same objects the response handed back, with
     * no copy made here.
     */
    public CarDetailInfoBean(ResponseObject car_info_bean){
        this.car_info = car_info_bean.getCar_info();
        this.car_users = car_info_bean.getCar_users();
        this.related_price_car_list = car_info_bean.getRelated_price_car_list();
        this.related_style_car_list = car_info_bean.getRelated_style_car_list();
        this.share_title = car_info_bean.getShare_title();
        this.share_url = car_info_bean.getShare_url();
        this.share_txt = car_info_bean.getShare_txt();
        this.share_img = car_info_bean.getShare_img();
    }
    public CarInfoBean getCar_info() {
        return car_info;
    }

    public void setCar_info(CarInfoBean car_info) {
        this.car_info = car_info;
    }

    /**
     * Returns the stored list itself, so adding or removing users through it changes this bean's
     * list.
     */
    public ArrayList<UserInfoBean> getCar_users() {
        return car_users;
    }

    public void setCar_users(ArrayList<UserInfoBean> car_users) {
        this.car_users = car_users;
    }

    public ArrayList<CarInfoBean> getRelated_style_car_list() {
        return related_style_car_list;
    }

    public void setRelated_style_car_list(ArrayList<CarInfoBean> related_style_car_list) {
        this.related_style_car_list = related_style_car_list;
    }

    public ArrayList<CarInfoBean> getRelated_price_car_list() {
        return related_price_car_list;
    }

    public void setRelated_price_car_list(ArrayList<CarInfoBean> related_price_car_list) {
        this.related_price_car_list = related_price_car_list;
    }

    public String getShare_title() {
        return share_title;
    }

    public void setShare_title(String share_title) {
        this.share_title = share_title;
    }

    public String getShare_url() {
        return share_url;
    }

    public void setShare_url(String share_url) {
        this.share_url = share_url;
    }

    public String getShare_txt() {
        return share_txt;
    }

    public void setShare_txt(String share_txt) {
        this.share_txt = share_txt;
    }

    public String getShare_img() {
        return share_img;
    }

    public void setShare_img(String share_img) {
        this.share_img = share_img;
    }
}
