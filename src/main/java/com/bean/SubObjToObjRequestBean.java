/*
 * Adds one payload of any type T to the basic device request fields; setSubObject returns this so
 * calls can chain.
 */
package com.bean;

/**
 * 通过成员变量携带子对象的请求实体
 */
public class SubObjToObjRequestBean <T> extends BasicRequestBean{
    private T subObject;

    public T getSubObject() {
        return subObject;
    }

    public SubObjToObjRequestBean<T> setSubObject(T subObject) {
        this.subObject = subObject;
        return this;
    }
}
