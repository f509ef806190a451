package com.beans;

import com.bean.BaseBean;

/**
 * One photo of a post.
 */
public class PostFileBean extends BaseBean {

    private String file_url;

    public String getFile_url() {
        return file_url;
    }
}
