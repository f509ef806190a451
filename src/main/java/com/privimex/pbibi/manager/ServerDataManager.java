package com.privimex.pbibi.manager;

import android.util.Log;

import com.bean.BaseBean;
import com.bean.BasicResponseBean;
import com.bean.BasicResponseBean2;
import com.bean.BasicResponseBeans;
import com.bean.ResponseObject;
import com.bean.ResponseObject2;
import com.bean.ServerResultBean;
import com.beans.CarDetailInfoBean;
import com.beans.CommentInfoBean;
import com.beans.DreamCarInfoBean;
import com.beans.SearchBrokenInfoBean;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.http.HttpListenerX;
import com.http.HttpRequest;
import com.http.RequestBean;
import com.utils.ConnectedUtil;
import com.utils.DeviceUtil;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;

import java.util.ArrayList;

/**
 * Every member is static, so calls share no state here beyond what SocialConfiguration and the
 * application context hold.
 */
public class ServerDataManager<T>{
	/**
	 * Base address of the server, ending in '/': the system property pbibi.server, or by default
	 * the original address. The URL constants below are paths under it.
	 */
	public static String getHostUrl() {
		return System.getProperty("pbibi.server", "http://203.0.113.10/");
	}

	/**
	 * Upload settings for the photo uploads: every upload is a form upload (no size sends a file
	 * in blocks) and goes to getHostUrl() + "upload".
	 */
	public static Configuration getUploadConfiguration() {
		// The same ServiceAddress is given to both Zone arguments, so uploads resolve to one
		// endpoint under the host.
		ServiceAddress address = new ServiceAddress(getHostUrl() + "upload");
		return new Configuration.Builder().zone(new Zone(address, address)).putThreshhold(Integer.MAX_VALUE).build();
	}

	/**
	 * Paths are relative to getHostUrl(), which ends in '/', so none of them starts with a slash;
	 * ServerApiDataConfiguration joins host and path with plain concatenation.
	 */
	private final static String getAppRegisterUrl = "app/register";
	private final static String getSendVerficationCodeUrl = "v3/user/sendcode";
	private final static String getRegisterUrl = "v3/user/register";
	private final static String getOauthRegisterUrl = "v3/user/oauthregister";
	private final static String getOauthLoginUrl = "v3/user/oauthlogin";
	private final static String getForgetPswUrl = "v3/user/forgetpassword";
	private final static String getUserLoginUrl = "v3/user/login";
	private final static String getCarListUrl = "v3/car/list";
	private final static String getPostListUrl = "v3/post/list";
	private final static String getCarDetailUrl = "v3/car/index";
	private final static String getPostDetailUrl = "v3/post/index";

	private final static String getCarBrandUrl = "car/brand";
	/**
	 * Ends in '/' because getCarBrandSeries appends the numeric id directly after it.
	 */
	private final static String getCarBrandSeiesUrl = "car/series/brand_id/";
	private final static String getCarModelUrl = "car/model/series_id/";
	private final static String getPostPublishUrl = "v3/post/publish";
	private final static String getHomePageUrl = "v3/user/homepage";
	private final static String getMyCollectionCarUrl = "v3/favoritecar/list";
	private final static String getUsrFavCarsUrl = "v3/car/userFavCars";
	private final static String getMyPublishcarListUrl = "v3/publishcar/list";
	private final static String getMyDreamCarListUrl = "v3/dreamCar/list";
	private final static String getVisitCarListUrl = "v3/visitcar/list";
	private final static String getSearchUserListUrl = "v3/user/search";
	private final static String getCreateFriendShipUrl = "v3/friendship/create";
	private final static String getDeleteFriendShipUrl = "v3/friendship/delete";
	private final static String getCreateDreamCarUrl = "v3/dreamCar/create";
	private final static String getFriendShipListUrl = "v3/friendship/list";
	private final static String getFavoritecarCreateUrl = "v3/favoritecar/create";
	private final static String getFavoritecarDeleteUrl = "v3/favoritecar/delete";
	private final static String getCommentToMeUrl = "v3/comment/tome";
	private final static String getLikeToMeUrl = "v3/like/tome";
	private final static String getUploadTokenUrl = "app/uploadtoken";
	private final static String getCreatePostUrl = "v3/post/create";
	private final static String getCommentDeleteUrl = "v3/comment/delete";
	private final static String getLikeCreateUrl = "v3/like/create";
	private final static String getLikeDeleteUrl = "v3/like/delete";
	private final static String getPublishCarCreateUrl = "v3/publishcar/create";
	private final static String getCreateCarUrl = "v3/car/create";
	private final static String getDeleteCarUrl = "v3/car/delete";
	private final static String getUpdatePublishCarInfo = "v3/publishcar/update";
	private final static String getPublishNewCarCreateUrl = "v3/publishcar/newCar";
	private final static String getUpdateUserInfo = "v3/user/updateall";
	private final static String getUpdateDreamCarUrl = "v3/dreamCar/update";
	private final static String getCommentCreateUrl = "v3/comment/create";
	/**
	 * Same path as getCarDetailUrl; getSameCarInfo differs from getCarDetail only by decoding the
	 * data into CarDetailInfoBean instead of ResponseObject.
	 */
	private final static String getSameCarInfoUrl = "v3/car/index";
	private final static String getSameDreamCarUserUrl = "v3/dreamcar/getsameuser";
	private final static String getLikeListUrl = "v3/like/list";
	private final static String getCarProvinceUrl = "car/province";
	/**
	 * Ends in '/' because getCityList appends the province id directly after it.
	 */
	private final static String getCarProvinceCitysUrl = "car/city/province_id/";

	private final static String getCheckCarUrl = "v3/car/checkcar";
	private final static String getApplyLoanUrl = "v3/car/applyloan";
	
	private final static String TAG = "ServerDataManager";

	/**
	 * params is passed unchanged as the POST body; like every wrapper here, this does not return
	 * until the request has produced a ServerResultBean or the device is found offline.
	 */
	public static ServerResultBean<ResponseObject> appRegister(String params) {
		return getResponseObject(getAppRegisterUrl, params);
	}

	public static ServerResultBean<ResponseObject> sendVerficationCode(String params) {
		return getResponseObject(getSendVerficationCodeUrl, params);
	}

	public static ServerResultBean<ResponseObject> userRegister(String params) {
		return getResponseObject(getRegisterUrl, params);
	}

	public static ServerResultBean<ResponseObject> oauthRegister(String params) {
		return getResponseObject(getOauthRegisterUrl, params);
	}

	public static ServerResultBean<ResponseObject> oauthLogin(String params) {
		return getResponseObject(getOauthLoginUrl, params);
	}

	public static ServerResultBean<ResponseObject> forgetPsw(String params) {
		return getResponseObject(getForgetPswUrl, params);
	}

	public static ServerResultBean<ResponseObject> userLogin(String params) {
		return getResponseObject(getUserLoginUrl, params);
	}

	public static ServerResultBean<ResponseObject> getCarList(String params) {
		return getResponseObject(getCarListUrl, params);
	}

	public static ServerResultBean<ResponseObject> getPostList(String params) {
		return getResponseObject(getPostListUrl, params);
	}

	public static ServerResultBean<ResponseObject> getCarDetail(String params) {
		return getResponseObject(getCarDetailUrl, params);
	}

	public static ServerResultBean<ResponseObject> getPostDetail(String params) {
		return getResponseObject(getPostDetailUrl, params);
	}

	public static ServerResultBean<ResponseObject> getCarBrand(String params) {
		return getResponseObject(getCarBrandUrl, params);
	}

	/**
	 * brandId is appended as text, so brandId 12 posts to the host followed by
	 * car/series/brand_id/12.
	 */
	public static ServerResultBean<ResponseObject> getCarBrandSeries(String params, int brandId) {
		return getResponseObject(getCarBrandSeiesUrl + brandId, params);
	}

	/**
	 * seriesId is appended the same way, so 7 posts to car/series... rather, model path
	 * car/model/series_id/7 under the host.
	 */
	public static ServerResultBean<ResponseObject> getCarModel(String params, int seriesId) {
		return getResponseObject(getCarModelUrl + seriesId, params);
	}

	public static ServerResultBean<ResponseObject> getPostPublishInfo(String params) {
		return getResponseObject(getPostPublishUrl, params);
	}

	public static ServerResultBean<ResponseObject> getHomePageInfo(String params) {
		return getResponseObject(getHomePageUrl, params);
	}

	public static ServerResultBean<ResponseObject> getMyCollectionCar(String params) {
		return getResponseObject(getMyCollectionCarUrl, params);
	}

	public static ServerResultBean<ResponseObject> getUserFavCarsCars(String params) {
		return getResponseObject(getUsrFavCarsUrl, params);
	}

	public static ServerResultBean<ResponseObject> getMyPublishCars(String params) {
		return getResponseObject(getMyPublishcarListUrl, params);
	}

	/**
	 * The only wrapper routed through getDatas: the data is read as a JSON array and each element
	 * is decoded into a DreamCarInfoBean.
	 */
	public static ServerResultBean<ArrayList<DreamCarInfoBean>> getMyDreamCars(String params) {
		return getDatas(DreamCarInfoBean.class, getMyDreamCarListUrl, params);
	}

	public static ServerResultBean<ResponseObject> getVisitCarList(String params) {
		return getResponseObject(getVisitCarListUrl, params);
	}

	/**
	 * Goes through the BasicResponseBean2 path, where the response's data is passed on as
	 * ResponseObject2 without any Gson round trip.
	 */
	public static ServerResultBean<ResponseObject2> getSearchUserList(String params) {
		return getResponseObject2(getSearchUserListUrl, params);
	}

	public static ServerResultBean<ResponseObject> createFriendShip(String params) {
		return getResponseObject(getCreateFriendShipUrl, params);
	}

	public static ServerResultBean<ResponseObject> deleteFriendShip(String params) {
		return getResponseObject(getDeleteFriendShipUrl, params);
	}

	public static ServerResultBean<ResponseObject> createDreamCar(String params) {
		return getResponseObject(getCreateDreamCarUrl, params);
	}

	public static ServerResultBean<ResponseObject> getFriendShipList(String params) {
		return getResponseObject(getFriendShipListUrl, params);
	}

	public static ServerResultBean<ResponseObject> favoriteCarCreate(String params) {
		return getResponseObject(getFavoritecarCreateUrl, params);
	}

	public static ServerResultBean<ResponseObject> favoriteCarDelete(String params) {
		return getResponseObject(getFavoritecarDeleteUrl, params);
	}

	public static ServerResultBean<ResponseObject> commentToMe(String params) {
		return getResponseObject(getCommentToMeUrl, params);
	}

	public static ServerResultBean<ResponseObject> likeToMe(String params) {
		return getResponseObject(getLikeToMeUrl, params);
	}

	public static ServerResultBean<ResponseObject> getUploadToken(String params) {
		return getResponseObject(getUploadTokenUrl, params);
	}

	public static ServerResultBean<ResponseObject> createPost(String params) {
		return getResponseObject(getCreatePostUrl, params);
	}

	public static ServerResultBean<ResponseObject> deletePostComment(String params) {
		return getResponseObject(getCommentDeleteUrl, params);
	}

	public static ServerResultBean<ResponseObject> createLike(String params) {
		return getResponseObject(getLikeCreateUrl, params);
	}

	public static ServerResultBean<ResponseObject> deleteLike(String params) {
		return getResponseObject(getLikeDeleteUrl, params);
	}

	public static ServerResultBean<ResponseObject> createPublishCar(String params) {
		return getResponseObject(getPublishCarCreateUrl, params);
	}

	public static ServerResultBean<ResponseObject> createCar(String params) {
		return getResponseObject(getCreateCarUrl, params);
	}

	public static ServerResultBean<ResponseObject> deleteCar(String params) {
		return getResponseObject(getDeleteCarUrl, params);
	}

	public static ServerResultBean<ResponseObject> updatePublishCar(String params) {
		return getResponseObject(getUpdatePublishCarInfo, params);
	}

	public static ServerResultBean<ResponseObject> publishNewCar(String params) {
		return getResponseObject(getPublishNewCarCreateUrl, params);
	}

	public static ServerResultBean<ResponseObject> updateUserInfo(String params) {
		return getResponseObject(getUpdateUserInfo, params);
	}

	/**
	 * Typed variant: the response data is written back to JSON and decoded into DreamCarInfoBean,
	 * and is null when the response carries no data.
	 */
	public static ServerResultBean<DreamCarInfoBean> updateDreamCar(String params) {
		return getResponseObject(DreamCarInfoBean.class, getUpdateDreamCarUrl, params);
	}

	public static ServerResultBean<CommentInfoBean> createComment(String params) {
		return getResponseObject(CommentInfoBean.class, getCommentCreateUrl, params);
	}

	public static ServerResultBean<CarDetailInfoBean> getSameCarInfo(String params) {
		return getResponseObject(CarDetailInfoBean.class, getSameCarInfoUrl, params);
	}

	public static ServerResultBean<ResponseObject> getSameDreamCarUsers(String params) {
		return getResponseObject(getSameDreamCarUserUrl, params);
	}

	/**
	 * Same BasicResponseBean2 route as getSearchUserList, so the data object is returned as
	 * parsed.
	 */
	public static ServerResultBean<ResponseObject2> getLikeList(String params) {
		return getResponseObject2(getLikeListUrl, params);
	}

	public static ServerResultBean<ResponseObject> getProvinceList(String params) {
		return getResponseObject(getCarProvinceUrl, params);
	}

	/**
	 * The id comes before params here, unlike getCarBrandSeries; provinceId 5 posts to
	 * car/city/province_id/5 under the host.
	 */
	public static ServerResultBean<ResponseObject> getCityList(int provinceId, String params) {
		return getResponseObject(getCarProvinceCitysUrl + provinceId, params);
	}

	public static ServerResultBean<SearchBrokenInfoBean> searchCarBrokens(String params) {
		return getResponseObject(SearchBrokenInfoBean.class, getCheckCarUrl, params);
	}

	/**
	 * Decodes the data with Gson as a String, which works for JSON primitives; if the data is an
	 * object or array, Gson throws inside the callback.
	 */
	public static ServerResultBean<String> applyLoan(String params) {
		return getResponseObject(String.class, getApplyLoanUrl, params);
	}

	/**
	 * Default decoding used by most wrappers: the data is turned into a ResponseObject.
	 */
	private static ServerResultBean<ResponseObject> getResponseObject(String sUrl, String sPostData){
		return getResponseObject(ResponseObject.class, sUrl, sPostData);
	}

	private static <T> ServerResultBean<T> getResponseObject(final Class<T> classOfT,String sUrl, String sPostData) {
		// Builds the full URL once, as host plus path.
		ServerApiDataConfiguration serverApiDataConfiguration = new ServerApiDataConfiguration(sUrl);
		// Passing an HttpRqstCallBack selects the first httpRequest overload, which expects a
		// BasicResponseBean response.
		HttpRqstBean<T> httpBean =httpRequest(serverApiDataConfiguration,sPostData,
				new HttpRqstCallBack<T>(){
					@Override
					public ServerResultBean<T> toDo(RequestBean request, BasicResponseBean response) {
						// Round trip through Gson: the already parsed data object is serialized
						// back to JSON and read as classOfT. With null data, toJson returns null
						// and Gson's fromJson returns null, so rootBean is null while the result
						// still reports success.
						String  sDataJsonStr= toJson(response.getData());
						T rootBean =fromJson(classOfT, sDataJsonStr);
						// The success flag is true whenever this callback runs; the server's code
						// and msg are copied alongside it without being inspected.
						return new ServerResultBean<T>(true,response.getCode(),response.getMsg(),response.getSession_id(),response.getUser_id(),response.getDevice_identifier(),rootBean);
					}
				});
		// Every path that ends the wait in httpRequest stores a result first, so the value
		// returned here was set by the offline check or by a listener method.
		return httpBean.getResultBean();
	}

	private static ServerResultBean<ResponseObject2> getResponseObject2(String sUrl, String sPostData){
		ServerApiDataConfiguration serverApiDataConfiguration = new ServerApiDataConfiguration(sUrl);
		// An HttpRqstCallBack2 selects the overload that registers BasicResponseBean2 as the
		// response class.
		HttpRqstBean<ResponseObject2> httpBean =httpRequest(serverApiDataConfiguration,sPostData,
				new HttpRqstCallBack2<ResponseObject2>(){
					@Override
					public ServerResultBean<ResponseObject2> toDo(RequestBean request, BasicResponseBean2 response) {
						return new ServerResultBean<ResponseObject2>(true,response.getCode(),response.getMsg(),response.getSession_id(),response.getUser_id(),response.getDevice_identifier(),response.getData());
					}
				});
		return httpBean.getResultBean();
	}

	private static <T> ServerResultBean<ArrayList<T>> getDatas(final Class<T> classOfT, String sUrl, String sPostData) {
		ServerApiDataConfiguration serverApiDataConfiguration = new ServerApiDataConfiguration(sUrl);
		HttpRqstBean<ArrayList<T>> httpBean = httpRequest(serverApiDataConfiguration, sPostData,
				new HttpRqstCallBacks<ArrayList<T>>(){
					@Override
					public ServerResultBean<ArrayList<T>> toDo(RequestBean request, BasicResponseBeans response) {
						ServerResultBean<ArrayList<T>> resultBean;
						try {
							// Starts empty, so a response whose data is null still yields a
							// successful result holding an empty list rather than null.
							ArrayList<T> dataBeans=new ArrayList<T>();
							if(response.getData()!=null){
								String  sDataJsonStr= toJson(response.getData());
								Gson mGson=new Gson();
								// The data must serialize to a JSON array; otherwise
								// getAsJsonArray throws IllegalStateException, which the catch
								// below turns into a failed result.
								JsonArray jsonArrays=new JsonParser().parse(sDataJsonStr).getAsJsonArray();
								for (JsonElement json : jsonArrays) {
									// Elements are decoded one at a time because the element type
									// is known only as a Class at run time; an array of three
									// objects gives a list of three beans.
									dataBeans.add(mGson.fromJson(json, classOfT));
								}
							}
							resultBean = new ServerResultBean<ArrayList<T>>(true, response.getCode(), response.getMsg(), response.getSession_id(),response.getUser_id(),response.getDevice_identifier(),dataBeans);
						} catch (Exception e) {
							// Any decoding failure becomes an unsuccessful result with code -2 and
							// the network-check message, the same shape the listeners use for
							// exceptions. It also has user id 0, the local device id and null
							// data.
							resultBean = new ServerResultBean<ArrayList<T>>(false, -2, BaseApplication.getAppContext().getString(R.string.please_check_network), null,0,DeviceUtil.getDeviceId(SocialConfiguration.getInstance().getApplicationContext()),null);
						}
						return resultBean;
					}
				});
		return httpBean.getResultBean();
	}

	/**
	 * Posts sPostData to the built URL and does not return until a listener method clears rBean's
	 * flag. The calling thread spins in the while loop meanwhile, including through a
	 * cache-refresh retry, so it is held for the whole request.
	 */
	private static <R> HttpRqstBean<R> httpRequest(ServerApiDataConfiguration serverApiDataConfiguration,
			String sPostData,final HttpRqstCallBack<R> callback){
		String url = serverApiDataConfiguration.sUrl;
		// The response is parsed as BasicResponseBean; the fixed value and the timeout come from
		// getRequestTime and getRequestTimeOut.
		RequestBean request = new RequestBean(url, sPostData, getRequestTime(),getRequestTimeOut(), BasicResponseBean.class, RequestBean.HttpMethod.POST);
		// Only this overload names a data class for the parser; the other two set a response class
		// instead.
		request.setDataClass(ResponseObject.class.getName());
		// Shared with the anonymous listener: the listener writes the result and clears the flag,
		// and the loop below reads the flag.
		final HttpRqstBean<R> rBean= new HttpRqstBean<R>();
		logs("\n发起POST非表单附件请求 URL:" + url);
		// The connectivity check comes before any request or cache lookup. Offline, the result is
		// code -1 with the network-check message, and the loop is skipped entirely.
		if (!ConnectedUtil.isConnected(SocialConfiguration.getInstance().getApplicationContext())) {
			logs("\n没网,不使用缓存 URL:" + url);
			rBean.setResultBean(new ServerResultBean<R>(false, -1, BaseApplication.getAppContext().getString(com.privimex.pbibi.R.string.please_check_network), null,0,DeviceUtil.getDeviceId(SocialConfiguration.getInstance().getApplicationContext()), null));
		} else {
			boolean isPosted=false;
			// isPosted makes the first pass send the request, and every later pass only rereads
			// the flag. If HttpRequest calls the listener on this thread before returning, the
			// loop ends after one pass.
			while (rBean.isRef()) {
				if (!isPosted) {
					isPosted=true;
						HttpRequest.httpRequest(request, new HttpListenerX<BasicResponseBean>(){

						@Override
						public void onDoBeforeRequest(RequestBean request) {
						}

						@Override
						public void onSuccessFromCache(RequestBean request, BasicResponseBean response) {
							logs("\n请求成功(缓存):" + response);
							// A cached response is first treated as a success. If the device is
							// now offline, that same result is downgraded to code -1 and success
							// false, but it keeps its decoded data.
							rBean.setResultBean(callback.toDo(request, response));
							if (!ConnectedUtil.isConnected(SocialConfiguration.getInstance().getApplicationContext())) {// 没网
								rBean.getResultBean().setErrorCode(-1);
								rBean.getResultBean().setSuccess(false);
							}
							// A cached entry without data triggers a forced refresh with this same
							// listener. The flag is left set, so the loop keeps waiting for that
							// second answer.
							if (response.getData() == null) {
								logs("\n重新请求(缓存出错):" + response);
								request.setRefreshCache(true);
								HttpRequest.httpRequest(request, this);
							} else {
								rBean.setRef(false);
							}
						}

						@Override
						public void onSuccess(RequestBean request, BasicResponseBean response) {
							logs("\n请求成功:" + response);
							rBean.setResultBean(callback.toDo(request, response));
							rBean.setRef(false);
						}

						@Override
						public void onTimeOut(RequestBean request, Exception e) {
							logs("\n请求超时");
							// Timeouts are reported as -3, while connect errors and exceptions use
							// -2, so callers can tell them apart by code.
							rBean.setResultBean(new ServerResultBean<R>(false, -3,BaseApplication.getAppContext().getString(com.privimex.pbibi.R.string.please_check_network), null,0,DeviceUtil.getDeviceId(SocialConfiguration.getInstance().getApplicationContext()), null));
							rBean.setRef(false);
						}

						@Override
						public void onError(RequestBean request, BasicResponseBean response) {
							// The error body's data is read as a BaseBean only to take its msg.
							// With null data, rootBean is null and the message becomes an empty
							// string; the response's own top-level msg is not used in this
							// overload.
							String  sDataJsonStr= toJson(response.getData());
							BaseBean rootBean =fromJson(BaseBean.class,sDataJsonStr);
							rBean.setResultBean(new ServerResultBean<R>(false,
									response.getCode(),
									rootBean==null?"":rootBean.getMsg(),
									response.getSession_id(),response.getUser_id(),response.getDevice_identifier(), null));
							rBean.setRef(false);
						}

						@Override
						public void onException(RequestBean request, Exception e) {
							logs("\n请求异常");
							rBean.setResultBean(new ServerResultBean<R>(false, -2, BaseApplication.getAppContext().getString(com.privimex.pbibi.R.string.please_check_network), null,0,DeviceUtil.getDeviceId(SocialConfiguration.getInstance().getApplicationContext()), null));
							rBean.setRef(false);
						}

						@Override
						public void onConnectError(RequestBean request,int exceptionType) {
							logs("\n请求异常");
							// exceptionType is not inspected; every kind of connect error maps to
							// -2.
							rBean.setResultBean(new ServerResultBean<R>(false, -2, BaseApplication.getAppContext().getString(com.privimex.pbibi.R.string.please_check_network), null,0,DeviceUtil.getDeviceId(SocialConfiguration.getInstance().getApplicationContext()), null));
							rBean.setRef(false);
						}
						});
				}
			}
		}
		return rBean;
	}

	/**
	 * Same flow as the first overload, but for list responses: the request and listener use
	 * BasicResponseBeans, and the callback decides how the data array is decoded.
	 */
	private static <R> HttpRqstBean<R> httpRequest(ServerApiDataConfiguration serverApiDataConfiguration,
			String sPostData,final HttpRqstCallBacks<R> callback){
		String url = serverApiDataConfiguration.sUrl;
		RequestBean request = new RequestBean(url, sPostData, getRequestTime(),getRequestTimeOut(), BasicResponseBeans.class, RequestBean.HttpMethod.POST);
		// The response class given to the constructor is set again explicitly, matching the
		// listener's BasicResponseBeans type.
		request.setResponseClass(BasicResponseBeans.class);
		final HttpRqstBean<R> rBean= new HttpRqstBean<R>();
		logs("\n发起POST非表单附件请求 URL:" + url);
		if (!ConnectedUtil.isConnected(SocialConfiguration.getInstance().getApplicationContext())) {
			logs("\n没网,不使用缓存 URL:" + url);
			rBean.setResultBean(new ServerResultBean<R>(false, -1, BaseApplication.getAppContext().getString(com.privimex.pbibi.R.string.please_check_network), null,0,DeviceUtil.getDeviceId(SocialConfiguration.getInstance().getApplicationContext()), null));
		} else {
			boolean isPosted=false;
			while (rBean.isRef()) {
				if (!isPosted) {
					isPosted=true;
						HttpRequest.httpRequest(request, new HttpListenerX<BasicResponseBeans>(){

						@Override
						public void onDoBeforeRequest(RequestBean request) {
						}

						@Override
						public void onSuccessFromCache(RequestBean request, BasicResponseBeans response) {
							logs("\n请求成功(缓存):" + response);
							// This is getDatas's callback, which catches its own parse errors and
							// returns a -2 result, so decoding problems still end in a stored
							// result.
							rBean.setResultBean(callback.toDo(request, response));
							if (!ConnectedUtil.isConnected(SocialConfiguration.getInstance().getApplicationContext())) {// 没网
								rBean.getResultBean().setErrorCode(-1);
								rBean.getResultBean().setSuccess(false);
							}
							if (response.getData() == null) {
								logs("\n重新请求(缓存出错):" + response);
								request.setRefreshCache(true);
								HttpRequest.httpRequest(request, this);
							} else {
								rBean.setRef(false);
							}
						}

						@Override
						public void onSuccess(RequestBean request, BasicResponseBeans response) {
							logs("\n请求成功:" + response);
							rBean.setResultBean(callback.toDo(request, response));
							rBean.setRef(false);
						}

						@Override
						public void onTimeOut(RequestBean request, Exception e) {
							logs("\n请求超时");
							rBean.setResultBean(new ServerResultBean<R>(false, -3,BaseApplication.getAppContext().getString(com.privimex.pbibi.R.string.please_check_network), null,0,DeviceUtil.getDeviceId(SocialConfiguration.getInstance().getApplicationContext()), null));
							rBean.setRef(false);
						}

						@Override
						public void onError(RequestBean request, BasicResponseBeans response) {
							// Unlike the first overload, the message comes straight from the
							// response's msg, and the code and message are logged before being
							// stored.
							logs("onError \ngetErrorCode:" + response.getCode() +"\ngetErrorMessage:" + response.getMsg());
							rBean.setResultBean(new ServerResultBean<R>(false,
									response.getCode(),
									response.getMsg(),
									response.getSession_id(),response.getUser_id(),response.getDevice_identifier(), null));
							rBean.setRef(false);
						}

						@Override
						public void onException(RequestBean request, Exception e) {
							logs("\n请求异常");
							rBean.setResultBean(new ServerResultBean<R>(false, -2, BaseApplication.getAppContext().getString(com.privimex.pbibi.R.string.please_check_network), null,0,DeviceUtil.getDeviceId(SocialConfiguration.getInstance().getApplicationContext()), null));
							rBean.setRef(false);
						}

						@Override
						public void onConnectError(RequestBean request,int exceptionType) {
							logs("\n请求异常");
							rBean.setResultBean(new ServerResultBean<R>(false, -2, BaseApplication.getAppContext().getString(com.privimex.pbibi.R.string.please_check_network), null,0,DeviceUtil.getDeviceId(SocialConfiguration.getInstance().getApplicationContext()), null));
							rBean.setRef(false);
						}
						});
				}
			}
		}
		return rBean;
	}

	/**
	 * Variant for BasicResponseBean2: the constructor names BasicResponseBean, but
	 * setResponseClass then switches it to BasicResponseBean2, matching the listener's type.
	 */
	private static <R> HttpRqstBean<R> httpRequest(ServerApiDataConfiguration serverApiDataConfiguration,
												   String sPostData,final HttpRqstCallBack2<R> callback){
		String url = serverApiDataConfiguration.sUrl;
		RequestBean request = new RequestBean(url, sPostData, getRequestTime(),getRequestTimeOut(), BasicResponseBean.class, RequestBean.HttpMethod.POST);
		request.setResponseClass(BasicResponseBean2.class);
		final HttpRqstBean<R> rBean= new HttpRqstBean<R>();
		logs("\n发起POST非表单附件请求 URL:" + url);
		if (!ConnectedUtil.isConnected(SocialConfiguration.getInstance().getApplicationContext())) {
			logs("\n没网,不使用缓存 URL:" + url);
			rBean.setResultBean(new ServerResultBean<R>(false, -1, BaseApplication.getAppContext().getString(com.privimex.pbibi.R.string.please_check_network), null,0,DeviceUtil.getDeviceId(SocialConfiguration.getInstance().getApplicationContext()), null));
		} else {
			boolean isPosted=false;
			while (rBean.isRef()) {
				if (!isPosted) {
					isPosted=true;
					HttpRequest.httpRequest(request, new HttpListenerX<BasicResponseBean2>(){

						@Override
						public void onDoBeforeRequest(RequestBean request) {
						}

						@Override
						public void onSuccessFromCache(RequestBean request, BasicResponseBean2 response) {
							logs("\n请求成功(缓存):" + response);
							rBean.setResultBean(callback.toDo(request, response));
							if (!ConnectedUtil.isConnected(SocialConfiguration.getInstance().getApplicationContext())) {// 没网
								rBean.getResultBean().setErrorCode(-1);
								rBean.getResultBean().setSuccess(false);
							}
							// Same refresh rule as the other overloads: missing cached data forces
							// a network refresh, and the flag stays set until that answer arrives.
							if (response.getData() == null) {
								logs("\n重新请求(缓存出错):" + response);
								request.setRefreshCache(true);
								HttpRequest.httpRequest(request, this);
							} else {
								rBean.setRef(false);
							}
						}

						@Override
						public void onSuccess(RequestBean request, BasicResponseBean2 response) {
							logs("\n请求成功:" + response);
							rBean.setResultBean(callback.toDo(request, response));
							rBean.setRef(false);
						}

						@Override
						public void onTimeOut(RequestBean request, Exception e) {
							logs("\n请求超时");
							rBean.setResultBean(new ServerResultBean<R>(false, -3,BaseApplication.getAppContext().getString(com.privimex.pbibi.R.string.please_check_network), null,0,DeviceUtil.getDeviceId(SocialConfiguration.getInstance().getApplicationContext()), null));
							rBean.setRef(false);
						}

						@Override
						public void onError(RequestBean request, BasicResponseBean2 response) {
							// Takes the code and msg directly from the response, without logging
							// or re-parsing the data.
							rBean.setResultBean(new ServerResultBean<R>(false,
									response.getCode(),
									response.getMsg(),
									response.getSession_id(),response.getUser_id(),response.getDevice_identifier(), null));
							rBean.setRef(false);
						}

						@Override
						public void onException(RequestBean request, Exception e) {
							logs("\n请求异常");
							rBean.setResultBean(new ServerResultBean<R>(false, -2, BaseApplication.getAppContext().getString(com.privimex.pbibi.R.string.please_check_network), null,0,DeviceUtil.getDeviceId(SocialConfiguration.getInstance().getApplicationContext()), null));
							rBean.setRef(false);
						}

						@Override
						public void onConnectError(RequestBean request,int exceptionType) {
							logs("\n请求异常");
							rBean.setResultBean(new ServerResultBean<R>(false, -2, BaseApplication.getAppContext().getString(com.privimex.pbibi.R.string.please_check_network), null,0,DeviceUtil.getDeviceId(SocialConfiguration.getInstance().getApplicationContext()), null));
							rBean.setRef(false);
						}
					});
				}
			}
		}
		return rBean;
	}

	/**
	 * Null in gives null out, instead of Gson's "null" text, so a missing data field flows through
	 * fromJson as null.
	 */
	public static String toJson(Object obj) {
		if(obj==null) return null;
		Gson gson = new Gson();
		return gson.toJson(obj);
	}

	/**
	 * A fresh Gson per call; a null jsonStr yields null, while malformed JSON makes Gson throw
	 * JsonSyntaxException.
	 */
	public static <T> T fromJson(Class<T> beanClass, String jsonStr) {
		Gson gson = new Gson();
		return gson.fromJson(jsonStr, beanClass);
	}

	/**
	 * Holder passed between a listener and the waiting loop: ref starts true, meaning still
	 * waiting, and resultBean stays null until some path sets it.
	 */
	private static class HttpRqstBean<R>{
		private ServerResultBean<R> resultBean=null;
		private boolean ref=true;
		public ServerResultBean<R> getResultBean() {
			return resultBean;
		}
		public void setResultBean(ServerResultBean<R> resultBean) {
			this.resultBean = resultBean;
		}
		public boolean isRef() {
			return ref;
		}
		public void setRef(boolean ref) {
			this.ref = ref;
		}
	}

	/**
	 * Fixed value passed as the third RequestBean constructor argument by all three httpRequest
	 * overloads.
	 */
	private static int getRequestTime(){
		return 2;
	}

	/**
	 * Read from the SocialConfiguration singleton on each request, so a changed setting applies to
	 * the next call.
	 */
	private static int getRequestTimeOut(){
		return SocialConfiguration.getInstance().getRequestTimeOut();
	}

	/**
	 * Verbose-level logging under TAG, used for request start, success, cache retry and failure
	 * messages.
	 */
	private static void logs(String string) {
		Log.v(TAG, string);
	};

	/**
	 * Turns an endpoint path into the full request URL at construction; the httpRequest overloads
	 * read sUrl directly.
	 */
	static class ServerApiDataConfiguration{
		private String sUrl;
		ServerApiDataConfiguration(String url){
			// A null path only produces a printed stack trace; construction continues.
			if (url==null) {
				try {
					throw new Exception("Url 为空");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// With the default host, path v3/car/list becomes the host text followed directly by
			// v3/car/list, since the host already ends in '/'.
			this.sUrl =getHostUrl() + url;
		}
	 }
	/**
	 * Decoder for single-object responses. Which httpRequest overload runs depends on which of
	 * these three interfaces the callback implements.
	 */
	private interface HttpRqstCallBack<R>{
		public abstract ServerResultBean<R> toDo(RequestBean request,BasicResponseBean response);
	}

	/**
	 * Decoder for BasicResponseBeans responses, used by getDatas to build lists.
	 */
	private interface HttpRqstCallBacks<R>{
		public abstract ServerResultBean<R> toDo(RequestBean request,BasicResponseBeans response);
	}

	/**
	 * Decoder for BasicResponseBean2 responses, used by getResponseObject2.
	 */
	private interface HttpRqstCallBack2<R>{
		public abstract ServerResultBean<R> toDo(RequestBean request,BasicResponseBean2 response);
	}
}
