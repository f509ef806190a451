// Replacement for the app's server, which can't be had here: devices, accounts, profiles and follows.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class AccountApi {
    private final Store store;

    AccountApi(Store store) {
        this.store = store;
    }

    void register(Map<String, ReplacementServer.Api> routes) {
        routes.put("/app/register", this::appRegister);
        routes.put("/v3/user/sendcode", this::sendCode);
        routes.put("/v3/user/register", this::userRegister);
        routes.put("/v3/user/login", this::login);
        routes.put("/v3/user/oauthlogin", this::oauthLogin);
        routes.put("/v3/user/oauthregister", this::oauthRegister);
        routes.put("/v3/user/forgetpassword", this::forgetPassword);
        routes.put("/v3/user/homepage", this::homepage);
        routes.put("/v3/user/updateall", this::updateProfile);
        routes.put("/v3/user/search", this::search);
        routes.put("/v3/friendship/create", this::follow);
        routes.put("/v3/friendship/delete", this::unfollow);
        routes.put("/v3/friendship/list", this::friendshipList);
    }

    /** Gives the device its identifier, which later requests send as device_identifier. */
    private JsonElement appRegister(Req req) throws ApiError {
        String deviceId = req.required("device_id");
        req.deviceIdentifier = "dev-" + store.randomHex(24);
        store.devices.put(req.deviceIdentifier, deviceId);
        return Store.obj("device_identifier", req.deviceIdentifier);
    }

    /** Makes a 6-digit code for the phone; it is only logged (see ReplacementServer.getLastCode). */
    private JsonElement sendCode(Req req) throws ApiError {
        String phone = req.required("phone");
        String code = String.format("%06d", store.random.nextInt(1000000));
        store.codes.put(phone, code);
        ReplacementServer.LOG.info("verification code for " + phone + ": " + code);
        return new JsonObject();
    }

    private void checkCode(Req req, String phone) throws ApiError {
        String code = req.required("code");
        if (!code.equals(store.codes.get(phone))) {
            throw new ApiError(ApiError.WRONG_CODE, "验证码错误");
        }
        store.codes.remove(phone);
    }

    private JsonElement userRegister(Req req) throws ApiError {
        String phone = req.required("phone");
        String password = req.required("password");
        String nickname = req.required("nickname");
        if (store.userByPhone(phone) != null) {
            throw new ApiError(ApiError.PHONE_TAKEN, "该手机号已注册");
        }
        checkCode(req, phone);
        return loggedIn(req, store.addUser(phone, password, nickname));
    }

    private JsonElement login(Req req) throws ApiError {
        Store.User u = store.userByPhone(req.required("account"));
        if (u == null) {
            throw new ApiError(ApiError.NO_SUCH_ACCOUNT, "账号不存在");
        }
        if (!u.password.equalsIgnoreCase(req.str("password"))) {
            throw new ApiError(ApiError.WRONG_PASSWORD, "密码错误");
        }
        return loggedIn(req, u);
    }

    /** Logs in the user bound to the Weibo or WeChat id; an id bound to nobody is error 51008. */
    private JsonElement oauthLogin(Req req) throws ApiError {
        String weiboId = req.str("weibo_id");
        String wxId = req.str("wx_id");
        if (weiboId.isEmpty() && wxId.isEmpty()) {
            throw new ApiError(ApiError.BAD_REQUEST, "缺少参数 weibo_id 或 wx_id");
        }
        for (Store.User u : store.users.values()) {
            if ((!weiboId.isEmpty() && weiboId.equals(u.weiboId)) || (!wxId.isEmpty() && wxId.equals(u.wxId))) {
                return loggedIn(req, u);
            }
        }
        throw new ApiError(ApiError.OAUTH_NOT_BOUND, "该第三方账号尚未绑定手机号");
    }

    /**
     * Binds the Weibo or WeChat id to the phone's account, creating the account (with the
     * third-party nickname and avatar) if the phone has none.
     */
    private JsonElement oauthRegister(Req req) throws ApiError {
        String phone = req.required("phone");
        String password = req.required("password");
        String weiboId = req.str("weibo_id");
        String wxId = req.str("wx_id");
        if (weiboId.isEmpty() && wxId.isEmpty()) {
            throw new ApiError(ApiError.BAD_REQUEST, "缺少参数 weibo_id 或 wx_id");
        }
        Store.User u = store.userByPhone(phone);
        if (u != null && !u.password.equalsIgnoreCase(password)) {
            throw new ApiError(ApiError.WRONG_PASSWORD, "密码错误");
        }
        checkCode(req, phone);
        if (u == null) {
            u = store.addUser(phone, password, req.str("nickname").isEmpty() ? phone : req.str("nickname"));
            u.avatar = req.str("avatar");
        }
        if (!weiboId.isEmpty()) {
            u.weiboId = weiboId;
        }
        if (!wxId.isEmpty()) {
            u.wxId = wxId;
        }
        return loggedIn(req, u);
    }

    private JsonElement forgetPassword(Req req) throws ApiError {
        String phone = req.required("phone");
        String password = req.required("password");
        Store.User u = store.userByPhone(phone);
        if (u == null) {
            throw new ApiError(ApiError.NO_SUCH_ACCOUNT, "账号不存在");
        }
        checkCode(req, phone);
        u.password = password;
        return loggedIn(req, u);
    }

    /** A new session for u: data carries session_id, user_id and user_info (with the chat token). */
    private JsonElement loggedIn(Req req, Store.User u) {
        req.sessionId = store.newSession(u);
        req.user = u;
        return Store.obj("session_id", req.sessionId, "user_id", u.id, "user_info", store.userJson(u, u));
    }

    private Store.User target(Req req) throws ApiError {
        Store.User u = store.users.get(req.integer("user_id", 0));
        if (u == null) {
            throw new ApiError(ApiError.NOT_FOUND, "用户不存在");
        }
        return u;
    }

    private JsonElement homepage(Req req) throws ApiError {
        Store.User u = target(req);
        Store.Car loveCar = store.loveCarOf(u);
        int feedNum = 0;
        for (Store.Post p : store.posts.values()) {
            if (p.userId == u.id) {
                feedNum++;
            }
        }
        return Store.obj("code", 0,
                "user_info", store.userJson(u, req.user),
                "car_info", loveCar == null ? null : store.carJson(loveCar, req.user),
                "friend_num", u.follows.size(),
                "fans_num", store.fanCount(u),
                "feed_num", feedNum,
                "is_friend", Store.isFriend(req.user, u),
                "total", feedNum,
                "has_more", 0);
    }

    /** Empty fields keep their value; avatar is the hash of an uploaded file. birthday is not kept. */
    private JsonElement updateProfile(Req req) throws ApiError {
        Store.User u = req.requireUser();
        if (!req.str("avatar").isEmpty()) {
            String url = store.fileUrl(req.str("avatar"));
            if (url.isEmpty()) {
                throw new ApiError(ApiError.BAD_REQUEST, "头像文件不存在");
            }
            u.avatar = url;
        }
        if (!req.str("nickname").isEmpty()) {
            u.nickname = req.str("nickname");
        }
        if (req.form.containsKey("signature")) {
            u.signature = req.str("signature");
        }
        u.gender = req.integer("gender", u.gender);
        return Store.obj("user_info", store.userJson(u, u));
    }

    /** Users whose nickname contains the keyword, in the shape of ResponseObject2.list. */
    private JsonElement search(Req req) throws ApiError {
        String keyword = req.required("keyword").toLowerCase();
        List<Store.User> found = new ArrayList<>();
        for (Store.User u : store.users.values()) {
            if (u.nickname.toLowerCase().contains(keyword)) {
                found.add(u);
            }
        }
        JsonArray list = new JsonArray();
        for (Store.User u : Store.page(found, req.integer("page", 0))) {
            list.add(store.feedUserJson(u, req.user));
        }
        return Store.obj("list", list, "like_list", new JsonArray());
    }

    private JsonElement follow(Req req) throws ApiError {
        Store.User me = req.requireUser();
        Store.User u = target(req);
        if (u.id == me.id) {
            throw new ApiError(ApiError.BAD_REQUEST, "不能关注自己");
        }
        me.follows.add(u.id);
        return Store.obj("is_friend", 1, "fans_num", store.fanCount(u));
    }

    private JsonElement unfollow(Req req) throws ApiError {
        Store.User me = req.requireUser();
        Store.User u = target(req);
        me.follows.remove(u.id);
        return Store.obj("is_friend", 2, "fans_num", store.fanCount(u));
    }

    /** type 1: whom user_id follows; type 2: user_id's fans. user_id defaults to the caller. */
    private JsonElement friendshipList(Req req) throws ApiError {
        Store.User u = req.form.containsKey("user_id") ? target(req) : req.requireUser();
        int type = req.integer("type", 1);
        List<Store.User> found = new ArrayList<>();
        if (type == 2) {
            for (Store.User other : store.users.values()) {
                if (other.follows.contains(u.id)) {
                    found.add(other);
                }
            }
        } else {
            for (Integer id : u.follows) {
                found.add(store.users.get(id));
            }
        }
        JsonArray list = new JsonArray();
        for (Store.User other : Store.page(found, req.integer("page", 0))) {
            list.add(store.userJson(other, req.user));
        }
        return Store.obj("friendship_list", list, "total", found.size(), "has_more", Store.hasMore(found, req.integer("page", 0)));
    }
}
