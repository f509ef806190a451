// Replacement for the app's server, which can't be had here: catalogue, cars, favourites, dream cars, lookups and uploads.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class CarApi {
    static final int SORT_DEFAULT = 0;
    static final int SORT_LOWEST_PRICE = 1;
    static final int SORT_HIGHEST_PRICE = 2;
    static final int SORT_NEAREST = 3;
    static final int SORT_NEWEST = 4;

    private final Store store;

    CarApi(Store store) {
        this.store = store;
    }

    void register(Map<String, ReplacementServer.Api> routes) {
        routes.put("/car/brand", this::brands);
        routes.put("/car/series/brand_id/", this::series);
        routes.put("/car/model/series_id/", this::models);
        routes.put("/car/province", this::provinces);
        routes.put("/car/city/province_id/", this::cities);
        routes.put("/v3/car/list", this::carList);
        routes.put("/v3/car/index", this::carDetail);
        routes.put("/v3/favoritecar/create", this::favourite);
        routes.put("/v3/favoritecar/delete", this::unfavourite);
        routes.put("/v3/favoritecar/list", this::favourites);
        routes.put("/v3/visitcar/list", this::visits);
        routes.put("/v3/publishcar/list", this::carsForSale);
        routes.put("/v3/publishcar/create", req -> publish(req, 1));
        routes.put("/v3/publishcar/newCar", req -> publish(req, 0));
        routes.put("/v3/publishcar/update", this::updateCar);
        routes.put("/v3/car/create", this::createLoveCar);
        routes.put("/v3/car/delete", this::deleteCar);
        routes.put("/v3/car/userFavCars", this::loveCars);
        routes.put("/v3/dreamCar/list", this::dreamCars);
        routes.put("/v3/dreamCar/create", this::createDreamCar);
        routes.put("/v3/dreamCar/update", this::updateDreamCar);
        routes.put("/v3/dreamcar/getsameuser", this::sameDreamCarUsers);
        routes.put("/v3/car/checkcar", this::checkViolations);
        routes.put("/v3/car/applyloan", this::applyLoan);
        routes.put("/app/uploadtoken", this::uploadToken);
    }

    // ---- catalogue and places

    /** Brands grouped by their letter, letters in order. */
    private JsonElement brands(Req req) {
        TreeMap<String, JsonArray> groups = new TreeMap<>();
        for (JsonObject brand : store.brands.values()) {
            groups.computeIfAbsent(brand.get("abbre").getAsString(), k -> new JsonArray()).add(brand.deepCopy());
        }
        JsonObject brandList = new JsonObject();
        groups.forEach(brandList::add);
        return Store.obj("brand_list", brandList);
    }

    private JsonElement series(Req req) {
        JsonArray list = new JsonArray();
        for (JsonObject s : store.series.values()) {
            if (s.get("brand_id").getAsInt() == req.pathId) {
                list.add(s.deepCopy());
            }
        }
        return Store.obj("series_list", list);
    }

    private JsonElement models(Req req) {
        JsonArray list = new JsonArray();
        for (JsonObject m : store.models.values()) {
            if (m.get("series_id").getAsInt() == req.pathId) {
                list.add(m.deepCopy());
            }
        }
        return Store.obj("model_list", list);
    }

    private JsonElement provinces(Req req) {
        JsonArray list = new JsonArray();
        for (JsonObject p : store.provinces) {
            JsonObject copy = p.deepCopy();
            copy.remove("citys");
            list.add(copy);
        }
        return Store.obj("province_list", list);
    }

    private JsonElement cities(Req req) {
        JsonArray list = new JsonArray();
        for (JsonObject p : store.provinces) {
            if (p.get("province_id").getAsInt() == req.pathId) {
                list = p.getAsJsonArray("citys").deepCopy();
            }
        }
        return Store.obj("city_list", list);
    }

    // ---- car lists

    /**
     * Cars for sale. Filters: new_old ("1" new, "2" used), source ("1" personal, "2" shop: used cars
     * whose car_type is that value), brand_id, series_id, city_id, keyword (in the car's name),
     * min/max_price, min/max_mileage, min/max_board_time (car age in years); a bound of 0 is no
     * bound. sort: 0 default (latest updated), 1 lowest price, 2 highest price, 3 nearest, 4 newest.
     * Cars carry no position, so "nearest" puts cars in city_id first, then the newest.
     */
    private JsonElement carList(Req req) {
        String newOld = req.str("new_old");
        String source = req.str("source");
        int brandId = req.integer("brand_id", 0);
        int seriesId = req.integer("series_id", 0);
        int cityId = req.integer("city_id", 0);
        String keyword = req.str("keyword").toLowerCase();
        float minPrice = req.number("min_price");
        float maxPrice = req.number("max_price");
        float minMileage = req.number("min_mileage");
        float maxMileage = req.number("max_mileage");
        int minAge = req.integer("min_board_time", 0);
        int maxAge = req.integer("max_board_time", 0);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        List<Store.Car> found = new ArrayList<>();
        for (Store.Car c : store.cars.values()) {
            int age = year - Req.toInt(c.boardTime.length() >= 4 ? c.boardTime.substring(0, 4) : "", year);
            boolean matches = c.forSale
                    && (!newOld.equals("1") || c.carType == 0)
                    && (!newOld.equals("2") || c.carType != 0)
                    && (source.isEmpty() || (c.carType != 0 && String.valueOf(c.carType).equals(source)))
                    && (brandId <= 0 || c.brandId == brandId)
                    && (seriesId <= 0 || c.seriesId == seriesId)
                    && (keyword.isEmpty() || store.carName(c).toLowerCase().contains(keyword))
                    && (minPrice <= 0 || c.price >= minPrice)
                    && (maxPrice <= 0 || c.price <= maxPrice)
                    && (minMileage <= 0 || c.mileage >= minMileage)
                    && (maxMileage <= 0 || c.mileage <= maxMileage)
                    && (minAge <= 0 || age >= minAge)
                    && (maxAge <= 0 || age <= maxAge);
            if (matches) {
                found.add(c);
            }
        }
        Comparator<Store.Car> newest = Comparator.comparingInt((Store.Car c) -> c.seq).reversed();
        switch (req.integer("sort", SORT_DEFAULT)) {
            case SORT_LOWEST_PRICE:
                found.sort(Comparator.comparingDouble((Store.Car c) -> c.price).thenComparing(newest));
                break;
            case SORT_HIGHEST_PRICE:
                found.sort(Comparator.comparingDouble((Store.Car c) -> -c.price).thenComparing(newest));
                break;
            case SORT_NEAREST:
                found.sort(Comparator.comparingInt((Store.Car c) -> c.cityId == cityId ? 0 : 1).thenComparing(newest));
                break;
            case SORT_NEWEST:
                found.sort(newest);
                break;
            default:
                found.sort(Comparator.comparingLong((Store.Car c) -> -c.updated).thenComparing(newest));
                break;
        }
        return carListData(found, req);
    }

    private JsonObject carListData(List<Store.Car> found, Req req) {
        int page = req.integer("page", 0);
        return Store.obj("car_list", store.carList(Store.page(found, page), req.user),
                "total", found.size(),
                "has_more", Store.hasMore(found, page));
    }

    private List<Store.Car> carsByIds(List<String> ids) {
        List<Store.Car> list = new ArrayList<>();
        for (String id : ids) {
            Store.Car c = store.cars.get(id);
            if (c != null) {
                list.add(c);
            }
        }
        return list;
    }

    private JsonElement favourites(Req req) throws ApiError {
        return carListData(carsByIds(req.requireUser().favouriteCars), req);
    }

    private JsonElement visits(Req req) throws ApiError {
        return carListData(carsByIds(req.requireUser().visitedCars), req);
    }

    /** A user's cars for sale, newest first; user_id defaults to the caller. */
    private JsonElement carsForSale(Req req) throws ApiError {
        int userId = req.form.containsKey("user_id") ? req.integer("user_id", 0) : req.requireUser().id;
        List<Store.Car> found = new ArrayList<>();
        for (Store.Car c : store.cars.values()) {
            if (c.forSale && c.ownerId == userId) {
                found.add(0, c);
            }
        }
        return carListData(found, req);
    }

    /** A user's love cars (not for sale) as a plain list of cars; user_id defaults to the caller. */
    private JsonElement loveCars(Req req) throws ApiError {
        int userId = req.form.containsKey("user_id") ? req.integer("user_id", 0) : req.requireUser().id;
        JsonArray list = new JsonArray();
        for (Store.Car c : store.cars.values()) {
            if (!c.forSale && c.ownerId == userId) {
                list.add(store.carJson(c, req.user));
            }
        }
        return Store.obj("list", list, "total", list.size());
    }

    // ---- one car

    private Store.Car car(Req req) throws ApiError {
        Store.Car c = store.cars.get(req.str("car_id"));
        if (c == null) {
            throw new ApiError(ApiError.NOT_FOUND, "车辆不存在");
        }
        return c;
    }

    private Store.Car ownCar(Req req) throws ApiError {
        Store.User me = req.requireUser();
        Store.Car c = car(req);
        if (c.ownerId != me.id) {
            throw new ApiError(ApiError.FORBIDDEN, "不是你的车");
        }
        return c;
    }

    /**
     * The car with: car_users, the users who have a car of the same series; related_style_car_list,
     * other cars for sale of the same series; related_price_car_list, other cars for sale within
     * 20% of its price. A logged-in caller's visit goes to the top of their history.
     */
    private JsonElement carDetail(Req req) throws ApiError {
        Store.Car car = car(req);
        car.visitNum++;
        if (req.user != null) {
            req.user.visitedCars.remove(car.id);
            req.user.visitedCars.add(0, car.id);
        }
        Set<Integer> ownerIds = new LinkedHashSet<>();
        JsonArray sameStyle = new JsonArray();
        JsonArray samePrice = new JsonArray();
        for (Store.Car c : store.cars.values()) {
            if (c.seriesId == car.seriesId) {
                ownerIds.add(c.ownerId);
            }
            if (c == car || !c.forSale) {
                continue;
            }
            if (c.seriesId == car.seriesId) {
                sameStyle.add(store.carJson(c, req.user));
            } else if (Math.abs(c.price - car.price) <= car.price * 0.2f) {
                samePrice.add(store.carJson(c, req.user));
            }
        }
        JsonArray carUsers = new JsonArray();
        for (Integer id : ownerIds) {
            carUsers.add(store.userJson(store.users.get(id), req.user));
        }
        JsonObject data = Store.obj("car_info", store.carJson(car, req.user),
                "car_users", carUsers,
                "related_style_car_list", sameStyle,
                "related_price_car_list", samePrice);
        JsonArray files = store.carFilesJson(car);
        store.addShare(data, store.carName(car), "car/" + car.id, car.carIntro,
                files.size() == 0 ? "" : files.get(0).getAsJsonObject().get("file_url").getAsString());
        return data;
    }

    private JsonElement favourite(Req req) throws ApiError {
        Store.User me = req.requireUser();
        Store.Car c = car(req);
        if (!me.favouriteCars.contains(c.id)) {
            me.favouriteCars.add(0, c.id);
        }
        return Store.obj("car_info", store.carJson(c, me));
    }

    private JsonElement unfavourite(Req req) throws ApiError {
        Store.User me = req.requireUser();
        Store.Car c = car(req);
        me.favouriteCars.remove(c.id);
        return Store.obj("car_info", store.carJson(c, me));
    }

    /** publishcar/create (carType 1, used) and publishcar/newCar (carType 0). */
    private JsonElement publish(Req req, int carType) throws ApiError {
        Store.User me = req.requireUser();
        checkModel(req);
        if (!req.form.containsKey("price") || req.number("price") <= 0) {
            throw new ApiError(ApiError.BAD_REQUEST, "请输入价格");
        }
        Store.Car c = store.addCar(me, true, carType);
        apply(c, req);
        return Store.obj("car_info", store.carJson(c, me));
    }

    private JsonElement createLoveCar(Req req) throws ApiError {
        Store.User me = req.requireUser();
        checkModel(req);
        Store.Car c = store.addCar(me, false, 1);
        apply(c, req);
        return Store.obj("car_info", store.carJson(c, me));
    }

    /** Updates a car of the caller's, for sale or not, with the fields the request has. */
    private JsonElement updateCar(Req req) throws ApiError {
        Store.Car c = ownCar(req);
        if (req.form.containsKey("model_id")) {
            checkModel(req);
        }
        apply(c, req);
        c.updated = Store.now();
        return Store.obj("car_info", store.carJson(c, req.user));
    }

    private JsonElement deleteCar(Req req) throws ApiError {
        Store.Car c = ownCar(req);
        store.cars.remove(c.id);
        for (Store.User u : store.users.values()) {
            u.favouriteCars.remove(c.id);
            u.visitedCars.remove(c.id);
        }
        return Store.obj("car_id", c.id);
    }

    private void checkModel(Req req) throws ApiError {
        if (!store.models.containsKey(req.integer("model_id", 0))) {
            throw new ApiError(ApiError.BAD_REQUEST, "请选择车型");
        }
    }

    /**
     * Copies the fields present in the request onto the car. Brand and series follow the model.
     * files_id and files_type are JSON arrays of photo hashes and their slot types.
     */
    private void apply(Store.Car c, Req req) throws ApiError {
        Map<String, String> f = req.form;
        if (f.containsKey("model_id")) {
            c.modelId = req.integer("model_id", 0);
            c.seriesId = store.models.get(c.modelId).get("series_id").getAsInt();
            c.brandId = store.series.get(c.seriesId).get("brand_id").getAsInt();
        }
        if (f.containsKey("city_id")) c.cityId = req.integer("city_id", 0);
        if (f.containsKey("car_color")) c.carColor = req.integer("car_color", 0);
        if (f.containsKey("car_status")) c.carStatus = req.integer("car_status", 0);
        if (f.containsKey("maintain")) c.maintain = req.integer("maintain", 0);
        if (f.containsKey("exchange_time")) c.exchangeTime = req.integer("exchange_time", 0);
        if (f.containsKey("is_transfer")) c.isTransfer = req.integer("is_transfer", 0);
        if (f.containsKey("price")) c.price = req.number("price");
        if (f.containsKey("mileage")) c.mileage = req.number("mileage");
        if (f.containsKey("car_no")) c.carNo = req.str("car_no");
        if (f.containsKey("vin_no")) c.vinNo = req.str("vin_no");
        if (!req.str("vin_file").isEmpty()) c.vinFile = req.str("vin_file");
        if (f.containsKey("engine_no")) c.engineNo = req.str("engine_no");
        if (f.containsKey("car_intro")) c.carIntro = req.str("car_intro");
        if (f.containsKey("board_time")) c.boardTime = req.str("board_time");
        if (f.containsKey("contact_name")) c.contactName = req.str("contact_name");
        if (f.containsKey("contact_address")) c.contactAddress = req.str("contact_address");
        if (f.containsKey("insurance_due_time")) c.insuranceDueTime = req.str("insurance_due_time");
        if (f.containsKey("check_expiration_time")) c.checkExpirationTime = req.str("check_expiration_time");
        if (f.containsKey("vr_url")) c.vrUrl = req.str("vr_url");
        if (f.containsKey("files_id")) {
            JsonArray ids = jsonArray(req, "files_id");
            JsonArray types = jsonArray(req, "files_type");
            c.fileIds.clear();
            c.fileTypes.clear();
            for (int i = 0; i < ids.size(); i++) {
                c.fileIds.add(ids.get(i).getAsString());
                c.fileTypes.add(i < types.size() ? Req.toInt(types.get(i).getAsString(), i + 1) : i + 1);
            }
        }
    }

    static JsonArray jsonArray(Req req, String name) throws ApiError {
        String text = req.str(name);
        if (text.isEmpty()) {
            return new JsonArray();
        }
        try {
            return JsonParser.parseString(text).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new ApiError(ApiError.BAD_REQUEST, name + " 不是 JSON 数组");
        }
    }

    // ---- dream cars

    /**
     * A JSON array of the user's dream cars; user_id defaults to the caller. Never an error: the app
     * reads this answer as a list, which an error's data.msg is not.
     */
    private JsonElement dreamCars(Req req) {
        int userId = req.integer("user_id", req.user == null ? 0 : req.user.id);
        JsonArray list = new JsonArray();
        for (Store.DreamCar d : store.dreamCars.values()) {
            if (d.userId == userId) {
                list.add(store.dreamCarJson(d));
            }
        }
        return list;
    }

    private int[] brandAndSeries(Req req) throws ApiError {
        int brandId = req.integer("brand_id", 0);
        int seriesId = req.integer("series_id", 0);
        JsonObject series = store.series.get(seriesId);
        if (!store.brands.containsKey(brandId) || (seriesId > 0 && (series == null || series.get("brand_id").getAsInt() != brandId))) {
            throw new ApiError(ApiError.BAD_REQUEST, "请选择品牌和车系");
        }
        return new int[]{brandId, Math.max(0, seriesId)};
    }

    private JsonElement createDreamCar(Req req) throws ApiError {
        Store.User me = req.requireUser();
        int[] ids = brandAndSeries(req);
        return store.dreamCarJson(store.addDreamCar(me, ids[0], ids[1]));
    }

    private JsonElement updateDreamCar(Req req) throws ApiError {
        Store.User me = req.requireUser();
        Store.DreamCar d = store.dreamCars.get(req.integer("dc_id", 0));
        if (d == null || d.userId != me.id) {
            throw new ApiError(ApiError.NOT_FOUND, "梦想车不存在");
        }
        int[] ids = brandAndSeries(req);
        d.brandId = ids[0];
        d.seriesId = ids[1];
        return store.dreamCarJson(d);
    }

    /** car_users: the other users with a dream car of that brand (and series, when one is given). */
    private JsonElement sameDreamCarUsers(Req req) {
        int brandId = req.integer("brand_id", 0);
        int seriesId = req.integer("series_id", 0);
        Set<Integer> ids = new LinkedHashSet<>();
        for (Store.DreamCar d : store.dreamCars.values()) {
            boolean same = d.brandId == brandId && (seriesId <= 0 || d.seriesId == seriesId);
            if (same && (req.user == null || d.userId != req.user.id)) {
                ids.add(d.userId);
            }
        }
        JsonArray users = new JsonArray();
        for (Integer id : ids) {
            users.add(store.userJson(store.users.get(id), req.user));
        }
        return Store.obj("car_users", users);
    }

    // ---- lookups, loans, upload tokens

    /**
     * Violation records of the plate in the city, in the shape the app's lookup reads: resultcode
     * "200" with result.lists, or another resultcode with the reason.
     */
    private JsonElement checkViolations(Req req) {
        String carNo = req.str("car_no").toUpperCase();
        String cityCode = req.str("city_code");
        JsonObject city = null;
        JsonObject province = null;
        for (JsonObject p : store.provinces) {
            for (JsonElement c : p.getAsJsonArray("citys")) {
                if (c.getAsJsonObject().get("city_code").getAsString().equals(cityCode)) {
                    city = c.getAsJsonObject();
                    province = p;
                }
            }
        }
        if (carNo.isEmpty() || req.str("vin_no").isEmpty() || req.str("engine_no").isEmpty()) {
            return Store.obj("resultcode", "201", "reason", "车牌号、车架号和发动机号不能为空", "result", null, "error_code", 201);
        }
        if (city == null) {
            return Store.obj("resultcode", "203", "reason", "暂不支持该城市", "result", null, "error_code", 203);
        }
        JsonArray lists = new JsonArray();
        for (JsonObject record : store.violations) {
            if (record.get("car_no").getAsString().equals(carNo) && record.get("city_code").getAsString().equals(cityCode)) {
                lists = record.getAsJsonArray("lists").deepCopy();
            }
        }
        return Store.obj("resultcode", "200", "reason", "查询成功", "error_code", 0,
                "result", Store.obj("province", province.get("province_code"), "city", cityCode, "hphm", carNo, "lists", lists));
    }

    /** Keeps the application; data is null. */
    private JsonElement applyLoan(Req req) throws ApiError {
        Store.Car c = car(req);
        JsonObject loan = Store.obj("car_id", c.id,
                "contact_name", req.required("contact_name"),
                "phone", req.required("phone"),
                "first_pay", req.str("first_pay"),
                "periodization", req.str("periodization"),
                "created", Store.now());
        store.loans.add(loan);
        ReplacementServer.LOG.info("loan application " + loan);
        return JsonNull.INSTANCE;
    }

    private JsonElement uploadToken(Req req) throws ApiError {
        req.requireUser();
        return Store.obj("upload_token", store.newUploadToken());
    }
}
