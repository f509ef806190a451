// Replacement for the app's server, which can't be had here: its data, kept in memory, and the JSON it shows.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Users, sessions, cars, posts and files live in maps here; the catalogue, provinces, violation
 * records and banners come from seed.json beside this class. The *Json methods build the JSON the
 * app's beans read, with keys named as their fields, ids of cars and files as strings and lists
 * never left out.
 */
final class Store {
    static final int PAGE_SIZE = 10;
    private static final long UPLOAD_TOKEN_SECONDS = 3600;

    final String baseUrl;
    final Random random = new Random();

    final Map<Integer, JsonObject> brands = new LinkedHashMap<>();
    final Map<Integer, JsonObject> series = new LinkedHashMap<>();
    final Map<Integer, JsonObject> models = new LinkedHashMap<>();
    final List<JsonObject> provinces = new ArrayList<>();
    final Map<Integer, JsonObject> cities = new LinkedHashMap<>();
    final List<JsonObject> violations = new ArrayList<>();
    final JsonArray banners;

    /** device_identifier -> the device id it was registered for. */
    final Map<String, String> devices = new HashMap<>();
    /** phone -> last verification code sent. */
    final Map<String, String> codes = new HashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<String, Car> cars = new LinkedHashMap<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final Map<Integer, DreamCar> dreamCars = new LinkedHashMap<>();
    final Map<String, StoredFile> files = new HashMap<>();
    /** hash -> key of the stored upload. */
    final Map<String, String> fileKeys = new HashMap<>();
    /** upload token -> expiry in epoch seconds. */
    final Map<String, Long> uploadTokens = new HashMap<>();
    final List<JsonObject> loans = new ArrayList<>();

    private int nextUserId = 1;
    private int nextCarId = 1;
    private int nextPostId = 1;
    private int nextCommentId = 1;
    private int nextDreamCarId = 1;

    static final class User {
        int id;
        String phone = "";
        /** As the app sends it: the MD5 of the password. */
        String password = "";
        String nickname = "";
        String avatar = "";
        String signature = "";
        int gender = 1;
        String chatToken;
        String weiboId = "";
        String wxId = "";
        /** Ids of the users this one follows, in the order followed. */
        final Set<Integer> follows = new LinkedHashSet<>();
        /** Ids of favourite cars and of visited cars, latest first. */
        final List<String> favouriteCars = new ArrayList<>();
        final List<String> visitedCars = new ArrayList<>();
    }

    static final class Car {
        String id;
        int seq;
        int ownerId;
        /** false for a car the owner only shows off ("love car"). */
        boolean forSale;
        /** 0 new car, 1 used car. */
        int carType;
        int brandId;
        int seriesId;
        int modelId;
        int cityId;
        int carColor;
        int carStatus;
        int maintain;
        int exchangeTime;
        int isTransfer;
        int verifyStatus = 2;
        int visitNum;
        float price;
        float mileage;
        String carNo = "";
        String vinNo = "";
        /** Hash of the uploaded VIN photo. */
        String vinFile = "";
        String engineNo = "";
        String carIntro = "";
        String boardTime = "";
        String contactName = "";
        String contactAddress = "";
        String insuranceDueTime = "";
        String checkExpirationTime = "";
        /** Address of the car's VR view, "" for none. */
        String vrUrl = "";
        long created;
        long updated;
        /** Photo hashes and their 1-based slot types, in slot order. */
        final List<String> fileIds = new ArrayList<>();
        final List<Integer> fileTypes = new ArrayList<>();
    }

    static final class Post {
        int id;
        int userId;
        String content = "";
        final List<String> fileIds = new ArrayList<>();
        long created;
        /** user id -> time liked, in order of liking. */
        final Map<Integer, Long> likes = new LinkedHashMap<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static final class Comment {
        int id;
        int feedId;
        int fromId;
        int toId;
        int replyId;
        String content = "";
        long created;
    }

    static final class DreamCar {
        int id;
        int userId;
        int brandId;
        int seriesId;
    }

    static final class StoredFile {
        final byte[] content;
        final String contentType;

        StoredFile(byte[] content, String contentType) {
            this.content = content;
            this.contentType = contentType;
        }
    }

    Store(String baseUrl) {
        this.baseUrl = baseUrl;
        JsonObject seed;
        try (InputStream in = Store.class.getResourceAsStream("/server/seed.json")) {
            if (in == null) {
                throw new IllegalStateException("/server/seed.json is not on the class path");
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", baseUrl);
            seed = JsonParser.parseString(text).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonElement e : seed.getAsJsonArray("brands")) {
            brands.put(e.getAsJsonObject().get("brand_id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("series")) {
            series.put(e.getAsJsonObject().get("series_id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("models")) {
            models.put(e.getAsJsonObject().get("model_id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("provinces")) {
            JsonObject province = e.getAsJsonObject();
            provinces.add(province);
            for (JsonElement c : province.getAsJsonArray("citys")) {
                cities.put(c.getAsJsonObject().get("city_id").getAsInt(), c.getAsJsonObject());
            }
        }
        for (JsonElement e : seed.getAsJsonArray("violations")) {
            violations.add(e.getAsJsonObject());
        }
        banners = seed.getAsJsonArray("banners");
        // Placeholder art (brand logos, banner images) served like uploaded files.
        for (JsonElement e : seed.getAsJsonArray("files")) {
            try (InputStream in = Store.class.getResourceAsStream("/server/art/" + e.getAsString())) {
                files.put(e.getAsString(), new StoredFile(in.readAllBytes(), "image/png"));
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    String randomHex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    // ---- users and sessions

    User userForSession(String sessionId) {
        Integer id = sessionId == null ? null : sessions.get(sessionId);
        return id == null ? null : users.get(id);
    }

    User userByPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    User addUser(String phone, String password, String nickname) {
        User u = new User();
        u.id = nextUserId++;
        u.phone = phone;
        u.password = password;
        u.nickname = nickname;
        u.chatToken = "chat-" + randomHex(24);
        users.put(u.id, u);
        return u;
    }

    String newSession(User u) {
        String sessionId = randomHex(32);
        sessions.put(sessionId, u.id);
        return sessionId;
    }

    int fanCount(User u) {
        int n = 0;
        for (User other : users.values()) {
            if (other.follows.contains(u.id)) {
                n++;
            }
        }
        return n;
    }

    /** The user's latest love car, or null. */
    Car loveCarOf(User u) {
        Car latest = null;
        for (Car c : cars.values()) {
            if (c.ownerId == u.id && !c.forSale && (latest == null || c.seq > latest.seq)) {
                latest = c;
            }
        }
        return latest;
    }

    // ---- cars, posts, files

    Car addCar(User owner, boolean forSale, int carType) {
        Car c = new Car();
        c.seq = nextCarId++;
        c.id = String.valueOf(c.seq);
        c.ownerId = owner.id;
        c.forSale = forSale;
        c.carType = carType;
        c.created = now();
        c.updated = c.created;
        cars.put(c.id, c);
        return c;
    }

    Post addPost(User author, String content) {
        Post p = new Post();
        p.id = nextPostId++;
        p.userId = author.id;
        p.content = content;
        p.created = now();
        posts.put(p.id, p);
        return p;
    }

    Comment addComment(Post post, User from, int toId, int replyId, String content) {
        Comment c = new Comment();
        c.id = nextCommentId++;
        c.feedId = post.id;
        c.fromId = from.id;
        c.toId = toId;
        c.replyId = replyId;
        c.content = content;
        c.created = now();
        post.comments.add(c);
        return c;
    }

    DreamCar addDreamCar(User u, int brandId, int seriesId) {
        DreamCar d = new DreamCar();
        d.id = nextDreamCarId++;
        d.userId = u.id;
        d.brandId = brandId;
        d.seriesId = seriesId;
        dreamCars.put(d.id, d);
        return d;
    }

    void putFile(String hash, String key, byte[] content, String contentType) {
        files.put(key, new StoredFile(content, contentType));
        fileKeys.put(hash, key);
    }

    /** The URL of the upload with that hash, or "" for an unknown hash. */
    String fileUrl(String hash) {
        String key = hash == null ? null : fileKeys.get(hash);
        return key == null ? "" : baseUrl + "files/" + key;
    }

    /**
     * A token shaped as the qiniu SDK parses it: "access:sign:" plus URL-safe Base64 of a policy
     * with scope and deadline.
     */
    String newUploadToken() {
        long deadline = now() + UPLOAD_TOKEN_SECONDS;
        String policy = "{\"scope\":\"pbibi\",\"deadline\":" + deadline + "}";
        // The middle part is random hex, where qiniu's is the HMAC-SHA1 of the encoded policy.
        // Only the uploadTokens lookup can tell such a token apart from a made-up one.
        String token = "pbibi:" + randomHex(20) + ":"
                + Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        uploadTokens.put(token, deadline);
        return token;
    }

    boolean isUploadTokenValid(String token) {
        Long deadline = uploadTokens.get(token);
        return deadline != null && deadline >= now();
    }

    // ---- JSON views

    /** A JSON object from name, value pairs; values may be JsonElements, strings, numbers or null. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.add((String) pairs[i], toJson(pairs[i + 1]));
        }
        return o;
    }

    private static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof JsonElement) {
            return (JsonElement) value;
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return new JsonPrimitive(value.toString());
    }

    static <T> List<T> page(List<T> list, int page) {
        int from = Math.max(0, page) * PAGE_SIZE;
        return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
    }

    static int hasMore(List<?> list, int page) {
        return (Math.max(0, page) + 1) * PAGE_SIZE < list.size() ? 1 : 0;
    }

    JsonObject profileJson(User u) {
        return obj("nickname", u.nickname, "avatar", u.avatar, "signature", u.signature, "gender", u.gender);
    }

    /** is_friend is 1 when the viewer follows u, else 2; the chat token only goes to u itself. */
    JsonObject userJson(User u, User viewer) {
        return obj("user_id", u.id,
                "chat_token", viewer != null && viewer.id == u.id ? u.chatToken : "",
                "profile", profileJson(u),
                "is_friend", isFriend(viewer, u),
                "fans_num", fanCount(u));
    }

    /** The flat user shape of search results, like strips and favourite lists. */
    JsonObject feedUserJson(User u, User viewer) {
        return obj("user_id", u.id, "avatar", u.avatar, "nickname", u.nickname,
                "fans_num", fanCount(u), "is_friend", isFriend(viewer, u));
    }

    static int isFriend(User viewer, User u) {
        return viewer != null && viewer.follows.contains(u.id) ? 1 : 2;
    }

    JsonElement brandJson(int id) {
        JsonObject brand = brands.get(id);
        return brand == null ? JsonNull.INSTANCE : brand.deepCopy();
    }

    JsonElement seriesJson(int id) {
        JsonObject s = series.get(id);
        return s == null ? JsonNull.INSTANCE : s.deepCopy();
    }

    /** Without model_detail, which cars carry beside it. */
    JsonElement modelJson(int id) {
        JsonObject m = models.get(id);
        if (m == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject copy = m.deepCopy();
        copy.remove("model_detail");
        return copy;
    }

    JsonElement cityJson(int id) {
        JsonObject c = cities.get(id);
        return c == null ? JsonNull.INSTANCE : c.deepCopy();
    }

    /** Brand, series and model names, e.g. "奥迪 A4L 2016款 35 TFSI 自动标准型". */
    String carName(Car c) {
        List<String> parts = new ArrayList<>();
        addName(parts, brands.get(c.brandId), "brand_name");
        addName(parts, series.get(c.seriesId), "series_name");
        addName(parts, models.get(c.modelId), "model_name");
        return String.join(" ", parts);
    }

    private static void addName(List<String> parts, JsonObject item, String key) {
        if (item != null) {
            parts.add(item.get(key).getAsString());
        }
    }

    JsonArray carFilesJson(Car c) {
        JsonArray list = new JsonArray();
        for (int i = 0; i < c.fileIds.size(); i++) {
            list.add(obj("file_id", c.fileIds.get(i), "file_url", fileUrl(c.fileIds.get(i)), "file_type", c.fileTypes.get(i)));
        }
        return list;
    }

    JsonObject carJson(Car c, User viewer) {
        JsonArray favUsers = new JsonArray();
        int favNum = 0;
        for (User u : users.values()) {
            if (u.favouriteCars.contains(c.id)) {
                favNum++;
                favUsers.add(feedUserJson(u, viewer));
            }
        }
        JsonObject model = models.get(c.modelId);
        JsonObject detail = model == null ? null : model.getAsJsonObject("model_detail");
        User owner = users.get(c.ownerId);
        return obj("car_id", c.id,
                "car_name", carName(c),
                "car_type", c.carType,
                "car_status", c.carStatus,
                "car_color", c.carColor,
                "car_no", c.carNo,
                "vin_no", c.vinNo,
                "vin_file", fileUrl(c.vinFile),
                "engine_no", c.engineNo,
                "car_intro", c.carIntro,
                "verify_status", c.verifyStatus,
                "brand_info", brandJson(c.brandId),
                "series_info", seriesJson(c.seriesId),
                "model_info", modelJson(c.modelId),
                "model_detail", detail,
                "price", c.price,
                "guide_price", 0,
                "board_time", c.boardTime,
                "mileage", c.mileage,
                "displacement", detail == null ? "" : detail.get("Engine_ExhaustForFloat"),
                "gearbox", "",
                "city_info", cityJson(c.cityId),
                "user_info", owner == null ? null : userJson(owner, viewer),
                "contact_name", c.contactName,
                "contact_address", c.contactAddress,
                "exchange_time", c.exchangeTime,
                "maintain", c.maintain,
                "is_transfer", c.isTransfer,
                "insurance_due_time", c.insuranceDueTime,
                "check_expiration_time", c.checkExpirationTime,
                "is_fav", viewer != null && viewer.favouriteCars.contains(c.id) ? 1 : 2,
                "car_time", new SimpleDateFormat("yyyy-MM-dd").format(new Date(c.created * 1000L)),
                "created", c.created,
                "updated", c.updated,
                "visit_num", c.visitNum,
                "vr_url", c.vrUrl,
                "style", 0,
                "fav_num", favNum,
                "fav_userlist", favUsers,
                "sales_volume", 0,
                "files", carFilesJson(c));
    }

    /** One entry of a car_list: the car and (here always empty) its users. */
    JsonObject carListEntry(Car c, User viewer) {
        return obj("car_info", carJson(c, viewer), "car_users", new JsonArray());
    }

    JsonArray carList(List<Car> list, User viewer) {
        JsonArray array = new JsonArray();
        for (Car c : list) {
            array.add(carListEntry(c, viewer));
        }
        return array;
    }

    JsonArray postFilesJson(Post p) {
        JsonArray list = new JsonArray();
        for (String id : p.fileIds) {
            list.add(obj("file_id", id, "file_url", fileUrl(id)));
        }
        return list;
    }

    JsonObject commentJson(Comment c) {
        Post post = posts.get(c.feedId);
        User from = users.get(c.fromId);
        User to = users.get(c.toId);
        return obj("comment_id", c.id,
                "feed_id", c.feedId,
                "from_user_info", from == null ? null : userJson(from, null),
                "to_user_info", to == null ? null : userJson(to, null),
                "reply_id", c.replyId,
                "created", c.created,
                "content", c.content,
                "post_files", post == null ? new JsonArray() : postFilesJson(post));
    }

    /** comments are the ones to put in the post's own comment_list. */
    JsonObject feedJson(Post p, User viewer, List<Comment> comments) {
        User author = users.get(p.userId);
        Car loveCar = author == null ? null : loveCarOf(author);
        JsonArray feeds = new JsonArray();
        JsonArray likeList = new JsonArray();
        for (Integer id : p.likes.keySet()) {
            User u = users.get(id);
            if (u != null) {
                feeds.add(feedUserJson(u, viewer));
                likeList.add(userJson(u, viewer));
            }
        }
        JsonArray commentList = new JsonArray();
        for (Comment c : comments) {
            commentList.add(commentJson(c));
        }
        return obj("feed_id", p.id,
                "post_content", p.content,
                "post_files", postFilesJson(p),
                "post_user_info", author == null ? null : userJson(author, viewer),
                "user_favourite_car", loveCar == null ? null : carJson(loveCar, viewer),
                "created", p.created,
                "comment_num", p.comments.size(),
                "like_num", p.likes.size(),
                "is_like", viewer != null && p.likes.containsKey(viewer.id) ? 1 : 2,
                "feeds", feeds,
                "like_list", likeList,
                "comment_list", commentList);
    }

    JsonArray feedList(List<Post> list, User viewer) {
        JsonArray array = new JsonArray();
        for (Post p : list) {
            array.add(feedJson(p, viewer, new ArrayList<>()));
        }
        return array;
    }

    JsonObject dreamCarJson(DreamCar d) {
        return obj("dc_id", d.id, "brand_info", brandJson(d.brandId), "series_info", seriesJson(d.seriesId));
    }

    /** share_title, share_url, share_txt and share_img added to data. */
    void addShare(JsonObject data, String title, String path, String text, String image) {
        data.addProperty("share_title", title);
        data.addProperty("share_url", baseUrl + "share/" + path);
        data.addProperty("share_txt", text.length() > 50 ? text.substring(0, 50) : text);
        data.addProperty("share_img", image);
    }
}
