/*
 * Response bean whose only real state is the success flag. setCode does nothing, getCode returns 0
 * and getMsg returns null.
 */
package com.http;

public class FileResponseBean implements IResponseBean {
    private boolean success = false;


    @Override
    public boolean isSuccess() {
        return this.success;
    }

    @Override
    public int getCode() {
        return 0;
    }

    @Override
    public void setCode(int errorCode) {

    }

    @Override
    public String getMsg() {
        return null;
    }


    public void setSuccess(boolean b) {
        this.success = b;
    }
}
