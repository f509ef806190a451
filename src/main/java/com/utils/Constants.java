/*
 * Reads stored login values from the preference store through PreferencesWrapper and builds the
 * form bodies sent to the server. The getters take a Context only to reach that store. The body
 * builders keep no state and only join their arguments under fixed field names. A null argument
 * turns into the text "null" through Java string concatenation. A '&' or '=' inside a value would
 * shift the fields, so callers encode free text first.
 */
package com.utils;

import android.content.Context;

/**
 * Stored login values, read from preferences, and the POST bodies of the server calls.
 * Each body is "key=value&key=value..." in the order of the arguments. Values are joined as
 * given: callers URL-encode free text before passing it, so nothing is encoded here again.
 */
public class Constants {

    public static String getSessionId(Context context) {
        // Builders below take the session id as an argument instead of reading it themselves.
        return PreferencesWrapper.getInstanse(context).getPreferenceStringValue("session_id", "");
    }

    /**
     * 0 when nobody is logged in.
     */
    public static int getUserId(Context context) {
        // Stored as an int, while the body builders take userId as a String, so callers convert
        // it; 42 becomes "42".
        return PreferencesWrapper.getInstanse(context).getPreferenceIntValue("user_id", 0);
    }

    /**
     * Empty until the device has registered with the server.
     */
    public static String getDeviceIdentifier(Context context) {
        // Sent as device_identifier in every body here except getAppRegisterData's.
        return PreferencesWrapper.getInstanse(context).getPreferenceStringValue("device_identifier", "");
    }

    public static String getChatToken(Context context) {
        return PreferencesWrapper.getInstanse(context).getPreferenceStringValue("chat_token", "");
    }

    public static String getAccount(Context context) {
        // Pairs with getPassword to fill getLoginData's account and password fields.
        return PreferencesWrapper.getInstanse(context).getPreferenceStringValue("account", "");
    }

    /**
     * The MD5 of the password the user last logged in with (the plain password is not kept);
     * callers send it as the login's password.
     */
    public static String getPassword(Context context) {
        return PreferencesWrapper.getInstanse(context).getPreferenceStringValue("password", "");
    }

    /**
     * True once the guide pages have been shown.
     */
    public static boolean isShowGuildView(Context context) {
        return PreferencesWrapper.getInstanse(context).getPreferenceBooleanValue("is_show_guild_view", false);
    }

    public static String getAppRegisterData(String deviceId, String resolution, String os, int platform) {
        // The device's own registration, and the only body that sends device_id rather than
        // device_identifier. platform is an int joined as digits: 1 gives "&platform=1".
        return "device_id=" + deviceId + "&resolution=" + resolution + "&os=" + os + "&platform=" + platform;
    }

    public static String getSendCodeData(String phone, String deviceIdentifier) {
        // ("p", "d") gives "phone=p&device_identifier=d".
        return "phone=" + phone + "&device_identifier=" + deviceIdentifier;
    }

    public static String getRegisterData(String code, String phone, String password, String nickname,
                                         String deviceIdentifier) {
        // Fields follow the argument order, from code first to device_identifier last.
        return "code=" + code + "&phone=" + phone + "&password=" + password + "&nickname=" + nickname
                + "&device_identifier=" + deviceIdentifier;
    }

    public static String getOauthRegister(String phone, String password, String avatar, String nickname, String code,
                                          String weiboId, String wxId, String deviceIdentifier) {
        // weibo_id and wx_id are both always sent; an empty weiboId with wxId "x" gives
        // "&weibo_id=&wx_id=x".
        return "phone=" + phone + "&password=" + password + "&avatar=" + avatar + "&nickname=" + nickname
                + "&code=" + code + "&weibo_id=" + weiboId + "&wx_id=" + wxId
                + "&device_identifier=" + deviceIdentifier;
    }

    public static String getOauthLogin(String avatar, String deviceIdentifier, String nickname, String weiboId,
                                       String wxId) {
        // Unlike getOauthRegister it has no phone, password or code; avatar comes first.
        return "avatar=" + avatar + "&device_identifier=" + deviceIdentifier + "&nickname=" + nickname
                + "&weibo_id=" + weiboId + "&wx_id=" + wxId;
    }

    public static String getForgetPswData(String code, String password, String phone, String deviceIdentifier) {
        // The same fields as getRegisterData minus nickname, ordered code, password, phone.
        return "code=" + code + "&password=" + password + "&phone=" + phone
                + "&device_identifier=" + deviceIdentifier;
    }

    public static String getLoginData(String deviceIdentifier, String account, String password) {
        // ("d", "a", "p") gives "device_identifier=d&account=a&password=p".
        return "device_identifier=" + deviceIdentifier + "&account=" + account + "&password=" + password;
    }

    /**
     * Range bounds of 0 mean no bound; lng and lat of "360" mean no known position.
     * newOld is "" for all, "1" for new cars only, "2" for used cars only; source is "", "1" or "2".
     */
    public static String getCarListData(String source, String lng, String minMileage, String lat, String newOld,
                                        String seriesId, String keyword, String sort, String cityId,
                                        String minBoardTime, String maxBoardTime, String page,
                                        String deviceIdentifier, String minPrice, String maxPrice,
                                        String maxMileage, String brandId, String sessionId) {
        // Eighteen fields. The parameters mix related values, as in lng, minMileage, lat, and all
        // are Strings, so two swapped arguments still compile; follow the parameter list exactly.
        // Numbers go in as text, such as page "2".
        return "source=" + source + "&lng=" + lng + "&min_mileage=" + minMileage + "&lat=" + lat
                + "&new_old=" + newOld + "&series_id=" + seriesId + "&keyword=" + keyword + "&sort=" + sort
                + "&city_id=" + cityId + "&min_board_time=" + minBoardTime + "&max_board_time=" + maxBoardTime
                + "&page=" + page + "&device_identifier=" + deviceIdentifier + "&min_price=" + minPrice
                + "&max_price=" + maxPrice + "&max_mileage=" + maxMileage + "&brand_id=" + brandId
                + "&session_id=" + sessionId;
    }

    public static String getPostListData(String sessionId, String page, String type, String deviceIdentifier) {
        // type is passed through as given.
        return "session_id=" + sessionId + "&page=" + page + "&type=" + type
                + "&device_identifier=" + deviceIdentifier;
    }

    public static String getCarDetail(String carId, String deviceIdentifier, String sessionId) {
        // Fields are car_id, device_identifier and session_id, the same shape as getCollectData,
        // getDeleteCarData and getSameInfoData.
        return "car_id=" + carId + "&device_identifier=" + deviceIdentifier + "&session_id=" + sessionId;
    }

    public static String getPostDetail(String sessionId, String page, String deviceIdentifier, String feedId) {
        // Carries both page and feed_id, paging inside one post; getLikeListData builds exactly
        // the same body.
        return "session_id=" + sessionId + "&page=" + page + "&device_identifier=" + deviceIdentifier
                + "&feed_id=" + feedId;
    }

    /**
     * The brand, series and model lists take their id in the URL path.
     */
    public static String getCarBrand(String deviceIdentifier) {
        // getCarBrand, getCarSeriesById, getCarModel and getProvinceCityListData all give the same
        // one-field body: "d" gives "device_identifier=d".
        return "device_identifier=" + deviceIdentifier;
    }

    public static String getCarSeriesById(String deviceIdentifier) {
        return "device_identifier=" + deviceIdentifier;
    }

    public static String getCarModel(String deviceIdentifier) {
        return "device_identifier=" + deviceIdentifier;
    }

    public static String getProvinceCityListData(String deviceIdentifier) {
        // The province id is not in this body; WheelViewPopupWindow passes it to getCityList as a
        // separate argument.
        return "device_identifier=" + deviceIdentifier;
    }

    /**
     * Serves both a user's posts and a user's cars for sale.
     */
    public static String getPostPublish(String sessionId, String page, String userId, String deviceIdentifier) {
        // userId is text here, so the int from getUserId must be converted.
        return "session_id=" + sessionId + "&page=" + page + "&user_id=" + userId
                + "&device_identifier=" + deviceIdentifier;
    }

    public static String getUserHomePage(String userId, String deviceIdentifier, String sessionId) {
        // Same fields as getDoFriendshipOperateData, in the same order.
        return "user_id=" + userId + "&device_identifier=" + deviceIdentifier + "&session_id=" + sessionId;
    }

    public static String getMyCollectionData(String sessionId, String page, String deviceIdentifier) {
        // Identical body to getVisitHistoryData.
        return "session_id=" + sessionId + "&page=" + page + "&device_identifier=" + deviceIdentifier;
    }

    public static String getUseFavCarData(String sessionId, String userId, String deviceIdentifier) {
        // Identical body to getDreamCarData.
        return "session_id=" + sessionId + "&user_id=" + userId + "&device_identifier=" + deviceIdentifier;
    }

    public static String getDreamCarData(String sessionId, String userId, String deviceIdentifier) {
        return "session_id=" + sessionId + "&user_id=" + userId + "&device_identifier=" + deviceIdentifier;
    }

    public static String getVisitHistoryData(String sessionId, String page, String deviceIdentifier) {
        return "session_id=" + sessionId + "&page=" + page + "&device_identifier=" + deviceIdentifier;
    }

    public static String getSearchUserData(String sessionId, String keyword, String page, String deviceIdentifier) {
        // keyword sits between session_id and page.
        return "session_id=" + sessionId + "&keyword=" + keyword + "&page=" + page
                + "&device_identifier=" + deviceIdentifier;
    }

    /**
     * userId is the user to follow or unfollow.
     */
    public static String getDoFriendshipOperateData(String userId, String deviceIdentifier, String sessionId) {
        return "user_id=" + userId + "&device_identifier=" + deviceIdentifier + "&session_id=" + sessionId;
    }

    /**
     * dcId is "" when creating.
     */
    public static String getCreateDreamCarData(String sessionId, String seriesId, String brandId,
                                               String deviceIdentifier, String dcId) {
        return "session_id=" + sessionId + "&series_id=" + seriesId + "&brand_id=" + brandId
                + "&device_identifier=" + deviceIdentifier + "&dc_id=" + dcId;
    }

    public static String getDreamCarUpdateDate(String sessionId, String seriesId, String brandId,
                                               String deviceIdentifier, String dcId) {
        // Field for field the same body as getCreateDreamCarData, dc_id included.
        return "session_id=" + sessionId + "&series_id=" + seriesId + "&brand_id=" + brandId
                + "&device_identifier=" + deviceIdentifier + "&dc_id=" + dcId;
    }

    /**
     * type 1 lists whom userId follows, 2 lists userId's fans.
     */
    public static String getFriendShipListData(String sessionId, String type, String page, String userId,
                                               String deviceIdentifier) {
        // Five fields, with user_id fourth, after page.
        return "session_id=" + sessionId + "&type=" + type + "&page=" + page + "&user_id=" + userId
                + "&device_identifier=" + deviceIdentifier;
    }

    public static String getCollectData(String carId, String deviceIdentifier, String sessionId) {
        // Same shape as getCarDetail.
        return "car_id=" + carId + "&device_identifier=" + deviceIdentifier + "&session_id=" + sessionId;
    }

    public static String getCommentLikeToMe(String page, String deviceIdentifier, String sessionId) {
        // Only paging and identity fields, with no user or post id.
        return "page=" + page + "&device_identifier=" + deviceIdentifier + "&session_id=" + sessionId;
    }

    public static String getUploadTokenData(String deviceIdentifier, String sessionId) {
        // Only the two identity fields.
        return "device_identifier=" + deviceIdentifier + "&session_id=" + sessionId;
    }

    /**
     * filesId is the URL-encoded JSON array of the uploaded files' hashes.
     */
    public static String getCreatePostData(String sessionId, String filesId, String deviceIdentifier,
                                           String postContent) {
        // post_content is the last field.
        return "session_id=" + sessionId + "&files_id=" + filesId + "&device_identifier=" + deviceIdentifier
                + "&post_content=" + postContent;
    }

    /**
     * An empty commentId deletes the post feedId itself.
     */
    public static String getCommentDeleteData(String commentId, String sessionId, String deviceIdentifier,
                                              String feedId) {
        // comment_id is always present, as "comment_id=" when empty.
        return "comment_id=" + commentId + "&session_id=" + sessionId + "&device_identifier=" + deviceIdentifier
                + "&feed_id=" + feedId;
    }

    public static String getDoOperatorLikeData(String sessionId, String deviceIdentifier, String feedId) {
        // feed_id names the post; there is no page field.
        return "session_id=" + sessionId + "&device_identifier=" + deviceIdentifier + "&feed_id=" + feedId;
    }

    /**
     * A used car for sale. carId is "" when publishing and the car's id when updating.
     */
    public static String getPostSaleCarData(String carColor, String contactName, String carId, String mileage,
                                            String deviceIdentifier, String boardTime, String seriesId,
                                            String filesId, String maintain, String vinFile, String brandId,
                                            String engineNo, String carIntro, String price, String modelId,
                                            String exchangeTime, String vinNo, String carStatus,
                                            String contactAddress, String cityId, String isTransfer,
                                            String sessionId, String filesType, String checkExpirationTime,
                                            String insuranceDueTime) {
        // Twenty-five fields in exactly the parameter order, all as text, so dates and flags go in
        // as the caller formatted them.
        return "car_color=" + carColor + "&contact_name=" + contactName + "&car_id=" + carId
                + "&mileage=" + mileage + "&device_identifier=" + deviceIdentifier + "&board_time=" + boardTime
                + "&series_id=" + seriesId + "&files_id=" + filesId + "&maintain=" + maintain
                + "&vin_file=" + vinFile + "&brand_id=" + brandId + "&engine_no=" + engineNo
                + "&car_intro=" + carIntro + "&price=" + price + "&model_id=" + modelId
                + "&exchange_time=" + exchangeTime + "&vin_no=" + vinNo + "&car_status=" + carStatus
                + "&contact_address=" + contactAddress + "&city_id=" + cityId + "&is_transfer=" + isTransfer
                + "&session_id=" + sessionId + "&files_type=" + filesType
                + "&check_expiration_time=" + checkExpirationTime + "&insurance_due_time=" + insuranceDueTime;
    }

    /**
     * A new car for sale. carId is "" when publishing and the car's id when updating.
     */
    public static String getPostSaleNewCarData(String carColor, String contactName, String carId,
                                               String deviceIdentifier, String seriesId, String filesId,
                                               String brandId, String carIntro, String price, String modelId,
                                               String contactAddress, String cityId, String sessionId,
                                               String filesType) {
        // Fourteen fields: the used-car body without mileage, board_time, maintain, vin_file,
        // engine_no, exchange_time, vin_no, car_status, is_transfer and the two due-time fields.
        // The remaining fields keep the same relative order.
        return "car_color=" + carColor + "&contact_name=" + contactName + "&car_id=" + carId
                + "&device_identifier=" + deviceIdentifier + "&series_id=" + seriesId + "&files_id=" + filesId
                + "&brand_id=" + brandId + "&car_intro=" + carIntro + "&price=" + price + "&model_id=" + modelId
                + "&contact_address=" + contactAddress + "&city_id=" + cityId + "&session_id=" + sessionId
                + "&files_type=" + filesType;
    }

    /**
     * A car the user shows off ("love car"), not for sale.
     */
    public static String getCreateCarData(String modelId, String brandId, String deviceIdentifier, String seriesId,
                                          String vinNo, String vinFile, String carNo, String filesId,
                                          String filesType, String engineNo, String sessionId) {
        // Eleven fields, including car_no, which neither sale body has.
        return "model_id=" + modelId + "&brand_id=" + brandId + "&device_identifier=" + deviceIdentifier
                + "&series_id=" + seriesId + "&vin_no=" + vinNo + "&vin_file=" + vinFile + "&car_no=" + carNo
                + "&files_id=" + filesId + "&files_type=" + filesType + "&engine_no=" + engineNo
                + "&session_id=" + sessionId;
    }

    public static String getUpdateCarData(String modelId, String brandId, String deviceIdentifier, String seriesId,
                                          String vinNo, String vinFile, String carNo, String filesId,
                                          String filesType, String engineNo, String sessionId, String carId) {
        // Reuses the create body and appends car_id, so car_id is the twelfth and last field; a
        // car id of 7 gives "...&session_id=s&car_id=7".
        return getCreateCarData(modelId, brandId, deviceIdentifier, seriesId, vinNo, vinFile, carNo, filesId,
                filesType, engineNo, sessionId) + "&car_id=" + carId;
    }

    public static String getDeleteCarData(String carId, String deviceIdentifier, String sessionId) {
        // Same shape as getCarDetail.
        return "car_id=" + carId + "&device_identifier=" + deviceIdentifier + "&session_id=" + sessionId;
    }

    /**
     * avatar is the uploaded file's hash, or "" to keep the current one.
     */
    public static String getUpdateUserInfoData(String avatar, String sessionId, String birthday, String gender,
                                               String deviceIdentifier, String signature, String nickname) {
        // Seven fields. birthday and gender go in as the caller formatted them.
        return "avatar=" + avatar + "&session_id=" + sessionId + "&birthday=" + birthday + "&gender=" + gender
                + "&device_identifier=" + deviceIdentifier + "&signature=" + signature + "&nickname=" + nickname;
    }

    /**
     * replyId is "" for a comment on the post itself.
     */
    public static String getCreateCommentDate(String sessionId, String content, String replyId, String feedId,
                                              String deviceIdentifier) {
        // content is the free-text field, and replyId empty is sent as "reply_id=".
        return "session_id=" + sessionId + "&content=" + content + "&reply_id=" + replyId + "&feed_id=" + feedId
                + "&device_identifier=" + deviceIdentifier;
    }

    /**
     * seriesId is "" to match the brand only.
     */
    public static String getSameCarUserData(String sessionId, String seriesId, String brandId,
                                            String deviceIdentifier) {
        return "session_id=" + sessionId + "&series_id=" + seriesId + "&brand_id=" + brandId
                + "&device_identifier=" + deviceIdentifier;
    }

    public static String getSameInfoData(String carId, String deviceIdentifier, String sessionId) {
        // Same shape as getCarDetail and getCollectData.
        return "car_id=" + carId + "&device_identifier=" + deviceIdentifier + "&session_id=" + sessionId;
    }

    public static String getLikeListData(String sessionId, String page, String deviceIdentifier, String feedId) {
        // Exactly the body of getPostDetail.
        return "session_id=" + sessionId + "&page=" + page + "&device_identifier=" + deviceIdentifier
                + "&feed_id=" + feedId;
    }

    public static String getSearchBrokenData(String sessionId, String carNo, String vinNo, String engineNo,
                                             String cityCode, String deviceIdentifier) {
        // Sends city_code, not the city_id that the car bodies use.
        return "session_id=" + sessionId + "&car_no=" + carNo + "&vin_no=" + vinNo + "&engine_no=" + engineNo
                + "&city_code=" + cityCode + "&device_identifier=" + deviceIdentifier;
    }

    public static String getLoanApplyData(String contactName, String deviceIdentifier, String phone, String carId,
                                          String firstPay, String periodization) {
        // Carries no session_id, like the login-stage and catalog bodies, and sends contact_name
        // and phone instead.
        return "contact_name=" + contactName + "&device_identifier=" + deviceIdentifier + "&phone=" + phone
                + "&car_id=" + carId + "&first_pay=" + firstPay + "&periodization=" + periodization;
    }
}
