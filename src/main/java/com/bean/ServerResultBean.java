package com.bean;

/**
 * 服务器请求结果. Wraps the envelope of one reply: success, the server's code (or a negative
 * local code: -1 no network, -2 request failed, -3 timed out), the message, the session fields and
 * the typed data, which is null on failure.
 */
public class ServerResultBean<T> {

    private boolean success;
    private int errorCode;
    private String msg;
    private String session_id;
    private int user_id;
    private String device_identifier;
    private T data;

    public ServerResultBean(boolean success, int errorCode, String msg, String session_id, int user_id,
                            String device_identifier, T data) {
        this.success = success;
        this.errorCode = errorCode;
        this.msg = msg;
        this.session_id = session_id;
        this.user_id = user_id;
        this.device_identifier = device_identifier;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
