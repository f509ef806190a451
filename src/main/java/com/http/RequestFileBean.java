/*
 * Adds a target file path to RequestBean, with a FileResponseBean response type and the
 * form-urlencoded default; the path can be replaced later through setFilePath.
 */
package com.http;

public class RequestFileBean extends RequestBean {
	
	private static final long serialVersionUID = 1L;

	private String filePath;
	
	public RequestFileBean(String url, String data, int requestTime, int timeout,
			Class<? extends FileResponseBean> responseClass, HttpMethod httpMethod, String filePath) {
		super(url, data, requestTime, timeout, responseClass, httpMethod);
		setFilePath(filePath);
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	
	
}
