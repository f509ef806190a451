package cn.sharesdk.login;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

/**
 * 当用户登录后的回调
 */
public interface OnLoginListener {
	/**
	 * 当用户登录到平台后的回调
	 * @param plat 登陆的平台
	 * @param res 登陆响应的用户信息
	 * @return 如果不需要后续回调，就返回true，否则返回false
	 */
	boolean onLogin(Platform plat, HashMap<String, Object> res);
}
