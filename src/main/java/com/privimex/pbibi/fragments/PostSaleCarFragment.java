/*
 * Lets a user publish a car for sale or update an existing listing. The IS_NEW_CAR argument picks
 * a short form for new cars or a longer form for second-hand cars. Pages opened from here (photo
 * upload, model, color, camera and album) return their results through DataManger's single shared
 * data slot, which onHiddenChanged and onStart read by runtime type and then clear. On submit the
 * form is validated, and a pool task fetches an upload token and sends each newly picked photo and
 * the VIN photo through the Qiniu UploadManager, recording each returned hash. When the last
 * upload completes, or at once when an update has nothing new to send, one of four submit methods
 * posts the form and, on success, leaves the returned car info in the slot and goes back.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.BrandInfoBean;
import com.beans.CarInfoBean;
import com.beans.FileBean;
import com.beans.ModelInfoBean;
import com.beans.SeriesInfoBean;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.MorePopupWindow;
import com.privimex.pbibi.view.WheelViewPopupWindow;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布车辆（新车或二手车）
 *
 */
public class PostSaleCarFragment extends BaseFragment {
    /**
     * Argument key for the new-car flag; onCreate reads it, and getLayoutId and initView branch on
     * the result.
     */
    public static final String IS_NEW_CAR = "IS_NEW_CAR";
    private boolean mIsNewCar; // 是否新车
    private BrandInfoBean mSelectBrand; // 选中的品牌
    private ModelInfoBean mSelectModel; // 选中的车型
    private SeriesInfoBean mSelectSeries; // 选中的车系

    /**
     * Slot numbers (1 to 16, as strings) of every slot holding a new or existing photo, rebuilt by
     * setPhotoTypeHashes before each upload and sent URL-encoded by all four submit methods.
     */
    private JSONArray mPhotoTypes; // 各图片组装
    /**
     * Sixteen photo slots indexed by photo type minus one, taken as a File[] from DataManger in
     * initCarIcon; null until the photo page returns a result.
     */
    private File[] mUploadCarFiles; // 选择的车的图片
    /**
     * Sixteen slots filled by resetView from the edited car's files at file_type minus one; a
     * slot's existing photo is used only when no new file fills that slot.
     */
    private FileBean[] mEditFileBeans; // 已有的车的图片
    /**
     * Set only by resetView when editing; isHadVinFile treats a non-empty value as a VIN photo
     * being present.
     */
    private String mEditVinUrl; // 已有的VIN照片地址
    /**
     * Sent as the city id by all four submit methods; no shown code assigns it besides this
     * initializer.
     */
    private int mCityId = 0; // 城市编号
    /**
     * Color index: resetColorView shows the string car_color_(mColor + 1), so the default 2 shows
     * car_color_3. It is replaced by an Integer from the color page or by the edited car's color.
     */
    private int mColor = 2; //颜色
    /**
     * Matches the tags 1 and 2 set on the two status buttons in initView; onClick copies the
     * tapped button's tag here.
     */
    private int mCarStatus = 1; // 使用状态 1在用日常 2停用
    /**
     * Matches tags 0, 1 and 2 of the three maintenance buttons; any other value is drawn as the
     * irregular option by resetCarMaintainView.
     */
    private int mMaintain = 2; // 维修保养 0没做保养 1定期保养 2不定期保养
    /**
     * Holds the yes/no wheel's first index, or the edited car's value; resetView labels 1 as yes
     * and anything else as no.
     */
    private int mIsTransfer = 0; // 是否包含过户费
    /**
     * Read from the handle_type argument, default 0. The value 0 routes completed uploads to the
     * publish methods and any other value to the update methods; exactly 1 also enables the edit
     * prefill and the no-upload shortcut.
     */
    private int mCurrentType; //是否发布 0发布1更新
    /**
     * The number wheel's first index, taken as the count itself, or the edited car's value.
     */
    private int mExchangeTime = 0; // 过户次数
    /**
     * VIN photo picked during this session, arriving as a File through DataManger; uploaded under
     * index 16.
     */
    private File mVinFile; // vin文件
    /**
     * mVinHash is cleared at each upload start and set by the completion for index 16. mCarId
     * comes from the edited car and is sent only by the update methods; the publish methods send
     * an empty id.
     */
    private String mVinHash, mCarId; // vin文件的hash、carId
    /**
     * Per-slot photo ids for the server: the upload hash for a new file or the stored file id for
     * a reused photo. The submit methods skip null entries and keep slot order.
     */
    private String[] mCarHashArray; // 每一条图片的hash
    /**
     * Uploads still expected to succeed; each successful completion decrements it, and the one
     * that reaches zero submits the form.
     */
    private int mNeedUploadFileNum; // 还有多少文件没有上传
    /**
     * Cap on the description length, used by the input filter and shown as the denominator in the
     * n/150 counter.
     */
    private final int MAX_USER_SAID = 150;

    @Override
    protected int getLayoutId() {
        // Views used only by the second-hand form (mileage, VIN, dates, status, maintenance) are
        // looked up only when mIsNewCar is false, so the new-car layout need not contain them.
        return mIsNewCar ? R.layout.fragment_post_sale_car_2 : R.layout.fragment_post_sale_car;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here; the flag defaults to false (second-hand) when the
        // key is absent.
        mIsNewCar = getArguments().getBoolean(IS_NEW_CAR);
    }

    @Override
    protected void initView(View view) {
        view.findViewById(R.id.ivBack).setOnClickListener(this);
        view.findViewById(R.id.rlClickToUpload).setOnClickListener(this);
        view.findViewById(R.id.ivCarIcon).setOnClickListener(this);
        view.findViewById(R.id.tvPostCar).setOnClickListener(this);
        view.findViewById(R.id.rlSelectModel).setOnClickListener(this);
        view.findViewById(R.id.rlSelectCity).setOnClickListener(this);
        view.findViewById(R.id.rlCarColor).setOnClickListener(this);
        // Photo and VIN state is cleared before the edit prefill below may set it again.
        mVinFile = null;
        mUploadCarFiles = null;
        mEditFileBeans = null;
        mEditVinUrl = null;
        // handle_type 1 means editing an existing car. That car is expected in DataManger's slot,
        // and the cast below assumes it is a CarInfoBean.
        mCurrentType = getArguments().getInt("handle_type", 0);
        if (mCurrentType == 1 && DataManger.getInstance().getData() != null) {
            CarInfoBean carInfoBean = (CarInfoBean) DataManger.getInstance().getData();
            mCarId = carInfoBean.getCar_id();
            mCarStatus = carInfoBean.getCar_status();
            mMaintain = carInfoBean.getMaintain();
            resetView(carInfoBean);
        }
        // Always clears the slot. onStart calls onHiddenChanged whenever the slot is non-null, so
        // without this the edited car would be taken for a fresh model pick.
        DataManger.getInstance().setData(null);
        // Listeners for rows that exist only in the second-hand form.
        if (!mIsNewCar) {
            view.findViewById(R.id.rlFirstBroadTime).setOnClickListener(this);
            view.findViewById(R.id.rlTransferNum).setOnClickListener(this);
            view.findViewById(R.id.rlIsIncludeTransferFee).setOnClickListener(this);
            view.findViewById(R.id.rlSecureEnd).setOnClickListener(this);
            view.findViewById(R.id.rlYearlyInspectionEnd).setOnClickListener(this);
            view.findViewById(R.id.rlCarColor).setOnClickListener(this);
            view.findViewById(R.id.rlUploadLicense).setOnClickListener(this);
            TextView tvUseingDaily = (TextView) view.findViewById(R.id.tvUseingDaily);
            tvUseingDaily.setOnClickListener(this);
            // Tags carry the mCarStatus codes that onClick copies into the field: 1 for daily use
            // and 2 for stopped.
            tvUseingDaily.setTag(1);
            TextView tvStopUseing = (TextView) view.findViewById(R.id.tvStopUseing);
            tvStopUseing.setOnClickListener(this);
            tvStopUseing.setTag(2);
            // Runs after tagging, so the button matching mCarStatus (possibly loaded from the
            // edited car) is highlighted.
            resetCarUsingStatusView();
            TextView tvNoMaintain = (TextView) view.findViewById(R.id.tvNoMaintain);
            tvNoMaintain.setOnClickListener(this);
            // Tags 0, 1 and 2 are the mMaintain codes for no, regular and irregular maintenance.
            tvNoMaintain.setTag(0);
            TextView tvRegularMaintain = (TextView) view.findViewById(R.id.tvRegularMaintain);
            tvRegularMaintain.setOnClickListener(this);
            tvRegularMaintain.setTag(1);
            TextView tvNotRegularMiantain = (TextView) view.findViewById(R.id.tvNotRegularMiantain);
            tvNotRegularMiantain.setOnClickListener(this);
            tvNotRegularMiantain.setTag(2);
            resetCarMaintainView();
        }
        // Uses getView() rather than the view argument, as resetView does, so the fragment's root
        // must already be available when initView runs.
        EditText etCarUserSaid = (EditText) getView().findViewById(R.id.etCarUserSaid);
        etCarUserSaid.addTextChangedListener(new EditChangedListener());
        // Later edits are capped at MAX_USER_SAID characters, and the watcher keeps the n/150
        // counter in step.
        etCarUserSaid.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_USER_SAID) });
    }

    /**
     * 判断是否上传了车图片
     * @return
     */
    private boolean isHadUploadPhoto(){
        // True as soon as any of the 16 slots holds a new file or an existing photo. Each array
        // must have at least 16 entries when non-null.
        boolean isHadPhoto = false;
        for(int i = 0;i < 16;i ++){
            if(mUploadCarFiles != null && mUploadCarFiles[i] != null){
                isHadPhoto = true;
                break;
            }else if(mEditFileBeans != null && mEditFileBeans[i] != null){
                isHadPhoto = true;
                break;
            }
        }
        return isHadPhoto;
    }


    private boolean isHadVinFile(){
        // Either a VIN photo picked during this session or a stored VIN photo URL from the edited
        // car satisfies the check.
        return mVinFile != null || !TextUtils.isEmpty(mEditVinUrl);
    }

    private boolean isNewCanPublish(){
        // Checks run in order, and only the first failing one shows its toast, so the user sees
        // one message per tap. The first two checks give the same message: both arrays null, or
        // arrays present but every slot empty.
        boolean canPublish = false;
        if(mUploadCarFiles == null && mEditFileBeans == null) {
            Toast.makeText(getActivity(), "请上传车辆照片！", Toast.LENGTH_SHORT).show();
        }else if(!isHadUploadPhoto()){
            Toast.makeText(getActivity(),"请上传车辆照片！",Toast.LENGTH_SHORT).show();
        }else if(mSelectBrand == null || mSelectSeries == null || mSelectModel == null){
            Toast.makeText(getActivity(),"请选择车型！",Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(getPrice())){
            Toast.makeText(getActivity(),"请输入价格！",Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(getCarUserName())){
            Toast.makeText(getActivity(),"请输入联系人！",Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(getSeeCarLocation())){
            Toast.makeText(getActivity(),"请输入看车地点！",Toast.LENGTH_SHORT).show();
        }else{
            canPublish = true;
        }
        return canPublish;
    }


    private boolean isSecondHandCanPublish(){
        // Same chain as isNewCanPublish plus mileage, VIN and engine number. The VIN check passes
        // when either the code is typed or a VIN photo exists, so a photo alone is enough.
        boolean canPublish = false;
        if(mUploadCarFiles == null && mEditFileBeans == null) {
            Toast.makeText(getActivity(), "请上传车辆照片！", Toast.LENGTH_SHORT).show();
        }else if(!isHadUploadPhoto()){
            Toast.makeText(getActivity(),"请上传车辆照片！",Toast.LENGTH_SHORT).show();
        }else if(mSelectBrand == null || mSelectSeries == null || mSelectModel == null){
            Toast.makeText(getActivity(),"请选择车型！",Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(getMileages())){
            Toast.makeText(getActivity(),"请输入表显里程！",Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(getVinCode()) && !isHadVinFile()){
            Toast.makeText(getActivity(),"请输入VIN码或者驾驶证照片！",Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(getEngineCode())){
            Toast.makeText(getActivity(),"请输入发动机号！",Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(getPrice())){
            Toast.makeText(getActivity(),"请输入价格！",Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(getCarUserName())){
            Toast.makeText(getActivity(),"请输入联系人！",Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(getSeeCarLocation())){
            Toast.makeText(getActivity(),"请输入看车地点！",Toast.LENGTH_SHORT).show();
        }else{
            canPublish = true;
        }
        return canPublish;
    }

    /**
     * The three date getters return the label text as it stands: the yyyy-MM-dd string
     * showWeelView writes, the value resetView copied from the edited car, or the layout's initial
     * text if neither ran. The dates are read only at submit time and are not kept in fields.
     */
    private String getFirstBrandTime(){
        return ((TextView)getView().findViewById(R.id.tvFirstBroadTime)).getText().toString();
    }

    private String getSecureEnd(){
        return ((TextView)getView().findViewById(R.id.tvSecureEnd)).getText().toString();
    }

    private String getYearlyInspectionEnd(){
        return ((TextView)getView().findViewById(R.id.tvYearlyInspectionEnd)).getText().toString();
    }

    /**
     * The EditText getters return the raw text without trimming, so a field holding only spaces
     * passes the TextUtils.isEmpty checks in the validators.
     */
    private String getVinCode() {
        return ((EditText) getView().findViewById(R.id.etVin)).getText().toString();
    }

    private String getEngineCode() {
        return ((EditText) getView().findViewById(R.id.etEngine)).getText().toString();
    }

    private String getMileages() {
        return ((EditText) getView().findViewById(R.id.etMileages)).getText().toString();
    }

    private String getPrice() {
        return ((EditText) getView().findViewById(R.id.etPrice)).getText().toString();
    }

    private String getCarUserName() {
        return ((EditText) getView().findViewById(R.id.etCarUserName)).getText().toString();
    }

    private String getSeeCarLocation() {
        return ((EditText) getView().findViewById(R.id.etSeeCarLocation)).getText().toString();
    }

    private String getCarUserSaid() {
        return ((EditText) getView().findViewById(R.id.etCarUserSaid)).getText().toString();
    }

    private void resetView(CarInfoBean carInfoBean) {
        // 车品牌、系列、车型
        mSelectBrand = carInfoBean.getBrand_info();
        // Brand, series and model become the current selection, so an edit can be submitted
        // without picking a model again.
        mSelectSeries = carInfoBean.getSeries_info();
        // Model info and car_intro must be non-null, since the model name and the intro length are
        // read next. The counter is set by hand because initView attaches the TextWatcher only
        // after resetView returns.
        mSelectModel = carInfoBean.getModel_info();
        ((TextView) getView().findViewById(R.id.tvSelectModel)).setText(mSelectModel.getModel_name());
        ((EditText) getView().findViewById(R.id.etPrice)).setText(String.valueOf(carInfoBean.getPrice()));
        ((EditText) getView().findViewById(R.id.etCarUserName)).setText(carInfoBean.getContact_name());
        ((EditText) getView().findViewById(R.id.etSeeCarLocation)).setText(carInfoBean.getContact_address());
        ((EditText) getView().findViewById(R.id.etCarUserSaid)).setText(carInfoBean.getCar_intro());
        ((TextView) getView().findViewById(R.id.tvCharNum)).setText(carInfoBean.getCar_intro().length() + "/" + MAX_USER_SAID);
        if(!mIsNewCar) {
            // The transfer-fee flag and transfer count are copied into fields, so they are
            // submitted even if their wheels are not touched again.
            mIsTransfer = carInfoBean.getIs_transfer();
            mExchangeTime = carInfoBean.getExchange_time();
            ((EditText) getView().findViewById(R.id.etMileages)).setText(String.valueOf(carInfoBean.getMileage()));
            ((TextView) getView().findViewById(R.id.tvFirstBroadTime)).setText(carInfoBean.getBoard_time());
            ((EditText) getView().findViewById(R.id.etVin)).setText(carInfoBean.getVin_no());
            ((EditText) getView().findViewById(R.id.etEngine)).setText(carInfoBean.getEngine_no());
            ((TextView) getView().findViewById(R.id.tvIsIncludeTransferFee)).setText(mIsTransfer == 1 ? getString(R.string.yes) : getString(R.string.no));
            ((TextView) getView().findViewById(R.id.tvTrandferNum)).setText(String.valueOf(mExchangeTime));
            ((TextView) getView().findViewById(R.id.tvSecureEnd)).setText(carInfoBean.getInsurance_due_time());
            ((TextView) getView().findViewById(R.id.tvYearlyInspectionEnd)).setText(carInfoBean.getCheck_expiration_time());
        }
        // The edited car's color index replaces the default before its label is drawn.
        mColor = carInfoBean.getCar_color();
        resetColorView();
        ArrayList<FileBean> fileBeans = carInfoBean.getFiles();
        if(!Utils.isListNullOrEmpty(fileBeans)){
            boolean isSetImage = false;
            // The slot index is file_type minus one, so file_type must be 1 to 16 (type 1 goes to
            // slot 0); any other value throws ArrayIndexOutOfBoundsException. A later file with
            // the same type overwrites the earlier one.
            mEditFileBeans = new FileBean[16];
            for(FileBean fileBean:fileBeans){
                mEditFileBeans[fileBean.getFile_type() - 1] = fileBean;
                // The cover shows the first file in list order, not the lowest slot, and hides the
                // upload prompt.
                if(!isSetImage) {
                    isSetImage = true;
                    ImageView ivCarIcon = (ImageView) getView().findViewById(R.id.ivCarIcon);
                    ivCarIcon.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.rlClickToUpload).setVisibility(View.GONE);
                    Utils.loadImage(BaseApplication.getAppContext(),R.drawable.default_bg_ratio_1,fileBean.getFile_url(),ivCarIcon);
                }
            }
        }
        mEditVinUrl = carInfoBean.getVin_file();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Handles a result left in DataManger's slot by another page, dispatching on its runtime
        // type, and only while this fragment is visible.
        if (!this.isHidden() && DataManger.getInstance().getData() != null) {
            Object object = DataManger.getInstance().getData();
            if (object instanceof File[]) {
                // initCarIcon reads the File[] from the slot itself, which stays set until the
                // clear below.
                initCarIcon();
            } else if (object instanceof CarInfoBean) {
                CarInfoBean carInfoBean = (CarInfoBean) object;
                // A CarInfoBean here is a model pick. Only its brand, series and model are taken,
                // and the model must be non-null.
                mSelectBrand = carInfoBean.getBrand_info();
                mSelectSeries = carInfoBean.getSeries_info();
                mSelectModel = carInfoBean.getModel_info();
                ((TextView) getView().findViewById(R.id.tvSelectModel)).setText(mSelectModel.getModel_name());
            } else if (object instanceof Integer) {
                // An Integer is a color index from the color page; the Object is unboxed to int.
                mColor = (int) DataManger.getInstance().getData();
                resetColorView();
            } else if (object instanceof File) {
                // A single File is taken as the VIN photo; it is previewed in the licence image
                // and uploaded at submit.
                mVinFile = (File) object;
                ImageView ivLicense = (ImageView) getView().findViewById(R.id.ivLicense);
                ivLicense.setVisibility(View.VISIBLE);
                Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1, Uri.fromFile(mVinFile), ivLicense);
            }
            // Clearing after dispatch means each result is applied once, even if the fragment is
            // shown again.
            DataManger.getInstance().setData(null);
        }
    }

    private void resetColorView() {
        TextView tvCarColor = (TextView) getView().findViewById(R.id.tvCarColor);
        Resources res = getResources();
        // Looks the label up by name: mColor 0 gives car_color_1 and mColor 2 gives car_color_3.
        // If no such string exists, getIdentifier returns 0 and getString throws
        // Resources.NotFoundException.
        String text = res.getString(res.getIdentifier("car_color_" + (mColor + 1), "string",
                getActivity().getPackageName()));
        tvCarColor.setText(text);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A result may have been stored while the fragment was stopped rather than hidden, so
        // onStart runs the same handler; onHiddenChanged itself checks isHidden().
        if (DataManger.getInstance().getData() != null) {
            onHiddenChanged(false);
        }
    }

    private void initCarIcon() {
        if (DataManger.getInstance().getData() != null) {
            // The slot holds the File[] from the photo page, and assigning it replaces the earlier
            // selection as a whole.
            mUploadCarFiles = (File[]) DataManger.getInstance().getData();
        }
        ImageView ivCarIcon = (ImageView) getView().findViewById(R.id.ivCarIcon);
        // The cover starts as the upload prompt and switches to an image only when some slot has a
        // photo.
        ivCarIcon.setVisibility(View.GONE);
        getView().findViewById(R.id.rlClickToUpload).setVisibility(View.VISIBLE);
        if(mUploadCarFiles != null) {
            // The lowest slot with a photo becomes the cover, and a new file takes precedence over
            // an existing photo in the same slot.
            for (int i = 0; i < 16; i++) {
                if (mUploadCarFiles[i] != null) {
                    ivCarIcon.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.rlClickToUpload).setVisibility(View.GONE);
                    Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_bg_ratio_1, Uri.fromFile(mUploadCarFiles[i]), ivCarIcon);
                    break;
                }else if(mEditFileBeans != null && mEditFileBeans[i] != null){
                    ivCarIcon.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.rlClickToUpload).setVisibility(View.GONE);
                    Utils.loadImage(BaseApplication.getAppContext(),R.drawable.default_bg_ratio_1,mEditFileBeans[i].getFile_url(),ivCarIcon);
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                goBack();
                break;
            case R.id.ivCarIcon:
            case R.id.rlClickToUpload:
                // The current new files and existing photos go to the upload page through
                // DataManger's two slots; its File[] result returns through onHiddenChanged.
                DataManger.getInstance().setData(mUploadCarFiles);
                DataManger.getInstance().setData2(mEditFileBeans);
                gotoPager(UploadCarPhotoFragment.class, null);
                break;
            case R.id.tvPostCar://发布
                // The validator matches the form shown. The loading dialog stays up through the
                // token fetch, the uploads and the submit, and is hidden later on the upload or
                // submit paths.
                if(mIsNewCar) {
                    if (isNewCanPublish()) {
                        showLoadingDialog("", null, false);
                        uploadFiles();
                    }
                }else{
                    if(isSecondHandCanPublish()) {
                        showLoadingDialog("", null, false);
                        uploadFiles();
                    }
                }
                break;
            case R.id.rlSelectModel:
                Bundle bundle = new Bundle();
                // select_type tells the brand page the pick is for a sale car; the chosen
                // CarInfoBean comes back through onHiddenChanged.
                bundle.putInt("select_type", SelectCarBrandFragment.SELECT_FOR_SALE_CAR);
                gotoPager(SelectCarBrandFragment.class, bundle);
                break;
            case R.id.rlUploadLicense:
                this.showSelectPhotoWindow();
                break;
            case R.id.rlFirstBroadTime:
                // v is the tapped row, so v.findViewById finds the label inside it, and the wheel
                // writes the chosen value into that label.
                showWeelView((TextView) v.findViewById(R.id.tvFirstBroadTime), WheelViewPopupWindow.WHEEL_VIEW_WINDOW_TYPE.TYPE_DATA);
                break;
            case R.id.tvUseingDaily:
            case R.id.tvStopUseing:
                // The tag set in initView is an Integer and is unboxed here as the new status.
                mCarStatus = (int) v.getTag();
                resetCarUsingStatusView();
                break;
            case R.id.rlTransferNum:
                showWeelView((TextView) v.findViewById(R.id.tvTrandferNum), WheelViewPopupWindow.WHEEL_VIEW_WINDOW_TYPE.TYPE_NUMBER);
                break;
            case R.id.tvNoMaintain:
            case R.id.tvRegularMaintain:
            case R.id.tvNotRegularMiantain:
                mMaintain = (int) v.getTag();
                resetCarMaintainView();
                break;
            case R.id.rlCarColor:
                // The chosen color returns as an Integer through onHiddenChanged.
                gotoPager(SelectCarColorFragment.class, null);
                break;
            case R.id.rlIsIncludeTransferFee:
                showWeelView((TextView) v.findViewById(R.id.tvIsIncludeTransferFee), WheelViewPopupWindow.WHEEL_VIEW_WINDOW_TYPE.TYPE_YES_NO);
                break;
            case R.id.rlSecureEnd:
                showWeelView((TextView) v.findViewById(R.id.tvSecureEnd), WheelViewPopupWindow.WHEEL_VIEW_WINDOW_TYPE.TYPE_DATA);
                break;
            case R.id.rlYearlyInspectionEnd:
                showWeelView((TextView) v.findViewById(R.id.tvYearlyInspectionEnd), WheelViewPopupWindow.WHEEL_VIEW_WINDOW_TYPE.TYPE_DATA);
                break;
        }
    }

    /**
     * Show select photo window
     */
    public void showSelectPhotoWindow() {
        // Offers two working choices for the VIN photo, the camera page or the album page; the
        // other three callbacks do nothing.
        MorePopupWindow morePopupWindow = new MorePopupWindow(getActivity(), new MorePopupWindow.MorePopupWindowClickListener() {
            @Override
            public void onFirstBtnClicked() {
                Bundle bundle = new Bundle();
                // cut_photo_type 3 is handed unchanged to the camera page.
                bundle.putInt("cut_photo_type", 3);
                gotoPager(CameraFragment.class, bundle);
            }

            @Override
            public void onSecondBtnClicked() {
                Bundle bundle = new Bundle();
                // The album page is opened in its licence-photo mode.
                bundle.putInt("select_photo_type", SelectAlbumPhotoFragment.SELECT_PHOTO_FOR_LISCENSE);
                gotoPager(SelectAlbumPhotoFragment.class, bundle);
            }

            @Override
            public void onThirdBtnClicked() {

            }

            @Override
            public void onFourthBtnClicked() {

            }

            @Override
            public void onCancelBtnClicked() {

            }
        }, MorePopupWindow.MORE_POPUP_WINDOW_TYPE.TYPE_ADD_PICTURE_MODEL);
        morePopupWindow.initView();
        // Shown anchored at the bottom and centered horizontally over this fragment's root view.
        morePopupWindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void resetCarUsingStatusView() {
        TextView tvUseingDaily = (TextView) getView().findViewById(R.id.tvUseingDaily);
        TextView tvStopUseing = (TextView) getView().findViewById(R.id.tvStopUseing);
        // Both buttons are first drawn in the light color, then the selected one in the dark
        // color; any mCarStatus other than 1 highlights the stopped button.
        int color = getResources().getColor(R.color.color_239_239_239);
        changeText(tvUseingDaily, color);
        changeText(tvStopUseing, color);
        color = getResources().getColor(R.color.color_53_54_55);
        if (mCarStatus == 1) {
            changeText(tvUseingDaily, color);
        } else {
            changeText(tvStopUseing, color);
        }
    }

    private void resetCarMaintainView() {
        TextView tvNoMaintain = (TextView) getView().findViewById(R.id.tvNoMaintain);
        TextView tvRegularMaintain = (TextView) getView().findViewById(R.id.tvRegularMaintain);
        TextView tvNotRegularMiantain = (TextView) getView().findViewById(R.id.tvNotRegularMiantain);
        // Same pattern as resetCarUsingStatusView with three buttons: mMaintain 0 and 1 pick their
        // own button, and every other value picks the irregular one.
        int color = getResources().getColor(R.color.color_239_239_239);
        changeText(tvNoMaintain, color);
        changeText(tvRegularMaintain, color);
        changeText(tvNotRegularMiantain, color);
        color = getResources().getColor(R.color.color_53_54_55);
        if (mMaintain == 0) {
            changeText(tvNoMaintain, color);
        } else if (mMaintain == 1) {
            changeText(tvRegularMaintain, color);
        } else {
            changeText(tvNotRegularMiantain, color);
        }
    }

    private void changeText(TextView tv, int color) {
        // Text color and a 2dp border share one color. The button background must be a
        // GradientDrawable, or the cast throws ClassCastException.
        tv.setTextColor(color);
        GradientDrawable background = (GradientDrawable) tv.getBackground();
        background.setStroke(Utils.dip2px(getActivity(), 2), color);
    }

    /**
     * 显示三级联动
     *
     * @param tvSelect
     */
    private void showWeelView(final TextView tvSelect, final WheelViewPopupWindow.WHEEL_VIEW_WINDOW_TYPE type) {
        // One wheel window serves three kinds of row, and the listener reads the indexes according
        // to the type passed in.
        WheelViewPopupWindow wheelViewPopupWindow = new WheelViewPopupWindow(getActivity(), new WheelViewPopupWindow.OnSelectItemListener() {
            @Override
            public void onSelect(int firstIndex, Object firstValue, int secondIndex, Object secondValue, int thirdIndex, Object thirdValue) {
                if (type == WheelViewPopupWindow.WHEEL_VIEW_WINDOW_TYPE.TYPE_YES_NO) {
                    // The yes/no wheel's first index is stored as the transfer-fee flag, and the
                    // item text is shown.
                    mIsTransfer = firstIndex;
                    tvSelect.setText((String) firstValue);
                } else if (type == WheelViewPopupWindow.WHEEL_VIEW_WINDOW_TYPE.TYPE_NUMBER) {
                    // The number wheel's index is the count itself: index 3 stores 3 and shows
                    // R.string._time formatted with "3".
                    mExchangeTime = firstIndex;
                    tvSelect.setText(getResources().getString(R.string._time, String.valueOf(firstIndex)));
                } else if (type == WheelViewPopupWindow.WHEEL_VIEW_WINDOW_TYPE.TYPE_DATA) {
                    // Date wheels start ten years before the current year. firstIndex 0 is that
                    // year, secondIndex 0 is month 01 and thirdIndex 8 is day 09, giving
                    // year-01-09. Only the label text is kept, and the getters read it back at
                    // submit.
                    int year = Calendar.getInstance().get(Calendar.YEAR) - 10 + firstIndex;
                    int month = secondIndex + 1;
                    int day = thirdIndex + 1;
                    tvSelect.setText(year + "-" + (month < 10 ? "0" + String.valueOf(month) : String.valueOf(month)) + "-" + (day < 10 ? "0" + String.valueOf(day) : String.valueOf(day)));
                }
            }
        }, type);
        wheelViewPopupWindow.initView();
        wheelViewPopupWindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 设置图片type的Hash值数组
     */
    private void setPhotoTypeHashes() {
        // Rebuilt from scratch on each upload. Slot i is listed as the string i+1 when it has a
        // new file or an existing photo, the same test that fills mCarHashArray. New photos in
        // slots 0 and 2 and an existing one in slot 5 give ["1","3","6"], matching the photo
        // array.
        mPhotoTypes = new JSONArray();
        for (int i = 0; i < 16; i++) {
            if (mUploadCarFiles != null && mUploadCarFiles[i] != null) {
                mPhotoTypes.put(String.valueOf(i + 1));
            } else if (mEditFileBeans != null && mEditFileBeans[i] != null) {
                mPhotoTypes.put(String.valueOf(i + 1));
            }
        }
    }

    private void uploadFiles() {
        // getUploadToken returns its result directly, so the token fetch and upload setup run on
        // the pool thread instead of the UI thread.
        GBExecutionPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String data = Constants.getUploadTokenData(Constants.getDeviceIdentifier(BaseApplication.getAppContext()), Constants.getSessionId(BaseApplication.getAppContext()));
                ServerResultBean<ResponseObject> result = DataManger.getInstance().getUploadToken(data);
                if (result.isSuccess()) {
                    String uploadToken = result.getData().getUpload_token();
                    if (!TextUtils.isEmpty(uploadToken)) {
                        setPhotoTypeHashes();
                        // Cleared so that a hash from an earlier attempt is not sent when no VIN
                        // photo is uploaded this time.
                        mVinHash = null;
                        UploadManager uploadManager = new UploadManager(com.privimex.pbibi.manager.ServerDataManager.getUploadConfiguration());
                        // Counts only files actually sent, all of them before the first upload
                        // starts, so no completion can bring the count to zero while files are
                        // still to be sent. Empty slots and slots that reuse an existing photo are
                        // not counted.
                        mNeedUploadFileNum = mVinFile == null ? 0 : 1;
                        for (int i = 0; mUploadCarFiles != null && i < 16; i++) {
                            if (mUploadCarFiles[i] != null) {
                                mNeedUploadFileNum++;
                            }
                        }
                        // Snapshot taken before any put, because completions decrement the field
                        // itself.
                        final int uploadFileNum = mNeedUploadFileNum;
                        // A fresh array per attempt, so ids from an earlier attempt are not
                        // reused.
                        mCarHashArray = new String[16];
                        // Indexes 0 to 15 are photo slots and 16 is the VIN photo; the index
                        // travels in the upload key.
                        for(int i = 0;i < 17;i ++){
                            if(i == 16){ // VIN照片
                                // Without a newly picked VIN photo the VIN index is skipped, so
                                // mVinHash stays null. The submit methods then send an empty string
                                // in its place; a stored VIN photo is not uploaded again.
                                if(mVinFile == null){
                                    continue;
                                }
                            }else{ // 车照片
                                // A slot without a new file reuses the existing photo's file id
                                // and uploads nothing.
                                if(mUploadCarFiles == null){
                                    if(mEditFileBeans != null && mEditFileBeans[i] != null){
                                        mCarHashArray[i] = mEditFileBeans[i].getFile_id();
                                    }
                                    continue;
                                }else if(mUploadCarFiles[i] == null){
                                    if(mEditFileBeans != null && mEditFileBeans[i] != null){
                                        mCarHashArray[i] = mEditFileBeans[i].getFile_id();
                                    }
                                    continue;
                                }
                            }
                            // The key is a random UUID plus "_" and the index, for example
                            // "<uuid>_7" for slot 7 or "<uuid>_16" for the VIN photo. The UUID
                            // contains hyphens but no underscores, so the completion recovers the
                            // index from the last "_" piece.
                            uploadManager.put(i == 16 ? mVinFile : mUploadCarFiles[i], UUID.randomUUID().toString() + "_" + i, uploadToken, new UpCompletionHandler() {
                                @Override
                                public void complete(String key, ResponseInfo info, JSONObject res) {
                                    // A null response (no reply, as on a network error) hides
                                    // the dialog and says the post failed.
                                    if (res != null) {
                                        try {
                                            // The counter is decremented only once a hash is
                                            // recorded, so after a failed upload it never reaches
                                            // zero and nothing is submitted without that photo.
                                            if (res.opt("error") != null) {
                                                // A reply with an error field hides the dialog
                                                // without a message.
                                                hideLoadingDialog();
                                            } else {
                                                // 成功
                                                String hash = res.getJSONObject("data").getString("hash");
                                                String[] keys = key.split("_");
                                                int intKey = Integer.parseInt(keys[keys.length - 1]);
                                                // Index 16 is the VIN photo; 0 to 15 are photo
                                                // slots.
                                                if (16 == intKey) {
                                                    mVinHash = hash;
                                                } else {
                                                    mCarHashArray[intKey] = hash;
                                                }
                                                // Only the completion that brings the count to zero
                                                // submits, so the form is posted once per upload
                                                // round.
                                                mNeedUploadFileNum --;
                                                if (mNeedUploadFileNum == 0) {
                                                    // mCurrentType 0 creates a listing; any other value
                                                    // updates the listing named by mCarId.
                                                    if (mCurrentType == 0) {
                                                        if(mIsNewCar){
                                                            publishNewCar();
                                                        }else {
                                                            publishSecondHandleCar();
                                                        }
                                                    } else {
                                                        if(mIsNewCar){
                                                            updateNewCar();
                                                        }else{
                                                            updateSecondHandCar();
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (JSONException e) {
                                            // A reply lacking data.hash ends here, hiding the
                                            // dialog without submitting.
                                            e.printStackTrace();
                                            hideLoadingDialog();
                                        }
                                    } else {
                                        hideLoadingDialog();
                                        Toast.makeText(BaseApplication.getAppContext(), R.string.create_failed, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, null);
                        }
                        // When editing with no new files, no completion ever fires, so the update
                        // is sent here directly. When publishing, validation requires a photo and
                        // existing photos come only from an edit, so at least one upload runs.
                        if (mCurrentType == 1 && uploadFileNum == 0) {
                            if(mIsNewCar){
                                updateNewCar();
                            }else {
                                updateSecondHandCar();
                            }
                        }
                    }
                } else {
                    // A failed token request hides the dialog and reports the failure on the UI
                    // thread, skipped if the fragment is no longer attached.
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoadingDialog();
                                Toast.makeText(getActivity(), getString(R.string.create_failed), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });
    }

    private void updateNewCar() {
        GBExecutionPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Photo ids go in slot order with empty slots dropped, in step with the slot
                    // numbers in mPhotoTypes.
                    JSONArray photoArray = new JSONArray();
                    for (String photoHash : mCarHashArray) {
                        if (photoHash != null) {
                            photoArray.put(photoHash);
                        }
                    }
                    // Free text and the two JSON arrays are URL-encoded as UTF-8, while ids, price
                    // and the device and session values are passed as they are; mCarId names the
                    // listing to update.
                    String data = Constants.getPostSaleNewCarData(String.valueOf(mColor), URLEncoder.encode(getCarUserName(), "utf-8"), mCarId, Constants.getDeviceIdentifier(BaseApplication.getAppContext()),
                            String.valueOf(mSelectSeries.getSeries_id()), URLEncoder.encode(photoArray.toString(), "utf-8"), String.valueOf(mSelectBrand.getBrand_id()), URLEncoder.encode(getCarUserSaid(), "utf-8"),
                            getPrice(), String.valueOf(mSelectModel.getModel_id()), URLEncoder.encode(getSeeCarLocation(), "utf-8"), String.valueOf(mCityId), Constants.getSessionId(BaseApplication.getAppContext()),
                            URLEncoder.encode(mPhotoTypes.toString(), "utf-8"));
                    // updatePublishCar returns its result directly, hence this pool thread; the UI
                    // is touched only through runOnUiThread.
                    ServerResultBean<ResponseObject> result = DataManger.getInstance().updatePublishCar(data);
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoadingDialog();
                                // On success the returned car info is left in DataManger's slot
                                // for the page returned to; on failure the dialog just closes and
                                // the form stays filled.
                                if (result.isSuccess() && result.getData() != null) {
                                    DataManger.getInstance().setData(result.getData().getCar_info());
                                    goBack();
                                }
                            }
                        });
                    }
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 support is required of every Java platform, so this branch only hides
                    // the dialog should it ever be reached.
                    e.printStackTrace();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingDialog();
                        }
                    });
                }
            }
        });
    }

    private void updateSecondHandCar() {
        GBExecutionPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray photoArray = new JSONArray();
                    for (String photoHash : mCarHashArray) {
                        if (photoHash != null) {
                            photoArray.put(photoHash);
                        }
                    }
                    // The second-hand form adds mileage, first registration date, maintenance,
                    // status, transfer count and fee flag, VIN code, VIN photo hash, engine number
                    // and the two expiry dates to the new-car fields.
                    String data = Constants.getPostSaleCarData(String.valueOf(mColor), URLEncoder.encode(getCarUserName(), "utf-8"), mCarId, getMileages(), Constants.getDeviceIdentifier(BaseApplication.getAppContext()),
                            getFirstBrandTime(), String.valueOf(mSelectSeries.getSeries_id()), URLEncoder.encode(photoArray.toString(), "utf-8"), String.valueOf(mMaintain), mVinHash != null ? mVinHash : "",
                            String.valueOf(mSelectBrand.getBrand_id()), URLEncoder.encode(getEngineCode(), "utf-8"), URLEncoder.encode(getCarUserSaid(), "utf-8"), getPrice(), String.valueOf(mSelectModel.getModel_id()),
                            String.valueOf(mExchangeTime), URLEncoder.encode(getVinCode(), "utf-8"), String.valueOf(mCarStatus), URLEncoder.encode(getSeeCarLocation(), "utf-8"), String.valueOf(mCityId),
                            String.valueOf(mIsTransfer), Constants.getSessionId(BaseApplication.getAppContext()), URLEncoder.encode(mPhotoTypes.toString(), "utf-8"), URLEncoder.encode(getYearlyInspectionEnd(), "utf-8"),
                            URLEncoder.encode(getSecureEnd(), "utf-8"));
                    // Both update methods call updatePublishCar, and only the form string differs.
                    ServerResultBean<ResponseObject> result = DataManger.getInstance().updatePublishCar(data);
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoadingDialog();
                                if (result.isSuccess() && result.getData() != null) {
                                    DataManger.getInstance().setData(result.getData().getCar_info());
                                    goBack();
                                }
                            }
                        });
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoadingDialog();
                                // Unlike updateNewCar, this encoding-failure branch also shows the
                                // create_failed toast and checks that the activity is still
                                // attached.
                                Toast.makeText(getActivity(), getString(R.string.create_failed), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * 发布二手车
     */
    private void publishSecondHandleCar() {
        // Posts a new second-hand listing with the same fields as updateSecondHandCar, but with an
        // empty car id and through createPublishCar.
        GBExecutionPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray photoArray = new JSONArray();
                    for (String photoHash : mCarHashArray) {
                        if (photoHash != null) {
                            photoArray.put(photoHash);
                        }
                    }
                    String data = Constants.getPostSaleCarData(String.valueOf(mColor), URLEncoder.encode(getCarUserName(), "utf-8"), "", getMileages(), Constants.getDeviceIdentifier(BaseApplication.getAppContext()),
                            getFirstBrandTime(), String.valueOf(mSelectSeries.getSeries_id()), URLEncoder.encode(photoArray.toString(), "utf-8"), String.valueOf(mMaintain), mVinHash != null ? mVinHash : "",
                            String.valueOf(mSelectBrand.getBrand_id()), URLEncoder.encode(getEngineCode(), "utf-8"), URLEncoder.encode(getCarUserSaid(), "utf-8"), getPrice(), String.valueOf(mSelectModel.getModel_id()),
                            String.valueOf(mExchangeTime), URLEncoder.encode(getVinCode(), "utf-8"), String.valueOf(mCarStatus), URLEncoder.encode(getSeeCarLocation(), "utf-8"), String.valueOf(mCityId),
                            String.valueOf(mIsTransfer), Constants.getSessionId(BaseApplication.getAppContext()), URLEncoder.encode(mPhotoTypes.toString(), "utf-8"), URLEncoder.encode(getYearlyInspectionEnd(), "utf-8"),
                            URLEncoder.encode(getSecureEnd(), "utf-8"));
                    ServerResultBean<ResponseObject> result = DataManger.getInstance().createPublishCar(data);
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoadingDialog();
                                if (result.isSuccess() && result.getData() != null) {
                                    // The created car info is left in DataManger's slot for the
                                    // page returned to.
                                    DataManger.getInstance().setData(result.getData().getCar_info());
                                    goBack();
                                }
                            }
                        });
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingDialog();
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts a new listing with the short new-car field set and an empty car id through
     * DataManger's publishNewCar; the result is handled as in the other submit methods.
     */
    private void publishNewCar(){
        GBExecutionPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray photoArray = new JSONArray();
                    for (String photoHash : mCarHashArray) {
                        if (photoHash != null) {
                            photoArray.put(photoHash);
                        }
                    }
                    String data = Constants.getPostSaleNewCarData(String.valueOf(mColor), URLEncoder.encode(getCarUserName(), "utf-8"), "",  Constants.getDeviceIdentifier(BaseApplication.getAppContext()),
                            String.valueOf(mSelectSeries.getSeries_id()), URLEncoder.encode(photoArray.toString(), "utf-8"), String.valueOf(mSelectBrand.getBrand_id()), URLEncoder.encode(getCarUserSaid(), "utf-8"),
                            getPrice(), String.valueOf(mSelectModel.getModel_id()), URLEncoder.encode(getSeeCarLocation(), "utf-8"), String.valueOf(mCityId), Constants.getSessionId(BaseApplication.getAppContext()),
                            URLEncoder.encode(mPhotoTypes.toString(), "utf-8"));
                    ServerResultBean<ResponseObject> result = DataManger.getInstance().publishNewCar(data);
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoadingDialog();
                                if (result.isSuccess() && result.getData() != null) {
                                    DataManger.getInstance().setData(result.getData().getCar_info());
                                    goBack();
                                }
                            }
                        });
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingDialog();
                        }
                    });
                }
            }
        });
    }

    /**
     * Keeps the n/150 counter in step with the description as it changes; attached in initView
     * after any edit prefill.
     */
    class EditChangedListener implements TextWatcher{
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Counts the whole current text, so 12 characters show as 12/150.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            ((TextView)getView().findViewById(R.id.tvCharNum)).setText(s.toString().length() + "/" + MAX_USER_SAID);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
