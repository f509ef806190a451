/*
 * Groups a user's profile bean and car bean with integer counters, a result code and paging values
 * into one mutable object whose accessors read and write fields with no checks.
 */
package com.beans;

import com.bean.BaseBean;

public class MyUserInfoBean extends BaseBean {

    /**
     * code defaults to 0 like every int field here, so an unset code reads the same as a stored 0.
     */
    private int code;
    private UserInfoBean user_info;
    private CarInfoBean car_info;
    private int friend_num;
    private int fans_num;
    /**
     * is_friend is an int, not a boolean, so any int is kept as given.
     */
    private int is_friend;
    private int feed_num;
    private int total;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * has_more sits between methods but is an ordinary field; like total it is 0 until set, and
     * the two are stored independently, so nothing here keeps them consistent.
     */
    private int has_more;

    public int getHas_more() {
        return has_more;
    }

    public void setHas_more(int has_more) {
        this.has_more = has_more;
    }
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public UserInfoBean getUser_info() {
        return user_info;
    }

    public void setUser_info(UserInfoBean user_info) {
        this.user_info = user_info;
    }

    public CarInfoBean getCar_info() {
        return car_info;
    }

    public void setCar_info(CarInfoBean car_info) {
        this.car_info = car_info;
    }

    public int getFriend_num() {
        return friend_num;
    }

    public void setFriend_num(int friend_num) {
        this.friend_num = friend_num;
    }

    public int getFans_num() {
        return fans_num;
    }

    public void setFans_num(int fans_num) {
        this.fans_num = fans_num;
    }

    public int getIs_friend() {
        return is_friend;
    }

    public void setIs_friend(int is_friend) {
        this.is_friend = is_friend;
    }

    public int getFeed_num() {
        return feed_num;
    }

    public void setFeed_num(int feed_num) {
        this.feed_num = feed_num;
    }
}
