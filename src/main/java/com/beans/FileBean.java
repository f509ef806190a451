package com.beans;

import com.bean.BaseBean;

/**
 * One photo of a car. file_type is the photo's slot, from 1.
 */
public class FileBean extends BaseBean {

    private String file_id;
    private String file_url;
    private int file_type;

    public String getFile_id() {
        return file_id;
    }

    public String getFile_url() {
        return file_url;
    }

    public int getFile_type() {
        return file_type;
    }
}
