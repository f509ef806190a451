/*
 * Declares the data contract callers use: one method per remote operation, each taking a params
 * string and returning a ServerResultBean, plus stores for the signed-in user's profile and feed,
 * a login check, and two untyped hand-off slots. DataManger implements it as a singleton that
 * forwards every remote call to the static ServerDataManager method of the same name with the same
 * arguments. The payload type varies: most methods use ResponseObject, a few use ResponseObject2,
 * and some return a specific bean, a list or a String, so callers must read each result by its own
 * signature.
 */
package com.privimex.pbibi.interfaces;

import com.bean.ServerResultBean;
import com.beans.CarDetailInfoBean;
import com.beans.CommentInfoBean;
import com.beans.DreamCarInfoBean;
import com.beans.FeedInfoBean;
import com.beans.MyUserInfoBean;
import com.beans.SearchBrokenInfoBean;

import java.util.ArrayList;

public interface IDataManager {

    
    /**
     * DataManger passes the params string through unchanged; its expected content is decided by
     * ServerDataManager, not by this interface.
     */
    public ServerResultBean<com.bean.ResponseObject> appRegister(String params);

    
    public ServerResultBean<com.bean.ResponseObject> sendVerficationCode(String params);

    
    public ServerResultBean<com.bean.ResponseObject> userRegister(String params);

    
    public ServerResultBean<com.bean.ResponseObject> oauthRegister(String params);

    
    public ServerResultBean<com.bean.ResponseObject> oauthLogin(String params);

    
    public ServerResultBean<com.bean.ResponseObject> forgetPsw(String params);

    
    public ServerResultBean<com.bean.ResponseObject> userLogin(String params);

    
    public ServerResultBean<com.bean.ResponseObject> getCarList(String params);

    
    public ServerResultBean<com.bean.ResponseObject> getPostList(String params);

    
    public ServerResultBean<com.bean.ResponseObject> getCarDetail(String params);

    
    public ServerResultBean<com.bean.ResponseObject> getPostDetail(String params);

    
    public ServerResultBean<com.bean.ResponseObject> getCarBrand(String params);

    
    /**
     * Unlike most methods, the brand id travels as a separate int beside params; getCarModel does
     * the same with a series id.
     */
    public ServerResultBean<com.bean.ResponseObject> getCarBrandSeries(String params, int brandId);

    
    public ServerResultBean<com.bean.ResponseObject> getCarModel(String params, int seriesId);

    
    /**
     * DataManger stores the profile as JSON; passing null stores an empty string, which
     * getMyUserInfo then reports as null.
     */
    public void setMyUserInfo(MyUserInfoBean myInfoBean);

    
    public MyUserInfoBean getMyUserInfo();

    
    /**
     * A null or empty list is stored as an empty string, so getMyFeedList returns an empty list
     * rather than null.
     */
    public void setMyFeedList(ArrayList<FeedInfoBean> myFeedList);

    
    public ArrayList<FeedInfoBean> getMyFeedList();

    
    /**
     * True when a non-empty session id is stored, as read through Constants.getSessionId; no
     * server call is made.
     */
    public boolean isUserLogin();

    
    public ServerResultBean<com.bean.ResponseObject> getPostPublishInfo(String params);

    
    public ServerResultBean<com.bean.ResponseObject> getHomePageInfo(String params);

    
    public ServerResultBean<com.bean.ResponseObject> getMyCollectionCar(String params);

    
    public ServerResultBean<com.bean.ResponseObject> getUserFavCarsCars(String params);

    
    public ServerResultBean<com.bean.ResponseObject> getMyPublishCars(String params);

    
    /**
     * The result wraps the list itself rather than a ResponseObject.
     */
    public ServerResultBean<ArrayList<DreamCarInfoBean>> getMyDreamCars(String params);

    
    public ServerResultBean<com.bean.ResponseObject> getVisitCarList(String params);

    
    public ServerResultBean<com.bean.ResponseObject2> getSearchUserList(String params);

    
    public ServerResultBean<com.bean.ResponseObject> createFriendShip(String params);

    
    public ServerResultBean<com.bean.ResponseObject> deleteFriendShip(String params);

    
    public ServerResultBean<com.bean.ResponseObject> createDreamCar(String params);

    
    public ServerResultBean<com.bean.ResponseObject> getFriendShipList(String params);

    
    public ServerResultBean<com.bean.ResponseObject> favoriteCarCreate(String params);

    
    public ServerResultBean<com.bean.ResponseObject> favoriteCarDelete(String params);

    
    public ServerResultBean<com.bean.ResponseObject> commentToMe(String params);

    
    public ServerResultBean<com.bean.ResponseObject> likeToMe(String params);

    
    public ServerResultBean<com.bean.ResponseObject> getUploadToken(String params);

    
    public ServerResultBean<com.bean.ResponseObject> createLike(String params);

    
    public ServerResultBean<com.bean.ResponseObject> deleteLike(String params);

    
    public ServerResultBean<com.bean.ResponseObject> createPost(String params);

    
    public ServerResultBean<com.bean.ResponseObject> deletePostComment(String params);

    
    public ServerResultBean<com.bean.ResponseObject> createPublishCar(String params);

    
    public ServerResultBean<com.bean.ResponseObject> createCar(String params);

    
    public ServerResultBean<com.bean.ResponseObject> deleteCar(String params);

    
    public ServerResultBean<com.bean.ResponseObject> updatePublishCar(String params);

    
    public ServerResultBean<com.bean.ResponseObject> publishNewCar(String params);

    
    public ServerResultBean<com.bean.ResponseObject> updateUserInfo(String params);

    
    public ServerResultBean<DreamCarInfoBean> updateDreamCar(String params);

    
    public ServerResultBean<CommentInfoBean> createComment(String params);

    
    public ServerResultBean<CarDetailInfoBean> getSameCarInfo(String params);

    
    public ServerResultBean<com.bean.ResponseObject> getSameDreamCarUsers(String params);

    
    public ServerResultBean<com.bean.ResponseObject2> getLikeList(String params);

    
    public ServerResultBean<com.bean.ResponseObject> getProvinceList(String params);

    
    /**
     * Province id comes first and params second, the reverse of the order in getCarBrandSeries and
     * getCarModel.
     */
    public ServerResultBean<com.bean.ResponseObject> getCityList(int nProvinceId, String params);

    
    public ServerResultBean<SearchBrokenInfoBean> searchCarBrokens(String params);

    
    public ServerResultBean<String> applyLoan(String params);

    
    /**
     * Untyped slot held in memory by the implementation; each call replaces the previous value,
     * and readers of getData must cast it.
     */
    public void setData(Object data);

    
    public Object getData();

    
    /**
     * Second, independent slot of the same kind, so two values can be handed over at once.
     */
    public void setData2(Object data);

    
    public Object getData2();
}
