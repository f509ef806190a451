package com.beans;

import com.bean.BaseBean;

/**
 * The city a car is in.
 */
public class CityInfoBean extends BaseBean {

}
