package com.beans;

import com.bean.BaseBean;

/**
 * A user as the server sends it in user_info, friend lists and like lists. chat_token is only
 * filled for the logged-in user.
 */
public class UserInfoBean extends BaseBean {

    private int user_id;
    private String chat_token;
    private UserProfileBean profile;

    public int getUser_id() {
        return user_id;
    }

    public String getChat_token() {
        return chat_token;
    }

    public UserProfileBean getProfile() {
        return profile;
    }
}
