/*
 * Implements IDataManager as a lazily created singleton obtained only through getInstance. Every
 * server-facing method forwards its arguments unchanged to the static ServerDataManager method of
 * the same name and returns that result, adding no caching, retries or error handling of its own.
 * The user profile and feed list are instead written through PreferencesWrapper as JSON strings
 * under the keys my_user_info and my_feed_list, while setData and setData2 hold plain object
 * references in memory. Login state is worked out on each call from the stored session id.
 */
package com.privimex.pbibi.manager;

import android.text.TextUtils;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.CarDetailInfoBean;
import com.beans.CommentInfoBean;
import com.beans.DreamCarInfoBean;
import com.beans.FeedInfoBean;
import com.beans.MyUserInfoBean;
import com.beans.SearchBrokenInfoBean;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.utils.Constants;
import com.utils.PreferencesWrapper;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.interfaces.IDataManager;

import java.util.ArrayList;

public class DataManger implements IDataManager {

    /**
     * Holds the single instance; typed as the interface so callers depend only on IDataManager.
     */
    private static IDataManager mDataManger = null;
    /**
     * Dedicated lock object guarding the creation block in getInstance.
     */
    private static final Object mObject = new Object();

    /**
     * Set by setData and returned by getData; it lives as long as the singleton and is never
     * written to preferences.
     */
    private Object mData;
    private Object mData2;

    
    /**
     * Private so instances come only from getInstance.
     */
    private DataManger() {
    }

    
    /**
     * The outer check skips locking once the instance exists; the check is repeated inside the
     * lock because another thread may have created the instance while this one waited, and without
     * it a second DataManger would replace the first.
     */
    public static IDataManager getInstance() {
        if (null == mDataManger) {
            synchronized (mObject) {
                if (null == mDataManger) {
                    mDataManger = new DataManger();
                }
            }
        }
        return mDataManger;
    }

    
    /**
     * The delegating methods all follow this pattern: whatever ServerDataManager returns,
     * including null, or any exception it throws, reaches the caller unchanged.
     */
    @Override
    public ServerResultBean<com.bean.ResponseObject> appRegister(String params) {
        return ServerDataManager.appRegister(params);
    }

    
    @Override
    public ServerResultBean<com.bean.ResponseObject> sendVerficationCode(String params) {
        return ServerDataManager.sendVerficationCode(params);
    }

    
    @Override
    public ServerResultBean<com.bean.ResponseObject> userRegister(String params) {
        return ServerDataManager.userRegister(params);
    }

    
    @Override
    public ServerResultBean<com.bean.ResponseObject> oauthRegister(String params) {
        return ServerDataManager.oauthRegister(params);
    }

    
    @Override
    public ServerResultBean<com.bean.ResponseObject> oauthLogin(String params) {
        return ServerDataManager.oauthLogin(params);
    }

    
    @Override
    public ServerResultBean<com.bean.ResponseObject> forgetPsw(String params) {
        return ServerDataManager.forgetPsw(params);
    }

    
    @Override
    public ServerResultBean<com.bean.ResponseObject> userLogin(String params) {
        return ServerDataManager.userLogin(params);
    }

    
    @Override
    public ServerResultBean<com.bean.ResponseObject> getCarList(String params) {
        return ServerDataManager.getCarList(params);
    }

    
    @Override
    public ServerResultBean<com.bean.ResponseObject> getPostList(String params) {
        return ServerDataManager.getPostList(params);
    }

    
    @Override
    public ServerResultBean<com.bean.ResponseObject> getCarDetail(String params) {
        return ServerDataManager.getCarDetail(params);
    }

    
    @Override
    public ServerResultBean<com.bean.ResponseObject> getPostDetail(String params) {
        return ServerDataManager.getPostDetail(params);
    }

    
    @Override
    public ServerResultBean<com.bean.ResponseObject> getCarBrand(String params) {
        return ServerDataManager.getCarBrand(params);
    }

    
    /**
     * Uses the imported ResponseObject, the same type spelled out in full elsewhere; brandId is
     * forwarded as its own argument.
     */
    @Override
    public ServerResultBean<ResponseObject> getCarBrandSeries(String params, int brandId) {
        return ServerDataManager.getCarBrandSeries(params, brandId);
    }

    
    @Override
    public ServerResultBean<ResponseObject> getCarModel(String params, int seriesId) {
        return ServerDataManager.getCarModel(params, seriesId);
    }

    
    @Override
    public void setMyUserInfo(MyUserInfoBean myInfoBean) {
        // Null is encoded as an empty string rather than by removing the key, so getMyUserInfo can
        // treat empty as no user. Example: setMyUserInfo(null) stores an empty string, and the
        // next getMyUserInfo returns null.
        PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("my_user_info", myInfoBean == null ? "" : ServerDataManager.toJson(myInfoBean));
    }

    
    @Override
    public MyUserInfoBean getMyUserInfo() {
        // Defaults to an empty string when the key has never been written, which takes the same
        // null path as a cleared profile.
        String strUserInfo = PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).getPreferenceStringValue("my_user_info", "");
        // Any non-empty string is handed to ServerDataManager.fromJson as MyUserInfoBean; changes
        // made to the returned object are not stored unless setMyUserInfo is called again.
        return TextUtils.isEmpty(strUserInfo) ? null : ServerDataManager.fromJson(MyUserInfoBean.class, strUserInfo);
    }

    
    @Override
    public void setMyFeedList(ArrayList<FeedInfoBean> myFeedList) {
        // An empty list is stored the same way as null, so getMyFeedList cannot tell the two apart
        // and returns an empty list for both.
        if (Utils.isListNullOrEmpty(myFeedList)) {
            PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("my_feed_list", "");
        } else {
            // Written as a JSON array, which getMyFeedList reads back element by element.
            PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("my_feed_list", ServerDataManager.toJson(myFeedList));
        }
    }

    
    @Override
    public ArrayList<FeedInfoBean> getMyFeedList() {
        // Created up front so the method returns an empty list, not null, when nothing is stored.
        ArrayList<FeedInfoBean> myFeedList = new ArrayList<>();
        String strFeedList = PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).getPreferenceStringValue("my_feed_list", "");
        if (!TextUtils.isEmpty(strFeedList)) {
            Gson gson = new Gson();
            // Parsing expects the stored text to be a JSON array as written by setMyFeedList; Gson
            // throws if it is not, and nothing here catches that.
            JsonArray arry = new JsonParser().parse(strFeedList).getAsJsonArray();
            // Each element is converted on its own with one shared Gson instance, keeping stored
            // order; a stored array of three feeds yields three FeedInfoBean entries in the same
            // order.
            for (JsonElement jsonElement : arry) {
                FeedInfoBean feedInfoBean = gson.fromJson(jsonElement, FeedInfoBean.class);
                myFeedList.add(feedInfoBean);
            }
        }
        return myFeedList;
    }

    
    @Override
    public boolean isUserLogin() {
        // Read on every call rather than cached, so a change to the stored session id is seen by
        // the next call.
        String session_id = Constants.getSessionId(BaseApplication.getAppContext());
        // Both null and an empty string count as logged out, since TextUtils.isEmpty treats them
        // alike.
        return !TextUtils.isEmpty(session_id);
    }

    
    @Override
    public ServerResultBean<com.bean.ResponseObject> getPostPublishInfo(String params) {
        return ServerDataManager.getPostPublishInfo(params);
    }

    
    @Override
    public ServerResultBean<com.bean.ResponseObject> getHomePageInfo(String params) {
        return ServerDataManager.getHomePageInfo(params);
    }

    
    @Override
    public ServerResultBean<com.bean.ResponseObject> getMyCollectionCar(String params) {
        return ServerDataManager.getMyCollectionCar(params);
    }

    
    @Override
    public ServerResultBean<com.bean.ResponseObject> getUserFavCarsCars(String params) {
        return ServerDataManager.getUserFavCarsCars(params);
    }

    
    @Override
    public ServerResultBean<com.bean.ResponseObject> getMyPublishCars(String params) {
        return ServerDataManager.getMyPublishCars(params);
    }

    /**
     * The result wraps the list directly instead of a ResponseObject.
     */
    @Override
    public ServerResultBean<ArrayList<DreamCarInfoBean>> getMyDreamCars(String params) {
        return ServerDataManager.getMyDreamCars(params);
    }

    @Override
    public ServerResultBean<com.bean.ResponseObject> getVisitCarList(String params) {
        return ServerDataManager.getVisitCarList(params);
    }

    @Override
    public ServerResultBean<com.bean.ResponseObject2> getSearchUserList(String params) {
        return ServerDataManager.getSearchUserList(params);
    }

    @Override
    public ServerResultBean<com.bean.ResponseObject> createFriendShip(String params) {
        return ServerDataManager.createFriendShip(params);
    }

    @Override
    public ServerResultBean<com.bean.ResponseObject> deleteFriendShip(String params) {
        return ServerDataManager.deleteFriendShip(params);
    }

    @Override
    public ServerResultBean<ResponseObject> createDreamCar(String params) {
        return ServerDataManager.createDreamCar(params);
    }

    @Override
    public ServerResultBean<com.bean.ResponseObject> getFriendShipList(String params) {
        return ServerDataManager.getFriendShipList(params);
    }

    @Override
    public ServerResultBean<com.bean.ResponseObject> favoriteCarCreate(String params) {
        return ServerDataManager.favoriteCarCreate(params);
    }

    @Override
    public ServerResultBean<com.bean.ResponseObject> favoriteCarDelete(String params) {
        return ServerDataManager.favoriteCarDelete(params);
    }


    @Override
    public ServerResultBean<com.bean.ResponseObject> commentToMe(String params) {
        return ServerDataManager.commentToMe(params);
    }

    @Override
    public ServerResultBean<com.bean.ResponseObject> likeToMe(String params) {
        return ServerDataManager.likeToMe(params);
    }

    @Override
    public ServerResultBean<com.bean.ResponseObject> getUploadToken(String params) {
        return ServerDataManager.getUploadToken(params);
    }

    @Override
    public ServerResultBean<com.bean.ResponseObject> createLike(String params) {
        return ServerDataManager.createLike(params);
    }

    @Override
    public ServerResultBean<com.bean.ResponseObject> deleteLike(String params) {
        return ServerDataManager.deleteLike(params);
    }

    @Override
    public ServerResultBean<com.bean.ResponseObject> createPost(String params) {
        return ServerDataManager.createPost(params);
    }

    @Override
    public ServerResultBean<com.bean.ResponseObject> deletePostComment(String params) {
        return ServerDataManager.deletePostComment(params);
    }

    @Override
    public ServerResultBean<com.bean.ResponseObject> createPublishCar(String params) {
        return ServerDataManager.createPublishCar(params);
    }

    @Override
    public ServerResultBean<com.bean.ResponseObject> createCar(String params) {
        return ServerDataManager.createCar(params);
    }

    @Override
    public ServerResultBean<com.bean.ResponseObject> deleteCar(String params) {
        return ServerDataManager.deleteCar(params);
    }

    @Override
    public ServerResultBean<com.bean.ResponseObject> updatePublishCar(String params) {
        return ServerDataManager.updatePublishCar(params);
    }

    @Override
    public ServerResultBean<com.bean.ResponseObject> publishNewCar(String params) {
        return ServerDataManager.publishNewCar(params);
    }

    @Override
    public ServerResultBean<com.bean.ResponseObject> updateUserInfo(String params) {
        return ServerDataManager.updateUserInfo(params);
    }

    @Override
    public ServerResultBean<DreamCarInfoBean> updateDreamCar(String params) {
        return ServerDataManager.updateDreamCar(params);
    }

    @Override
    public ServerResultBean<CommentInfoBean> createComment(String params) {
        return ServerDataManager.createComment(params);
    }

    @Override
    public ServerResultBean<CarDetailInfoBean> getSameCarInfo(String params) {
        return ServerDataManager.getSameCarInfo(params);
    }

    @Override
    public ServerResultBean<com.bean.ResponseObject> getSameDreamCarUsers(String params) {
        return ServerDataManager.getSameDreamCarUsers(params);
    }

    @Override
    public ServerResultBean<com.bean.ResponseObject2> getLikeList(String params) {
        return ServerDataManager.getLikeList(params);
    }

    @Override
    public ServerResultBean<com.bean.ResponseObject> getProvinceList(String params) {
        return ServerDataManager.getProvinceList(params);
    }

    /**
     * Province id is passed first, matching the argument order of ServerDataManager.getCityList.
     */
    @Override
    public ServerResultBean<com.bean.ResponseObject> getCityList(int nProvinceId, String params) {
        return ServerDataManager.getCityList(nProvinceId, params);
    }

    @Override
    public ServerResultBean<SearchBrokenInfoBean> searchCarBrokens(String params) {
        return ServerDataManager.searchCarBrokens(params);
    }

    /**
     * Payload type is String, unlike the bean-typed results around it.
     */
    @Override
    public ServerResultBean<String> applyLoan(String params) {
        return ServerDataManager.applyLoan(params);
    }

    @Override
    public void setData(Object data) {
        // Replaces any earlier value; because the instance is shared, a later setData from any
        // caller overwrites what an earlier one stored, even before it is read.
        mData = data;
    }

    @Override
    public Object getData() {
        // Returns null until setData has been called; callers must cast to the type they expect.
        return mData;
    }

    @Override
    public void setData2(Object data) {
        // Independent of mData, so setting one slot never clears the other.
        mData2 = data;
    }

    @Override
    public Object getData2() {
        return mData2;
    }
}
