/*
 * Callbacks for a request: a hook that runs before each attempt, then outcome callbacks for
 * success, business error, connection error, timeout or exception.
 */
package com.http;

public interface HttpListener<T extends IResponseBean> {

    abstract void onDoBeforeRequest(RequestBean reqBean);

    abstract void onException(RequestBean reqBean, Exception e);

    abstract void onError(RequestBean reqBean, T response);

    abstract void onSuccess(RequestBean reqBean, T response);

    abstract void onConnectError(RequestBean reqBean, int errorType);

    abstract void onTimeOut(RequestBean reqBean, Exception e);
}
