/*
 * Contract for responses: a message, a settable code and a success flag.
 */
package com.http;

/**
 * 数据响应实体接口
 */
public interface IResponseBean {

	public String getMsg();
	
	public int getCode();
	
	public boolean isSuccess();
	
	public void setCode(int code);
}
