/*
 * Holds the device details shared by HTTP requests and turns itself into JSON with Gson, whose
 * default naming uses field names such as device_id as the JSON keys.
 */
package com.bean;

import com.google.gson.Gson;

/**
 * http请求基础实体类
 *
 */
public class BasicRequestBean {

    /**
     * 设备id，android、ios的device_token，winphone设备id
     */
    private String device_id;

    /**
     * 屏幕分辨率
     */
    private String device_resolution;

    /**
     * 设备系统名称（版本）
     */
    private String device_sys_version;

    /**
     * 设备类型，1:iPhone, 2:android
     */
    private int device_type;

    public BasicRequestBean() {
        super();
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getDevice_resolution() {
        return device_resolution;
    }

    public void setDevice_resolution(String device_resolution) {
        this.device_resolution = device_resolution;
    }

    public String getDevice_sys_version() {
        return device_sys_version;
    }

    public void setDevice_sys_version(String device_sys_version) {
        this.device_sys_version = device_sys_version;
    }

    public int getDevice_type() {
        return device_type;
    }

    public void setDevice_type(int device_type) {
        this.device_type = device_type;
    }

    /**
     * Gson serializes by the runtime class, so fields a subclass adds, such as the subObject of
     * SubObjToObjRequestBean, are written too. With default settings null fields are left out,
     * while the int device_type is always written, as 0 when unset.
     */
    public String toJson(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
