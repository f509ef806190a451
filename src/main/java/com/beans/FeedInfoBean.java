/*
 * Holds one post together with everything needed to show it: its content and photos, the author
 * and their favourite car, the time, comment and like counts, the viewer's own like state, and the
 * lists of likers and comments. The lists stay null when the server leaves their key out, so
 * callers check them before iterating.
 */
package com.beans;

import com.bean.BaseBean;

import java.util.ArrayList;

/**
 * One post of the circle: its text and photos, author and love car, counts, likes and comments.
 * is_like is 1 when the viewer has liked it.
 */
public class FeedInfoBean extends BaseBean {

    private int feed_id;
    private String post_content;
    private ArrayList<PostFileBean> post_files;
    private UserInfoBean post_user_info;
    private CarInfoBean user_favourite_car;
    /**
     * Seconds since 1970.
     */
    private long created;
    private int comment_num;
    private int like_num;
    /**
     * Only the like state has setters. is_like and like_num can be changed in place after parsing,
     * while every other field keeps what the server sent.
     */
    private int is_like;
    private ArrayList<FeedUserBean> feeds;
    private ArrayList<UserInfoBean> like_list;
    private ArrayList<CommentInfoBean> comment_list;

    public int getFeed_id() {
        return feed_id;
    }

    public String getPost_content() {
        return post_content;
    }

    public ArrayList<PostFileBean> getPost_files() {
        return post_files;
    }

    public UserInfoBean getPost_user_info() {
        return post_user_info;
    }

    public CarInfoBean getUser_favourite_car() {
        return user_favourite_car;
    }

    public long getCreated() {
        return created;
    }

    public int getComment_num() {
        return comment_num;
    }

    public int getLike_num() {
        return like_num;
    }

    public void setLike_num(int like_num) {
        this.like_num = like_num;
    }

    public int getIs_like() {
        return is_like;
    }

    public void setIs_like(int is_like) {
        this.is_like = is_like;
    }

    public ArrayList<FeedUserBean> getFeeds() {
        return feeds;
    }

    public ArrayList<UserInfoBean> getLike_list() {
        return like_list;
    }

    public ArrayList<CommentInfoBean> getComment_list() {
        return comment_list;
    }
}
