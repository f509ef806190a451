package com.beans;

import com.bean.BaseBean;

/**
 * The platform a car was published from.
 */
public class PlatformInfoBean extends BaseBean {

}
