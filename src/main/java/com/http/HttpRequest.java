/*
 * Runs a RequestBean on the calling thread, or on a new thread through httpAsyncRequest, and
 * reports the result to an HttpListener. Each call first checks the shared response cache. On a
 * miss it goes to the network through a new HttpUtil chosen by HTTP method, and analyzeData turns
 * the body into the requested bean type. Failures go through onFailed, which calls httpRequest
 * again while the request's retry budget lasts. The disk cache is a static created on first use
 * and shared by all requests.
 */
package com.http;

import android.content.Context;
import android.util.Log;

import com.cache.GBCommonCache;
import com.google.gson.Gson;
import com.utils.FileUtil;

import java.io.File;
import java.net.SocketTimeoutException;

public class HttpRequest {

    private static String TAG = "Core_HttpRequest数据请求";

    /**
     * Created on first use by getCache with that first request's context, then reused for every
     * later request.
     */
    private static GBCommonCache mCache = null;


    public interface HttpRequestListener {
        abstract void onProgress(double progress);
    }

    /**
     * Returns the thread already started. All callbacks run on that thread, not on the caller's.
     */
    public static <T extends IResponseBean> Thread httpAsyncRequest(
            final RequestBean request, final HttpListener<T> httpListener) {
        Thread thread = new Thread() {
            @Override
            public void run() { // 重写线程的run()方法
                httpRequest(request, httpListener);
            }
        };
        thread.start();
        return thread;
    }

    public static <T extends IResponseBean> void httpRequest(RequestBean request,
                                                                    HttpListenerX<T> httpListener, HttpRequestListener listener) {
        // The cast only selects the general overload. The cache branch there checks at runtime
        // whether the listener is an HttpListenerX.
        httpRequest(request, (HttpListener<T>)httpListener, listener);
    }

    public static <T extends IResponseBean> void httpRequest(RequestBean request,
                                                                    final HttpListener<T> httpListener, final HttpRequestListener requestListener) {
        if (httpListener != null) {
            // Runs on every attempt, retries included, because each retry calls this method again.
            httpListener.onDoBeforeRequest(request);
        }
        // needRequestTime is the remaining attempt budget. It is refilled from requestTime when it
        // is 0 or when requestTime is 0. With requestTime 3 and every attempt failing: the first
        // call sets it to 3, onFailed lowers it to 2 and then to 1 across two retries, and the
        // third failure finds 1 and does not retry. The budget then drops to 0 and the error
        // callback runs, giving three attempts in all.
        if (request.getNeedRequestTime() == 0 || request.getRequestTime() == 0) {
            request.setNeedRequestTime(request.getRequestTime());
        }
        Log.v(TAG, "请求Url:" + request.getUrl());
        Log.v(TAG, "请求体body:" + request.getData());
        // 获取缓存的数据，如果读取到缓存的数据则进入该条件句
        // 如果是强制刷新的话，跳过缓存直接从服务器获取
        if(request.isCache() && !request.isRefreshCache()){
            // A null result counts as a miss, so the request falls through to the network.
            String cacheResponse = getResponseFromCache(request);// 如果缓存有则使用缓存
            if(cacheResponse != null){
                T response = analyzeData(cacheResponse, request.getResponseClass());
                Log.v(TAG, "(缓存)请求成功Url:" + request.getUrl() + " 结果为成功:" + response);
                // isInstance is false for a null listener, so the null check in the else branch
                // still applies. The cached text is parsed again on every hit, because the raw
                // body is what gets stored.
                if(HttpListenerX.class.isInstance(httpListener)){
                    ((HttpListenerX<T>) httpListener).onSuccessFromCache(request, response);
                }else if (httpListener != null){
                    httpListener.onSuccess(request, response);
                }
                return;
            }
        }

        int result;
        HttpUtil httpUtil = new HttpUtil();
        if (request.getHttpMethod() == RequestBean.HttpMethod.POST) {
            Log.v(TAG, "请求体方式:POST");
            // For a RequestFileBean the file path is passed as the last argument; otherwise null
            // is passed.
            if (request instanceof RequestFileBean) {
                Log.v(TAG, "\nPOST->下载");
                result = httpUtil.httpPost(request.getUrl(), request.getData(),
                        request.getAppType(), request.getTimeout(),
                        ((RequestFileBean) request).getFilePath());
            } else {
                Log.v(TAG, "\nPOST->常规");
                result = httpUtil.httpPost(request.getUrl(), request.getData(),
                        request.getAppType(), request.getTimeout(), null);
            }
        } else if (request.getHttpMethod() == RequestBean.HttpMethod.POST_FORM) {
            Log.v(TAG, "请求体方式:POST_FORM");
            // Only this form upload path reports progress, and only when a requestListener was
            // given.
            result = httpUtil.httpFormPostFileWithProgress(request.getUrl(),
                    request.getData(), request.getTimeout(),
                    request.getUploadFiles(), new HttpUtil.HttpUtilListener() {

                        @Override
                        public void onProgress(double progress) {
                            if (requestListener != null) {
                                requestListener.onProgress(progress);
                            }
                        }
                    });
        } else {
            Log.v(TAG, "请求体方式:GET");
            if (request instanceof RequestFileBean) {
                result = httpUtil.httpGet(request.getUrl(), request.getTimeout(),
                        ((RequestFileBean) request).getFilePath());
            } else {
                result = httpUtil.httpGet(request.getUrl(), request.getTimeout(), null);
            }
        }

        if (result == HttpUtil.STATUS_SUCCESS) {// 请求成功
            // A success refills the retry budget for the next use of this request.
            request.setNeedRequestTime(request.getRequestTime());
            T response = analyzeData(httpUtil.getResponseStr(),
                    request.getResponseClass());
            // If analyzeData produced no object, no callback runs at all.
            if(response != null){
                if (response.isSuccess()) {// 业务请求成功
                    if (httpListener != null) {
                        Log.v(TAG, "请求成功Url:" + request.getUrl() + " 结果为成功:"
                                + response);
                        httpListener.onSuccess(request, response);
                        //请求成功后，判断当前请求结果是否进行缓存
                        if(request.isCache()){
                            Log.v(TAG,"本次请求结果会进行缓存");
                            putResponseToCache(request, httpUtil.getResponseStr());
                        }
                    }
                } else {
                    if (httpListener != null) {
                        Log.v(TAG, request.getUrl() + "请求成功,结果为失败:"
                                + response.getCode() + response.getMsg());
                        httpListener.onError(request, response);
                    }
                }
            }
        } else if (result == HttpUtil.STATUS_ERROR_STATUS) {// 请求失败
            // true means a retry was already issued and its outcome reported there, or the request
            // was cancelled by an interrupt. The failure callback runs only once the budget is spent.
            if (!onFailed(request, httpListener)) {
                // The budget falls to 0 here, or to -1 when requestTime is 0, so the next call to
                // httpRequest refills it from requestTime.
                request.setNeedRequestTime(request.getNeedRequestTime() - 1);
                request.addFailedTime();
                if (httpListener != null) {
                    Log.v(TAG, request.getUrl() + "连接错误,statusCode: "+ httpUtil.getStatus());
                    httpListener.onConnectError(request, httpUtil.getStatus());
                }
            }
        } else if (result == HttpUtil.STATUS_ERROR_URL) {// 请求异常
            if (!onFailed(request, httpListener)) {
                request.setNeedRequestTime(request.getNeedRequestTime() - 1);
                request.addFailedTime();
                if (httpListener != null) {
                    Log.v(TAG, request.getUrl() + "请求异常:" + httpUtil.getE());
                    httpListener.onException(request, httpUtil.getE());
                }
            }
        } else if (result == HttpUtil.STATUS_ERROR_IO) { // 请求超时
            if (!onFailed(request, httpListener)) {
                request.setNeedRequestTime(request.getNeedRequestTime() - 1);
                request.addFailedTime();
                if (httpListener != null) {
                    // Only a SocketTimeoutException is reported as a timeout. Any other IO error
                    // goes to onException.
                    if (httpUtil.getE() instanceof SocketTimeoutException) {
                        Log.v(TAG, request.getUrl() + "请求超时:" + httpUtil.getE());
                        httpListener.onTimeOut(request, httpUtil.getE());
                    } else {
                        Log.v(TAG, request.getUrl() + "请求异常:" + httpUtil.getE());
                        httpListener.onException(request, httpUtil.getE());
                    }
                }
            }
        }
    }

    public static <T extends IResponseBean> void httpRequest(
            RequestBean request, final HttpListener<T> httpListener) {
        httpRequest(request, httpListener, null);
    }

    public static <T extends IResponseBean> void httpRequest(
            RequestBean request, final HttpListenerX<T> httpListener) {
        httpRequest(request, httpListener, null);
    }


    // 需要重试时重新发起请求并返回true，-1表示无限重试
    protected static <T extends IResponseBean> boolean onFailed(RequestBean request,
            HttpListener<T> httpListener) {
        // For unlimited retries the failure is counted here, because the caller skips its own
        // count when true is returned. The wait is 1000 ms times the raised count, so a count of 5
        // waits 5000 ms, and it stays at 60000 ms once the count reaches 60.
        if (request.getNeedRequestTime() == -1) {
            request.addFailedTime();
            int sleep = 1000;
            if (request.getFailedTime() < 60) {
                sleep = 1000 * request.getFailedTime();
            } else {
                sleep = 60000;
            }
            try {
                Thread.sleep(sleep); // 请求时间间隔
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt cancels the request: no retry and no further callback.
                Thread.currentThread().interrupt();
                return true;
            }
            // Retries use the two-argument overload, so the retried attempt carries no progress
            // listener.
            httpRequest(request, httpListener);
            return true;
        } else if (request.getNeedRequestTime() > 1) {
            request.setNeedRequestTime(request.getNeedRequestTime() - 1);
            httpRequest(request, httpListener);
            return true;
        }
        return false;
    }

    protected static <T extends IResponseBean> T analyzeData(String responseStr,
                                                                    Class<?> clz) {
        T response = null;
        // The bean class chooses the parser. A FileResponseBean succeeds only when the body is
        // "true" in any letter case, as Boolean.valueOf decides. A StringResponseBean keeps the
        // raw body. Any other class is parsed from JSON by Gson.
        if (FileResponseBean.class.isAssignableFrom(clz)) {
            try {
                response = (T) clz.newInstance();
                FileResponseBean fResponse = (FileResponseBean) response;
                fResponse.setSuccess(Boolean.valueOf(responseStr));
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else if (StringResponseBean.class.isAssignableFrom(clz)) {
            try {
                response = (T) clz.newInstance();
                StringResponseBean sResponse = (StringResponseBean) response;
                sResponse.setResponseData(responseStr);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        } else {
            Gson gson = new Gson();
            try {
                response = (T) gson.fromJson(responseStr, clz);// 用gson将数据转为对象，如果解析失败试图直接创建并返回一个异常，只能这么处理，不能return null。
            } catch(Exception e){
                Log.v(TAG, "catch: " + e);
                try {
                    // If the no-argument constructor also fails, null is returned, and the network
                    // path then skips all callbacks.
                    response = (T) clz.newInstance();
                } catch (InstantiationException e1) {
                    e1.printStackTrace();
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return response;
    }

    public static boolean isAtHome(){
        HttpUtil httpUtil = new HttpUtil();
        return httpUtil.isAtHome();
    }


    private static GBCommonCache getCache(Context context) {
        if(mCache == null){
            // The size limit is 5 * 1024 * 1024 = 5,242,880 bytes, kept in an httpCache folder
            // under the app's cache directory.
            mCache = GBCommonCache.get(new File(FileUtil.getCacheDirFile(context), "httpCache"), 5 * 1024 * 1024, 200);
        }
        return mCache;
    }

    private static void putResponseToCache(RequestBean request, String Response) {
        GBCommonCache cache = getCache(request.getContext());
        // The entry is stored under the request's cache key with the request's validity time.
        cache.put(request.getCacheKey(), Response, request.getCacheVaildTime());
    }

    private static String getResponseFromCache(RequestBean request) {
        GBCommonCache cache = getCache(request.getContext());
        return cache.getAsString(request.getCacheKey());
    }

    /**
     * Reads the cache whatever the request's isCache and isRefreshCache flags are.
     */
    public static boolean hasCache(RequestBean request) {
        String cacheResponse = getResponseFromCache(request);
        return cacheResponse != null;
    }
}
