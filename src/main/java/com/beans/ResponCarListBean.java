/*
 * Pairs one car bean with its list of users, both null until set; unlike the other beans here, it
 * does not extend BaseBean.
 */
package com.beans;

import java.util.ArrayList;

public class ResponCarListBean {

    private CarInfoBean car_info;
    private ArrayList<UserInfoBean> car_users;

    public CarInfoBean getCar_info() {
        return car_info;
    }

    public void setCar_info(CarInfoBean car_info) {
        this.car_info = car_info;
    }

    public ArrayList<UserInfoBean> getCar_users() {
        return car_users;
    }

    public void setCar_users(ArrayList<UserInfoBean> car_users) {
        this.car_users = car_users;
    }


}
