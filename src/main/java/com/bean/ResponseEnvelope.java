/*
 * Gives the reply envelope a typed data field, filled by the subclass's choice of D. The field
 * names match the JSON keys exactly, so renaming a field stops it being filled.
 */
package com.bean;

import com.http.IResponseBean;

/**
 * 响应基础实体: the server's envelope {"code","msg","session_id","user_id","device_identifier","data"}.
 * Code 0 is success. Each subclass names the type that data is parsed into.
 */
public abstract class ResponseEnvelope<D> implements IResponseBean {

    /**
     * Any value other than 0, including one stored through setCode, makes isSuccess return false.
     */
    private int code;
    private String msg;
    private String session_id;
    private int user_id;
    private String device_identifier;
    /**
     * This stays null when the reply has no data key. For BasicResponseBeans it is an Object[]
     * whose elements are still untyped.
     */
    private D data;

    @Override
    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public String getMsg() {
        return msg;
    }

    public String getSession_id() {
        return session_id;
    }

    public int getUser_id() {
        return user_id;
    }

    public String getDevice_identifier() {
        return device_identifier;
    }

    public D getData() {
        return data;
    }
}
