package com.bean;

/**
 * 实体基类. Holds only msg, which the server also sends inside data on an error. Subclasses must
 * not declare msg again: Gson refuses a class with two fields of the same name.
 */
public class BaseBean {

    private String msg;

    public String getMsg() {
        return msg;
    }
}
