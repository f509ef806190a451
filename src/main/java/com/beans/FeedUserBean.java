package com.beans;

import com.bean.BaseBean;

/**
 * A user in flat form, as in search results and like lists; a like of the user's post also carries
 * the liker's user_info, the post's feed_id, its first photo and the time.
 */
public class FeedUserBean extends BaseBean {

    private int user_id;
    private String nickname;
    private String avatar;
    private int fans_num;
    /**
     * 1 when the viewer follows this user.
     */
    private int is_friend;
    private UserInfoBean user_info;
    private int feed_id;
    private String file_url;
    /**
     * Seconds since 1970.
     */
    private long created;

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getFans_num() {
        return fans_num;
    }

    public int getIs_friend() {
        return is_friend;
    }

    public void setIs_friend(int is_friend) {
        this.is_friend = is_friend;
    }

    public UserInfoBean getUser_info() {
        return user_info;
    }

    public int getFeed_id() {
        return feed_id;
    }

    public String getFile_url() {
        return file_url;
    }

    public long getCreated() {
        return created;
    }
}
