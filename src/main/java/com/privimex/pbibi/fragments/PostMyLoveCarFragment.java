/*
 * Lets the user create a car entry or edit an existing one: pick photos, choose brand, series and
 * model, and enter the plate, VIN and engine numbers, then post them. Edit mode reads a
 * CarInfoBean from the shared DataManger data slot and fills the form. Other screens hand results
 * back through the same slot, either a File[] of chosen photos or a CarInfoBean carrying the
 * picked model, and onHiddenChanged or onStart picks them up. Posting checks the form and gets an
 * upload token on a pool thread. It then uploads each new photo and any new VIN file and stores
 * each returned hash by its slot index. When the last pending hash arrives, createCar or updateCar
 * sends everything, and on success puts the returned car info in the slot and goes back.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostMyLoveCarFragment extends BaseFragment {

    /**
     * Photos chosen on the upload screen, one slot per photo type (slot = type - 1). Every loop
     * reads slots 0-15, so the array is expected to hold at least 16 entries.
     */
    private File[] mUploadCarFiles;
    /**
     * Per-slot value sent as the photo list: an upload hash for a new file, or the stored file id
     * for a kept photo. It is rebuilt on every post.
     */
    private String[] mCarHashArray;
    /**
     * 1-based type of every slot that has a new or kept photo, as strings in ascending slot order.
     */
    private JSONArray mPhotoTypes;
    /**
     * New files, counted before their uploads start, whose hash has not yet come back. When it
     * drops to zero the create or update request is sent.
     */
    private int mNeedUploadFileNum;

    /**
     * All three must be set before publishing; their ids go into the create or update request.
     */
    private BrandInfoBean mSelectBrand;
    private SeriesInfoBean mSelectSeries;
    private ModelInfoBean mSelectModel;

    /**
     * Hash returned for a newly uploaded VIN file. It is cleared at the start of each post and
     * sent as an empty string when there is none.
     */
    private String mVinHash;
    /**
     * When set, this file takes slot 16 of the upload loop and adds one to the pending count.
     */
    private File mVinFile;

    private int mCurrentType;// 0表示新建爱车， 1表示编辑爱车
    /**
     * Stored photos of the car being edited, placed at index file_type - 1.
     */
    private FileBean[] mEditFileBeans;
    /**
     * A non-empty stored VIN file URL counts as a VIN photo during validation.
     */
    private String mEditVinUrl;
    /**
     * Id of the car being edited, sent only in the update request.
     */
    private String mCarId;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_post_my_love_car;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView(View view) {
        view.findViewById(R.id.ivBack).setOnClickListener(this);
        view.findViewById(R.id.rlClickToUpload).setOnClickListener(this);
        view.findViewById(R.id.ivCarIcon).setOnClickListener(this);
        view.findViewById(R.id.tvPostCar).setOnClickListener(this);
        view.findViewById(R.id.rlSelectModel).setOnClickListener(this);

        // Starts from an empty photo and VIN state, so a form begins blank unless edit data fills
        // it below.
        mVinFile = null;
        mUploadCarFiles = null;
        mEditFileBeans = null;
        mEditVinUrl = null;
        // Requires arguments; a missing "handle_type" means create mode.
        mCurrentType = getArguments().getInt("handle_type", 0);

        if (mCurrentType == 1 && DataManger.getInstance().getData() != null) {
            CarInfoBean carInfoBean =  (CarInfoBean) DataManger.getInstance().getData();
            mCarId = carInfoBean.getCar_id();
            resetView(carInfoBean);
        }
        // Clears the slot after reading it. Otherwise onStart would find the CarInfoBean still
        // there and treat it as a fresh model selection.
        DataManger.getInstance().setData(null);
    }

    /**
     * Copies the edited car into the selections and text fields. It then places each stored file
     * by its type and shows the first file in list order as the cover.
     */
    private void resetView(CarInfoBean carInfoBean) {
        mSelectBrand = carInfoBean.getBrand_info();
        mSelectSeries = carInfoBean.getSeries_info();
        mSelectModel = carInfoBean.getModel_info();

        ((TextView) getView().findViewById(R.id.tvSelectModel)).setText(mSelectModel.getModel_name());
        ((EditText) getView().findViewById(R.id.etCarBrand)).setText(carInfoBean.getCar_no());
        ((EditText) getView().findViewById(R.id.etVin)).setText(carInfoBean.getVin_no());
        ((EditText) getView().findViewById(R.id.etEngine)).setText(carInfoBean.getEngine_no());

        ArrayList<FileBean> fileBeans = carInfoBean.getFiles();
        if(!Utils.isListNullOrEmpty(fileBeans)) {
            boolean isSetImage = false;
            // Sixteen slots, matching photo types 1-16.
            mEditFileBeans = new FileBean[16];
            for (FileBean fileBean : fileBeans) {
                // Type 3 goes to slot 2. A type outside 1-16 would fall outside the array.
                mEditFileBeans[fileBean.getFile_type() - 1] = fileBean;
                // The cover is the first file in list order, not necessarily the lowest slot.
                if (!isSetImage) {
                    isSetImage = true;
                    ImageView ivCarIcon = (ImageView) getView().findViewById(R.id.ivCarIcon);
                    ivCarIcon.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.rlClickToUpload).setVisibility(View.GONE);
                    Utils.loadImage(BaseApplication.getAppContext(),
                            R.drawable.default_bg_ratio_1,
                            fileBean.getFile_url(),
                            ivCarIcon);
                }
            }
        }
        mEditVinUrl = carInfoBean.getVin_file();
    }


    /**
     * Returns true as soon as any of the 16 slots has a new file or a stored photo. It returns
     * false when both arrays are null.
     */
    private boolean isHadUploadPhoto() {
        boolean isHadPhoto = false;
        for (int i = 0; i < 16; i ++) {
           if (mUploadCarFiles != null && mUploadCarFiles[i] != null) {
                isHadPhoto = true;
                break;
            } else if (mEditFileBeans != null && mEditFileBeans[i] != null) {
                isHadPhoto = true;
                break;
            }
        }
        return isHadPhoto;
    }

    private boolean isHadVinFile() {
        return (mVinFile != null || !TextUtils.isEmpty(mEditVinUrl));
    }

    /**
     * Checks run in order and only the first failure shows a toast: photos, model, plate, VIN,
     * then engine number.
     */
    private boolean isCanPublish() {
        boolean canPublish = true;
        if (mUploadCarFiles == null && mEditFileBeans == null) {
            Toast.makeText(getActivity(), "请上传车辆照片！", Toast.LENGTH_SHORT).show();
            canPublish = false;
        } else if (!isHadUploadPhoto()) {
            Toast.makeText(getActivity(), "请上传车辆照片！", Toast.LENGTH_SHORT).show();
            canPublish = false;
        } else if (mSelectBrand == null || mSelectSeries == null || mSelectModel == null) {
            Toast.makeText(getActivity(), "请选择车型！", Toast.LENGTH_SHORT).show();
            canPublish = false;
        } else if (TextUtils.isEmpty(getCarBrandNo())) {
            Toast.makeText(getActivity(), "请输入车牌号！", Toast.LENGTH_SHORT).show();
            canPublish = false;
        } else if (TextUtils.isEmpty(getVinCode()) && !isHadVinFile()) {
            Toast.makeText(getActivity(), "请输入VIN码或者驾驶证照片！", Toast.LENGTH_SHORT).show();
            canPublish = false;
        } else if (TextUtils.isEmpty(getEngineCode())) {
            Toast.makeText(getActivity(), "请输入发动机号！", Toast.LENGTH_SHORT).show();
            canPublish = false;
        }
        return canPublish;
    }

    private String getCarBrandNo() {
        return ((EditText) getView().findViewById(R.id.etCarBrand)).getText().toString();
    }

    private String getVinCode() {
        return ((EditText) getView().findViewById(R.id.etVin)).getText().toString();
    }

    private String getEngineCode() {
        return ((EditText) getView().findViewById(R.id.etEngine)).getText().toString();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only data waiting in the slot is handled. A File[] comes from the photo screen and a
        // CarInfoBean from the model picker.
        if (!isHidden()) {
            Object data = DataManger.getInstance().getData();
            if (data instanceof File[]) {
                initCarIcon();
            } else if (data instanceof CarInfoBean) {
                CarInfoBean carInfoBean = (CarInfoBean) data;
                // Only the model selection is taken from this bean; the other form fields are left
                // as they are.
                mSelectBrand = carInfoBean.getBrand_info();
                mSelectSeries = carInfoBean.getSeries_info();
                mSelectModel = carInfoBean.getModel_info();
                ((TextView) getView().findViewById(R.id.tvSelectModel)).setText(mSelectModel.getModel_name());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs the same pickup when the fragment starts with data already waiting in the slot.
        if (DataManger.getInstance().getData() != null) {
            onHiddenChanged(false);
        }
    }

    /**
     * Takes the File[] from the slot and first shows the upload prompt. It then walks slots 0-15
     * and shows the first slot holding either a new file or a stored photo as the cover. Example:
     * a new file in slot 5 and a stored photo in slot 2 put slot 2 on the cover. Stored photos are
     * only looked at when a File[] is present.
     */
    private void initCarIcon() {
        if (DataManger.getInstance().getData() != null) {
            mUploadCarFiles = (File[]) DataManger.getInstance().getData();
        }
        ImageView ivCarIcon = (ImageView) getView().findViewById(R.id.ivCarIcon);
        ivCarIcon.setVisibility(View.GONE);
        getView().findViewById(R.id.rlClickToUpload).setVisibility(View.VISIBLE);
        if (mUploadCarFiles != null) {
            for (int i = 0; i < 16; i ++) {
                if (mUploadCarFiles[i] != null) {
                    ivCarIcon.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.rlClickToUpload).setVisibility(View.GONE);
                    Utils.loadImage(BaseApplication.getAppContext(),
                            R.drawable.default_bg_ratio_1,
                            Uri.fromFile(mUploadCarFiles[i]),
                            ivCarIcon);
                    break;
                } else if (mEditFileBeans != null && mEditFileBeans[i] != null) {
                    ivCarIcon.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.rlClickToUpload).setVisibility(View.GONE);
                    Utils.loadImage(BaseApplication.getAppContext(),
                            R.drawable.default_bg_ratio_1,
                            mEditFileBeans[i].getFile_url(),
                            ivCarIcon);
                    break;
                }
            }
        }
        // Clears the slot so a later onStart does not handle the same files again.
        DataManger.getInstance().setData(null);
    }

    @Override
    public void onClick(View v) {
        Bundle bundle;
        switch (v.getId()) {
            case R.id.rlClickToUpload :
            case R.id.ivCarIcon :
                // Hands the current new files (data) and the stored photos (data2) to the upload
                // screen so it opens with the existing choices.
                DataManger.getInstance().setData(mUploadCarFiles);
                DataManger.getInstance().setData2(mEditFileBeans);
                gotoPager(UploadCarPhotoFragment.class, null);
                break;
            case R.id.ivBack :
                goBack();
                break;
            case R.id.rlSelectModel :
                bundle = new Bundle();
                bundle.putInt("select_type", SelectCarBrandFragment.SELECT_FOR_SALE_CAR);
                gotoPager(SelectCarBrandFragment.class, bundle);
                break;
            case  R.id.tvPostCar :
                if (isCanPublish()) {
                    // The dialog stays up through token, upload and request; each completion or
                    // error path below hides it.
                    showLoadingDialog("", null, false);
                    uploadFiles();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Walks the slots in the same order that createCar and updateCar use to collect non-null
     * hashes, so the nth type lines up with the nth photo. Example: photos in slots 0 and 3 give
     * ["1","4"].
     */
    private void setPhotoTypeHashes() {
        mPhotoTypes = new JSONArray();
        for (int i = 0; i < 16; i ++) {
            if (mUploadCarFiles != null && mUploadCarFiles[i] != null) {
                mPhotoTypes.put(String.valueOf(i + 1));
            } else if (mEditFileBeans != null && mEditFileBeans[i] != null) {
                mPhotoTypes.put(String.valueOf(i + 1));
            }
        }
    }

    /**
     * On a pool thread: fetch an upload token, fill mCarHashArray with kept file ids, and upload
     * each new file. Each completion stores its hash and decrements mNeedUploadFileNum. The
     * completion that brings the count to zero sends the create or update request.
     */
    private void uploadFiles() {
        GBExecutionPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String data = Constants.getUploadTokenData(
                        Constants.getDeviceIdentifier(BaseApplication.getAppContext()),
                        Constants.getSessionId(BaseApplication.getAppContext()));
                ServerResultBean<ResponseObject> result = DataManger.getInstance().getUploadToken(data);
                // Assumes the token call always returns a result object.
                if (result.isSuccess()) {
                    String uploadToken = result.getData().getUpload_token();
                    if (!TextUtils.isEmpty(uploadToken)) {
                        setPhotoTypeHashes();
                        // Drops any VIN hash left from an earlier post.
                        mVinHash = null;
                        UploadManager uploadManager = new UploadManager(com.privimex.pbibi.manager.ServerDataManager.getUploadConfiguration());
                        // Every new file is counted before the first upload starts, so no
                        // completion can bring the count to zero while files are still to be sent.
                        mNeedUploadFileNum = mVinFile == null ? 0 : 1;
                        for (int i = 0; mUploadCarFiles != null && i < 16; i ++) {
                            if (mUploadCarFiles[i] != null) {
                                mNeedUploadFileNum ++;
                            }
                        }
                        // The callbacks decrement the live counter, so this copy keeps the
                        // starting count for the check after the loop.
                        final int uploadFileNum = mNeedUploadFileNum;
                        // A fresh array per post, so hashes from an earlier attempt are not sent
                        // again.
                        mCarHashArray = new String[16];
                        // Index 16, one past the photo slots, marks the VIN file.
                        int length = 16;
                        // indexes 0-15 are car photos, index 16 is the VIN file
                        for (int i = 0; i < 17; i ++) {
                            // Slot 16 is uploaded only when a new VIN file exists; a stored VIN
                            // photo is not uploaded again. Kept photos without a new file reuse
                            // their file id and are not uploaded.
                            if (i == length) {
                                if (mVinFile == null) {
                                    continue;
                                }
                            } else if (mUploadCarFiles == null) {
                                if (mEditFileBeans != null && mEditFileBeans[i] != null) {
                                    mCarHashArray[i] = mEditFileBeans[i].getFile_id();
                                }
                                continue;
                            } else if (mUploadCarFiles[i] == null) {
                                if (mEditFileBeans != null && mEditFileBeans[i] != null) {
                                    mCarHashArray[i] = mEditFileBeans[i].getFile_id();
                                }
                                continue;
                            }
                            // The key is a random UUID plus "_" and the slot index. UUID strings
                            // use hyphens, not underscores, so the part after the last underscore
                            // is always the index, e.g. "…_7" gives slot 7.
                            uploadManager.put(i == length ? mVinFile : mUploadCarFiles[i],
                                    UUID.randomUUID().toString() + "_" + i, uploadToken,
                                    new UpCompletionHandler() {
                                        @Override
                                        public void complete(String key, ResponseInfo info, JSONObject res) {
                                        // A null response (no reply, as on a network error)
                                        // hides the dialog and says the post failed.
                                        if (res != null) {
                                            try {
                                                // The counter drops only once a hash is stored. After
                                                // an error only the dialog is hidden, the counter
                                                // never reaches zero and no request follows.
                                                if (res.opt("error") != null) {
                                                    hideLoadingDialog();
                                                } else {
                                                    String hash = res.getJSONObject("data").getString("hash");
                                                    String[] keys = key.split("_");
                                                    // Recovers the slot from the key, because the
                                                    // callback is shared by all uploads.
                                                    int intKey = Integer.parseInt(keys[keys.length - 1]);
                                                    // Slot 16 is the VIN file, so its hash goes to
                                                    // mVinHash rather than the photo array.
                                                    if (16 == intKey) {
                                                        mVinHash = hash;
                                                    } else {
                                                        mCarHashArray[intKey] = hash;
                                                    }

                                                    mNeedUploadFileNum --;
                                                    // Only the completion that brings the count to zero
                                                    // sends the request, so it is sent once with every
                                                    // new hash in place.
                                                    if (mNeedUploadFileNum == 0) {
                                                        if (mCurrentType == 0) {
                                                            createCar();
                                                        } else {
                                                            updateCar();
                                                        }
                                                    }
                                                }
                                            } catch (JSONException e) {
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

                        // An edit with no new files starts no uploads and so gets no callback, so
                        // the update is sent here using only the kept file ids. In create mode,
                        // validation demands at least one new photo, so the count is never zero
                        // there.
                        if (mCurrentType == 1 && uploadFileNum == 0) {
                            updateCar();
                        }
                    }
                } else if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingDialog();
                            Toast.makeText(getActivity(), getString(R.string.create_failed), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * On a pool thread, collects non-null hashes in slot order and URL-encodes the text fields and
     * both JSON arrays as UTF-8. It then sends them with the car id. On success with data, it
     * leaves the returned car info in the slot for the previous screen and goes back.
     */
    private void updateCar() {
        GBExecutionPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray photoArray = new JSONArray();
                    // Empty slots are skipped, so only slots with a photo are listed, in ascending
                    // order.
                    for (String photoHash : mCarHashArray) {
                        if (photoHash != null) {
                            photoArray.put(photoHash);
                        }
                    }
                    String data = Constants.getUpdateCarData(
                            String.valueOf(mSelectModel.getModel_id()),
                            String.valueOf(mSelectBrand.getBrand_id()),
                            Constants.getDeviceIdentifier(BaseApplication.getAppContext()),
                            String.valueOf(mSelectSeries.getSeries_id()),
                            URLEncoder.encode(getVinCode(), "utf-8"),
                            mVinHash != null ? mVinHash : "",
                            URLEncoder.encode(getCarBrandNo(), "utf-8"),
                            URLEncoder.encode(photoArray.toString(), "utf-8"),
                            URLEncoder.encode(mPhotoTypes.toString(), "utf-8"),
                            URLEncoder.encode(getEngineCode(), "utf-8"),
                            Constants.getSessionId(BaseApplication.getAppContext()),
                            mCarId);
                    final ServerResultBean<ResponseObject> result = DataManger.getInstance().updatePublishCar(data);
                    // The activity is read once, so the null check and the UI post use the same
                    // object.
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoadingDialog();
                                if (result.isSuccess()) {
                                    if (result.getData() != null) {
                                        DataManger.getInstance().setData(result.getData().getCar_info());
                                        goBack();
                                    }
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
                                Toast.makeText(getActivity(), getString(R.string.create_failed), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Same flow as updateCar, but it calls the create endpoint and sends no car id.
     */
    private void createCar() {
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
                   // Arguments follow the same order as in updateCar, minus the trailing car id.
                   String data = Constants.getCreateCarData(
                           String.valueOf(mSelectModel.getModel_id()),
                           String.valueOf(mSelectBrand.getBrand_id()),
                           Constants.getDeviceIdentifier(BaseApplication.getAppContext()),
                           String.valueOf(mSelectSeries.getSeries_id()),
                           URLEncoder.encode(getVinCode(), "utf-8"),
                           mVinHash != null ? mVinHash : "",
                           URLEncoder.encode(getCarBrandNo(), "utf-8"),
                           URLEncoder.encode(photoArray.toString(), "utf-8"),
                           URLEncoder.encode(mPhotoTypes.toString(), "utf-8"),
                           URLEncoder.encode(getEngineCode(), "utf-8"),
                           Constants.getSessionId(BaseApplication.getAppContext()));
                   final ServerResultBean<ResponseObject> result = DataManger.getInstance().createCar(data);
                   final Activity activity = getActivity();
                   if (activity != null) {
                       activity.runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               hideLoadingDialog();
                               // A failed result only hides the dialog and keeps the form on
                               // screen.
                               if (result.isSuccess()) {
                                   if (result.getData() != null) {
                                       DataManger.getInstance().setData(result.getData().getCar_info());
                                       goBack();
                                   }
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
                               Toast.makeText(getActivity(), getString(R.string.create_failed), Toast.LENGTH_SHORT).show();
                           }
                       });
                   }
               }
           }
       });
    }
}
