/*
 * Adds a callback that runs instead of onSuccess when a response comes from the cache.
 */
package com.http;

public interface HttpListenerX<T extends IResponseBean> extends HttpListener<T> {
    abstract void onSuccessFromCache(RequestBean reqBean, T response);
}
