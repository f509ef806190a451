package com.beans;

import com.bean.BaseBean;

/**
 * A user's public profile. gender is 1 for a man, anything else shows as a woman.
 */
public class UserProfileBean extends BaseBean {

    private String nickname;
    private String avatar;
    private String signature;
    private int gender;

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getSignature() {
        return signature;
    }

    public int getGender() {
        return gender;
    }
}
