/*
 * Holds one comment as a mutable record: its id, the sending and receiving users, the id it
 * replies to, a creation value, text content, attached post files and the feed id it belongs to.
 * Every accessor stores or returns its field directly, with no checks.
 */
package com.beans;

import com.bean.BaseBean;

import java.util.ArrayList;

public class CommentInfoBean extends BaseBean {

    private int comment_id;
    private UserInfoBean from_user_info;
    private UserInfoBean to_user_info;
    /**
     * reply_id is an int that defaults to 0 when never set, and nothing here tells that default
     * apart from a real id of 0.
     */
    private int reply_id;
    private long created;
    private String content;
    private ArrayList<PostFileBean> post_files;
    private int feed_id;

    public int getFeed_id() {
        return feed_id;
    }

    public void setFeed_id(int feed_id) {
        this.feed_id = feed_id;
    }

    public ArrayList<PostFileBean> getPost_files() {
        // Returns the attached list itself, or null if none was set.
        return post_files;
    }

    public void setPost_files(ArrayList<PostFileBean> post_files) {
        this.post_files = post_files;
    }


    public int getComment_id() {
        return comment_id;
    }

    public void setComment_id(int comment_id) {
        this.comment_id = comment_id;
    }

    public UserInfoBean getFrom_user_info() {
        return from_user_info;
    }

    public void setFrom_user_info(UserInfoBean from_user_info) {
        this.from_user_info = from_user_info;
    }

    public UserInfoBean getTo_user_info() {
        return to_user_info;
    }

    public void setTo_user_info(UserInfoBean to_user_info) {
        this.to_user_info = to_user_info;
    }

    public int getReply_id() {
        return reply_id;
    }

    public void setReply_id(int reply_id) {
        this.reply_id = reply_id;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
