/*
 * Holds the fields of a server reply in one class shared by many kinds of response: region lists,
 * banners, feeds and comments, car and brand lists, user and friendship data, an upload token and
 * share content. Any one reply fills only some of them, so the rest keep Java defaults: null for
 * objects and lists, 0 for the int counters and flags. Each field has a plain getter and setter.
 * The getters hand back the stored reference itself, so changing a returned list changes this
 * object. The exception is getCar_list, which substitutes a new empty list for null.
 */
package com.bean;

import com.beans.BannerBean;
import com.beans.BrandInfoBean;
import com.beans.CarInfoBean;
import com.beans.CityBean;
import com.beans.CommentInfoBean;
import com.beans.FeedInfoBean;
import com.beans.FeedUserBean;
import com.beans.ModelInfoBean;
import com.beans.ProvinceBean;
import com.beans.ResponCarListBean;
import com.beans.SeriesInfoBean;
import com.beans.UserInfoBean;
import com.beans.UserProfileBean;

import java.util.ArrayList;
import java.util.SortedMap;

/**
 * 响应参数
 *
 */
public class ResponseObject extends BaseBean {
    /**
     * Status code of the reply; this class only stores it, and it reads 0 when never set.
     */
    private int code;
    /**
     * 省
     */
    private ArrayList<ProvinceBean>province_list;
    /**
     * 城市
     */
    private ArrayList<CityBean>city_list;
    /**
     * 轮播图
     */
    private ArrayList<BannerBean> banners;
    /**
     * feed列表
     */
    private ArrayList<FeedInfoBean> feed_list;
    /**
     * 会话id
     */
    private String session_id;
    /**
     * 当前用户id
     */
    private int user_id;
    /**
     * One car's details, kept apart from list below, which holds several CarInfoBean entries.
     */
    private CarInfoBean car_info;
    /**
     * 车的信息
     */
    private ArrayList<CarInfoBean> list;
    /**
     * 总数
     */
    private int total;
    /**
     * 是否还有更多
     */
    private int has_more;
    /**
     * 用户资料
     */
    private UserProfileBean profile;
    /**
     * 评论列表
     */
    private ArrayList<CommentInfoBean> comment_list;
    /**
     * feed详情
     */
    private FeedInfoBean feed_info;
    /**
     * A single user record, while friendship_list and car_users hold several of the same type.
     */
    private UserInfoBean user_info;
    /**
     * Users who liked, typed FeedUserBean here; ResponseObject2 declares a field of the same name
     * with UserInfoBean elements, so the two classes do not share element types.
     */
    private ArrayList<FeedUserBean> like_list;
    /**
     * 好友数
     */
    private int friend_num;
    /**
     * fans_num, is_friend and feed_num are plain ints, so an absent value and a sent 0 look the
     * same to callers.
     */
    private int fans_num;
    private int is_friend;
    private int feed_num;
    /**
     * 接口返回上传的 token
     */
    private String upload_token;
    /**
     * 好友列表(集合)
     */
    private ArrayList<UserInfoBean> friendship_list;

    /**
     * Read through getCar_list, which never returns null, unlike the other list getters here.
     */
    private ArrayList<ResponCarListBean> car_list;

    //用户详情设备标识
    private String device_identifier;

    /**
     * The identifier is stored exactly as given, with no check for null or empty.
     */
    public void setDevice_identifier(String device_identifier) {
		this.device_identifier = device_identifier;
	}
    public String getDevice_identifier() {
		return device_identifier;
	}

    //响应车主列表
    private ArrayList<UserInfoBean> car_users;

    /**
     * 车型款式相关列表
     */
    private ArrayList<CarInfoBean> related_style_car_list;
    /**
     * 车型价格相关列表
     */
    private ArrayList<CarInfoBean> related_price_car_list;

    /**
     * 车型二级列表
     */
    private ArrayList<SeriesInfoBean> series_list;
    /**
     * 品牌字母bean
     */
    private SortedMap<String, ArrayList<BrandInfoBean>> brand_list;
    /**
     * type类型的集合
     */
    private ArrayList<ModelInfoBean>model_list;

    /** 分享内容标题 */
    private String share_title;

    /** 分享内容目标路径 */
    private String share_url;

    /** 分享内容正文 */
    private String share_txt;

    /** 分享图片路径 */
    private String share_img;

    /**
     * 省
     */
    public ArrayList<ProvinceBean> getProvince_list() {
        return province_list;
    }

    public void setProvince_list(ArrayList<ProvinceBean> province_list) {
        this.province_list = province_list;
    }
    /**
     * 城市
     */
    public ArrayList<CityBean> getCity_list() {
        return city_list;
    }

    public void setCity_list(ArrayList<CityBean> city_list) {
        this.city_list = city_list;
    }


    /**
     * user_id is an int, so 0 stands both for an unset id and for an id of 0.
     */
    public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

    public UserProfileBean getProfile() {
        return profile;
    }

    public void setProfile(UserProfileBean profile) {
        this.profile = profile;
    }

    public ArrayList<CommentInfoBean> getComment_list() {
        return comment_list;
    }
    
    /**
     * The upload token is stored and returned unchanged, and is null when never set.
     */
    public String getUpload_token() {
		return upload_token;
	}

	public void setUpload_token(String upload_token) {
		this.upload_token = upload_token;
	}

	public void setComment_list(ArrayList<CommentInfoBean> comment_list) {
        this.comment_list = comment_list;
    }

    public ArrayList<ModelInfoBean> getModel_list() {
        return model_list;
    }

    public void setModel_list(ArrayList<ModelInfoBean> model_list) {
        this.model_list = model_list;
    }

    public ArrayList<FeedUserBean> getLike_list() {
        return like_list;
    }

    public void setLike_list(ArrayList<FeedUserBean> like_list) {
        this.like_list = like_list;
    }

    public ArrayList<UserInfoBean> getFriendship_list() {
        return friendship_list;
    }

    public void setFriendship_list(ArrayList<UserInfoBean> friendship_list) {
        this.friendship_list = friendship_list;
    }

    /**
     * list holds CarInfoBean; ResponseObject2 uses the same field name for FeedUserBean elements.
     */
    public ArrayList<CarInfoBean> getList() {
        return list;
    }

    public void setList(ArrayList<CarInfoBean> list) {
        this.list = list;
    }

    /**
     * has_more is an int flag; this class does not say which values mean more items remain, so
     * callers compare the raw number.
     */
    public int getHas_more() {
        return has_more;
    }

    public void setHas_more(int has_more) {
        this.has_more = has_more;
    }

    /**
     * total is stored separately and is not checked against the size of any list in this class.
     */
    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFriend_num() {
        return friend_num;
    }

    public void setFriend_num(int friend_num) {
        this.friend_num = friend_num;
    }

    public int getFans_num() {
        return fans_num;
    }

    public void setFans_num(int fans_num) {
        this.fans_num = fans_num;
    }

    public int getIs_friend() {
        return is_friend;
    }

    public void setIs_friend(int is_friend) {
        this.is_friend = is_friend;
    }

    public int getFeed_num() {
        return feed_num;
    }

    public void setFeed_num(int feed_num) {
        this.feed_num = feed_num;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public UserInfoBean getUser_info() {
        return user_info;
    }

    public void setUser_info(UserInfoBean user_info) {
        this.user_info = user_info;
    }

    public ArrayList<UserInfoBean> getCar_users() {
        return car_users;
    }

    public void setCar_users(ArrayList<UserInfoBean> car_users) {
        this.car_users = car_users;
    }

    /**
     * The price-related and style-related car lists are separate fields of the same element type,
     * each null until set.
     */
    public ArrayList<CarInfoBean> getRelated_price_car_list() {
        return related_price_car_list;
    }

    public void setRelated_price_car_list(ArrayList<CarInfoBean> related_price_car_list) {
        this.related_price_car_list = related_price_car_list;
    }

    public ArrayList<CarInfoBean> getRelated_style_car_list() {
        return related_style_car_list;
    }

    public void setRelated_style_car_list(ArrayList<CarInfoBean> related_style_car_list) {
        this.related_style_car_list = related_style_car_list;
    }

    /**
     * The four share fields are independent Strings; nothing here checks that they are set
     * together.
     */
    public String getShare_title() {
        return share_title;
    }

    public void setShare_title(String share_title) {
        this.share_title = share_title;
    }

    public String getShare_url() {
        return share_url;
    }

    public void setShare_url(String share_url) {
        this.share_url = share_url;
    }

    public String getShare_txt() {
        return share_txt;
    }

    public void setShare_txt(String share_txt) {
        this.share_txt = share_txt;
    }

    public String getShare_img() {
        return share_img;
    }

    public void setShare_img(String share_img) {
        this.share_img = share_img;
    }

    public ArrayList<SeriesInfoBean> getSeries_list() {
        return series_list;
    }

    public void setSeries_list(ArrayList<SeriesInfoBean> series_list) {
        this.series_list = series_list;
    }

    /**
     * A SortedMap walks its keys in sorted order, so brand groups come out ordered by their String
     * keys, for example "A" before "B", whatever order they were put in. The order follows the
     * comparator of whichever map was stored.
     */
    public SortedMap<String, ArrayList<BrandInfoBean>> getBrand_list() {
        return brand_list;
    }

    public void setBrand_list(SortedMap<String, ArrayList<BrandInfoBean>> brand_list) {
        this.brand_list = brand_list;
    }

    public FeedInfoBean getFeed_info() {
        return feed_info;
    }

    public void setFeed_info(FeedInfoBean feed_info) {
        this.feed_info = feed_info;
    }

    public CarInfoBean getCar_info() {
        return car_info;
    }

    public void setCar_info(CarInfoBean car_info) {
        this.car_info = car_info;
    }

    public ArrayList<ResponCarListBean> getCar_list() {
        // When car_list is null this returns a fresh empty list that is not stored, so items added
        // to it are lost and a second call gives another new list. Once car_list is set, the
        // stored list itself is returned.
        return car_list == null?new ArrayList<ResponCarListBean>():car_list;
    }

    public void setCar_list(ArrayList<ResponCarListBean> car_list) {
        this.car_list = car_list;
    }


	/**
	 * banners and feed_list are returned as stored and can be null, so callers check before
	 * iterating.
	 */
	public ArrayList<BannerBean> getBanners() {
		return banners;
	}

	public void setBanners(ArrayList<BannerBean> banners) {
		this.banners = banners;
	}

	public ArrayList<FeedInfoBean> getFeed_list() {
		return feed_list;
	}

	public void setFeed_list(ArrayList<FeedInfoBean> feed_list) {
		this.feed_list = feed_list;
	}
}
