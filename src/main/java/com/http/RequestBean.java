/*
 * Describes one HTTP request: URL, body, method, timeout, allowed attempts and a running failure
 * count. It can also carry files to upload and local caching settings. The response type is stored
 * by class name and loaded again through Class.forName when it is read back.
 */
package com.http;

import android.content.Context;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * 数据请求实体
 */
public class RequestBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private String url;// 数据请求地址
	private String data;// 数据内容
	private int requestTime;// 允许请求次数
	private int needRequestTime;
	private int timeout;// 超时时间
	private HttpMethod httpMethod; // 数据传输方法
	private int failedTime = 0;// 已失败次数
	private String responseClass;// 响应数据映射类
	/**
	 * Stored only as a plain string and, unlike responseClass, never loaded as a class here.
	 */
	private String dataClass;
	private int requestId;// 请求ID
	private String appType;
	/**
	 * Maps a key to a file and is created lazily by getUploadFiles.
	 */
	private Map<String, File> uploadFiles = null;
	private boolean isCache = false; 
	private boolean isRefreshCache = false;
	/**
	 * Changed only through setNeedCacheResponse, together with the other cache fields.
	 */
	private int cacheVaildTime = 0; 
	private Context context; 
	private String cacheKey = null;

	/**
	 * Leaves every field at its default, including a null url and method, for subclasses to fill
	 * in.
	 */
	protected RequestBean() {

	}
	/**
	 * 
	 * @param url
	 * @param data
	 * @param requestTime 请求次数
	 * @param timeout	超时时间
	 * @param responseClass	响应体
	 * @param httpMethod 请求方法  GET /POST
	 * @param appType		请求类型
	 */
	public RequestBean(String url, String data, int requestTime, int timeout,
			Class<? extends IResponseBean> responseClass, HttpMethod httpMethod,
			String appType) {
		this.url = url;
		this.data = data;
		this.requestTime = requestTime;
		this.timeout = timeout;
		// responseClass must not be null; only its name is kept, and getResponseClass loads it
		// again.
		this.responseClass = responseClass.getName();
		this.httpMethod = httpMethod;
		this.appType = appType;
	}

	public RequestBean(String url, List<NameValuePair> data, int requestTime,
			int timeout, Class<? extends IResponseBean> responseClass,
			String appType) {
		this.url = url;
		// The pairs are encoded into a form body, and POST is always used for this constructor.
		this.data = nameValuePairToString(data);
		this.requestTime = requestTime;
		this.timeout = timeout;
		this.responseClass = responseClass.getName();
		this.httpMethod = HttpMethod.POST;
		this.appType = appType;
	}

	public RequestBean(String url, String data, int requestTime, int timeout,
			Class<? extends IResponseBean> responseClass, HttpMethod httpMethod) {
		// appType defaults to the form-urlencoded content type.
		this(url, data, requestTime, timeout, responseClass, httpMethod,
				"application/x-www-form-urlencoded");
	}

	public RequestBean(String url, List<NameValuePair> data, int requestTime,
			int timeout, Class<? extends IResponseBean> responseClass) {
		this(url, data, requestTime, timeout, responseClass,
				"application/x-www-form-urlencoded");
	}

	public String getDataClass() {
		return dataClass;
	}

	public void setDataClass(String dataClass) {
		this.dataClass = dataClass;
	}

	/**
	 * Joins the pairs as name=value with &, URL-encoding only the values in UTF-8 and adding names
	 * unchanged. For the pairs (q, "a b") and (n, "1") the result is q=a+b&n=1. A null or empty
	 * list gives "".
	 */
	public static String nameValuePairToString(List<NameValuePair> nvp) {
		String retu = "";
		if (nvp == null || nvp.size() == 0) {
			return retu;
		}
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < nvp.size(); i++) {
				if (i != 0) {
					sb.append("&");
				}
				NameValuePair temp = nvp.get(i);
				sb.append(temp.getName());
				sb.append("=");
				sb.append(URLEncoder.encode(temp.getValue(), "utf-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		retu = sb.toString();
		return retu;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public int getNeedRequestTime() {
		return needRequestTime;
	}

	public void setNeedRequestTime(int requestTime) {
		this.needRequestTime = requestTime;
	}

	public HttpMethod getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(HttpMethod httpMethod) {
		this.httpMethod = httpMethod;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public Class<?> getResponseClass() {
		Class<?> retu = null;
		try {
			// Returns null, after printing the stack trace, when the stored name can no longer be
			// loaded.
			retu = Class.forName(responseClass);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return retu;
	}

	public void setResponseClass(Class<?> responseClass) {
		this.responseClass = responseClass.getName();
	}

	public int getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(int requestTime) {
		this.requestTime = requestTime;
	}

	public int getFailedTime() {
		return failedTime;
	}

	public void addFailedTime() {
		// No method resets this count; it only grows.
		this.failedTime++;
	}
	public int getRequestId() {
		return requestId;
	}
	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}
	public String getAppType() {
		return appType;
	}
	public void setAppType(String appType) {
		this.appType = appType;
	}
	
	public void addUploadFile(String key, File file){
		// A null key or file is ignored, and a repeated key replaces the earlier file.
		if((file != null) && (key != null)){
			getUploadFiles().put(key, file);
		}
	}
	
	public Map<String, File> getUploadFiles(){
		// Never returns null; the same map is handed out on each call, so callers can add to it
		// directly.
		if(uploadFiles == null){
			uploadFiles = new HashMap<String, File>();
		}
		return uploadFiles;
	}
	
	/**
	 * 设置本地缓存，如果需要本地缓存必须调用此函数
	 * @param cache    是否打开缓存
	 * @param vaildTime   缓存的有效期
	 * @param refreshCache  是否刷新缓存
	 * @param cacheKey  缓存key
	 * @param context  环境上下文
	 */
	public void setNeedCacheResponse(boolean cache, int vaildTime, boolean refreshCache, String cacheKey, Context context){
		// With a null context and a non-null key, the call does nothing and earlier settings stay
		// in place; a null context with a null key is accepted.
		if(context == null && cacheKey != null){
			return;
		}
		this.isCache = cache;
		this.cacheVaildTime = vaildTime;
		this.context = context;
		this.isRefreshCache = refreshCache;
		this.cacheKey = cacheKey;
	}
	
	public boolean isCache(){
		return isCache;
	}
	
	public int getCacheVaildTime(){
		return cacheVaildTime;
	}
	public Context getContext(){
		return context;
	}
	public boolean isRefreshCache() {
		return isRefreshCache;
	}
	public void setRefreshCache(boolean isRefreshCache) {
		this.isRefreshCache = isRefreshCache;
	}
	public String getCacheKey(){
		return cacheKey;
	}
	/**
	 * The NameValuePair constructors always pick POST; the other constructors take the method as
	 * given.
	 */
	public enum HttpMethod {
		GET, POST, POST_FORM;
	}

}
