package cn.sharesdk.login;

import cn.sharesdk.framework.Platform;

/**
 * 第三方登录得到的用户信息: the identity a platform sign-in returned, with the platform it came
 * from. LoginFragment fills it and hands it on to OauthRegisterFragment.
 */
public class UserInfo {
    private String userIcon;
    private String userId;
    private String userName;
    private String userGender;
    private Platform platform;

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserGender(String userGender) {
        this.userGender = userGender;
    }

    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }
}
