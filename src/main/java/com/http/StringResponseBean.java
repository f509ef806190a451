package com.http;

/**
 * Holds the response body as it came, without parsing. Success means a body was received; the
 * code is always 0, setCode drops its value, and the message is null.
 */
public class StringResponseBean implements IResponseBean {
    private String responseData;

    @Override
    public boolean isSuccess() {
        return responseData != null;
    }

    @Override
    public int getCode() {
        return 0;
    }

    @Override
    public void setCode(int code) {

    }

    @Override
    public String getMsg() {
        return null;
    }

    public String getResponseData() {
        return responseData;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }
}
