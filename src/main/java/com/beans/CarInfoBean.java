/*
 * Carries the attributes of a single car listing as one mutable object: identity and registration
 * strings, integer codes, price and mileage, time values, and references to nested brand,
 * platform, model, series, city, user and file beans. Each field has one getter returning it and
 * one setter replacing it, with no checks, conversion or derived values, so whatever a caller
 * stores is what later reads see. Fields never set keep Java defaults: 0 for the int, long and
 * float fields, and null for strings, nested beans and lists.
 */
package com.beans;

import com.bean.BaseBean;

import java.util.ArrayList;

public class CarInfoBean extends BaseBean {

    private String car_id;
    private String car_name;
    /**
     * car_type, car_status, car_color and verify_status are bare ints with no range check, so any
     * value, negative included, is stored, and nothing here maps them to names or limits them.
     */
    private int car_type;
    private int car_status;
    private int car_color;
    private String car_no;
    private String vin_no;
    private String car_intro;
    private int verify_status;
    /**
     * The nested info beans are stored by reference: a setter replaces the reference and a getter
     * returns the same object, so changes made to a returned bean show up in this car.
     */
    private BrandInfoBean brand_info;
    private PlatformInfoBean platform_info;
    private ModelInfoBean model_info;
    /**
     * price is a float, which keeps about seven significant digits: setting 123456789 stores
     * 123456792, so very large or finely fractional amounts lose precision, unlike the int
     * guide_price below.
     */
    private float price;
    /**
     * board_time is kept as a String and never parsed, so its format is not checked here; the same
     * holds for insurance_due_time, check_expiration_time and car_time.
     */
    private String board_time;
    /**
     * mileage is a float too, so it can hold fractions but shares price's roughly seven-digit
     * precision.
     */
    private float mileage;
    private String displacement;
    private String gearbox;
    private CityInfoBean city_info;
    private UserInfoBean user_info;
    private String contact_name;
    private String contact_address;
    private int exchange_time;
    private int maintain;
    /**
     * is_transfer, like is_fav further down, is an int rather than a boolean, so values beyond 0
     * and 1 are stored unchanged.
     */
    private int is_transfer;
    private String insurance_due_time;
    private String check_expiration_time;
    private int is_fav;
    private String car_time;
    /**
     * created and updated are longs with no unit fixed here; as longs they hold values past the
     * int limit of 2147483647 without overflow.
     */
    private long created;
    private long updated;
    /**
     * visit_num, fav_num and sales_volume are plain ints with no lower bound, so nothing here
     * stops a negative count.
     */
    private int visit_num;
    private SeriesInfoBean series_info;
    private String vr_url;
    private String vin_file;
    private String engine_no;
    private int guide_price;
    private int style;
    private ModelDetailBean model_detail;
    private int fav_num;
    /**
     * fav_userlist starts null until set; the getter hands out this same list, so edits made
     * through it show up in the bean.
     */
    private ArrayList<FeedUserBean> fav_userlist;
    private int sales_volume;
    public int getSales_volume() {
        return sales_volume;
    }

    public void setSales_volume(int sales_volume) {
        this.sales_volume = sales_volume;
    }
    public ModelDetailBean getModel_detail() {
        return model_detail;
    }

    public void setModel_detail(ModelDetailBean model_detail) {
        this.model_detail = model_detail;
    }
    public int getFav_num() {
        return fav_num;
    }

    public void setFav_num(int fav_num) {
        this.fav_num = fav_num;
    }

    public ArrayList<FeedUserBean> getFav_userlist() {
        return fav_userlist;
    }

    public void setFav_userlist(ArrayList<FeedUserBean> fav_userlist) {
        this.fav_userlist = fav_userlist;
    }

    public String getEngine_no() {
        return engine_no;
    }

    public void setEngine_no(String engine_no) {
        this.engine_no = engine_no;
    }

    public String getVin_file() {
        return vin_file;
    }

    public void setVin_file(String vin_file) {
        this.vin_file = vin_file;
    }

    public int getGuide_price() {
        return guide_price;
    }

    public void setGuide_price(int guide_price) {
        this.guide_price = guide_price;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }


    /**
     * files is declared between methods but is an ordinary instance field like the rest; it starts
     * null, and getFiles returns the live list, not a copy.
     */
    private ArrayList<FileBean> files;

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public int getVisit_num() {
        return visit_num;
    }

    public void setVisit_num(int visit_num) {
        this.visit_num = visit_num;
    }

    public SeriesInfoBean getSeries_info() {
        return series_info;
    }

    public void setSeries_info(SeriesInfoBean series_info) {
        this.series_info = series_info;
    }

    public String getVr_url() {
        return vr_url;
    }

    public void setVr_url(String vr_url) {
        this.vr_url = vr_url;
    }

    public ModelInfoBean getModel_info() {
        return model_info;
    }

    public void setModel_info(ModelInfoBean model_info) {
        this.model_info = model_info;
    }

    public String getCar_id() {
        return car_id;
    }

    public void setCar_id(String car_id) {
        this.car_id = car_id;
    }

    public String getCar_name() {
        return car_name;
    }

    public void setCar_name(String car_name) {
        this.car_name = car_name;
    }

    public int getCar_type() {
        return car_type;
    }

    public void setCar_type(int car_type) {
        this.car_type = car_type;
    }

    public int getCar_status() {
        return car_status;
    }

    public void setCar_status(int car_status) {
        this.car_status = car_status;
    }

    public int getCar_color() {
        return car_color;
    }

    public void setCar_color(int car_color) {
        this.car_color = car_color;
    }

    public String getCar_no() {
        return car_no;
    }

    public void setCar_no(String car_no) {
        this.car_no = car_no;
    }

    public String getVin_no() {
        return vin_no;
    }

    public void setVin_no(String vin_no) {
        this.vin_no = vin_no;
    }

    public String getCar_intro() {
        return car_intro;
    }

    public void setCar_intro(String car_intro) {
        this.car_intro = car_intro;
    }

    public int getVerify_status() {
        return verify_status;
    }

    public void setVerify_status(int verify_status) {
        this.verify_status = verify_status;
    }

    public BrandInfoBean getBrand_info() {
        return brand_info;
    }

    public void setBrand_info(BrandInfoBean brand_info) {
        this.brand_info = brand_info;
    }

    public PlatformInfoBean getPlatform_info() {
        return platform_info;
    }

    public void setPlatform_info(PlatformInfoBean platform_info) {
        this.platform_info = platform_info;
    }

    public float getPrice() {
        return price;
    }

    /**
     * Stores the float as given, so NaN or infinity pass through as well, since there is no check.
     */
    public void setPrice(float price) {
        this.price = price;
    }

    public String getBoard_time() {
        return board_time;
    }

    public void setBoard_time(String board_time) {
        this.board_time = board_time;
    }

    public float getMileage() {
        return mileage;
    }

    public void setMileage(float mileage) {
        this.mileage = mileage;
    }

    public String getDisplacement() {
        return displacement;
    }

    public void setDisplacement(String displacement) {
        this.displacement = displacement;
    }

    public String getGearbox() {
        return gearbox;
    }

    public void setGearbox(String gearbox) {
        this.gearbox = gearbox;
    }

    public CityInfoBean getCity_info() {
        return city_info;
    }

    public void setCity_info(CityInfoBean city_info) {
        this.city_info = city_info;
    }

    public UserInfoBean getUser_info() {
        return user_info;
    }

    public void setUser_info(UserInfoBean user_info) {
        this.user_info = user_info;
    }

    public String getContact_name() {
        return contact_name;
    }

    public void setContact_name(String contact_name) {
        this.contact_name = contact_name;
    }

    public String getContact_address() {
        return contact_address;
    }

    public void setContact_address(String contact_address) {
        this.contact_address = contact_address;
    }

    public int getExchange_time() {
        return exchange_time;
    }

    public void setExchange_time(int exchange_time) {
        this.exchange_time = exchange_time;
    }

    public int getMaintain() {
        return maintain;
    }

    public void setMaintain(int maintain) {
        this.maintain = maintain;
    }

    public int getIs_transfer() {
        return is_transfer;
    }

    public void setIs_transfer(int is_transfer) {
        this.is_transfer = is_transfer;
    }

    public String getInsurance_due_time() {
        return insurance_due_time;
    }

    public void setInsurance_due_time(String insurance_due_time) {
        this.insurance_due_time = insurance_due_time;
    }

    public String getCheck_expiration_time() {
        return check_expiration_time;
    }

    public void setCheck_expiration_time(String check_expiration_time) {
        this.check_expiration_time = check_expiration_time;
    }

    public int getIs_fav() {
        return is_fav;
    }

    public void setIs_fav(int is_fav) {
        this.is_fav = is_fav;
    }

    public String getCar_time() {
        return car_time;
    }

    public void setCar_time(String car_time) {
        this.car_time = car_time;
    }

    public ArrayList<FileBean> getFiles() {
        // Returns null when setFiles was never called.
        return files;
    }

    public void setFiles(ArrayList<FileBean> files) {
        this.files = files;
    }
}
