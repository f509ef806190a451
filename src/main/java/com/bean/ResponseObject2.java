/*
 * Carries a reply with two lists, list of FeedUserBean and like_list of UserInfoBean, each a plain
 * field with getter and setter and null until set.
 */
package com.bean;

import com.beans.FeedUserBean;
import com.beans.UserInfoBean;

import java.util.ArrayList;

/**
 * 响应参数  特殊
 *
 */
public class ResponseObject2{
	
	private ArrayList<FeedUserBean> list;
    private ArrayList<UserInfoBean> like_list;
	
	public ArrayList<FeedUserBean> getList() {
		return list;
	}
	public void setList(ArrayList<FeedUserBean> list) {
		this.list = list;
	}
	public ArrayList<UserInfoBean> getLike_list() {
		return like_list;
	}
	public void setLike_list(ArrayList<UserInfoBean> like_list) {
		this.like_list = like_list;
	}

}
