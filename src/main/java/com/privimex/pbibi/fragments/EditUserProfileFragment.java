/*
 * Edits the current user's avatar, nickname, gender and signature, prefilled from the user info
 * DataManger holds. A new avatar arrives as a File in DataManger's shared data slot from the
 * camera or album page, is cut square to the screen size in onHiddenChanged and kept as a Bitmap
 * until Finish. Finish either sends the update at once with an empty avatar hash, or first fetches
 * an upload token, saves the bitmap as a JPEG, uploads it and passes the returned hash on. A
 * successful update is stored in DataManger and RongIM's user cache before the page goes back.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.MyUserInfoBean;
import com.beans.UserInfoBean;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.utils.AsyncRun;
import com.utils.BitmapUtil;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.activitys.BaseActivity;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.MorePopupWindow;
import com.privimex.pbibi.view.WheelViewPopupWindow;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUserProfileFragment extends BaseFragment {
	/**
	 * Gender code sent to the server: 1 is shown as man and any other value as woman.
	 */
	private int mGender;
	/**
	 * Square avatar picked on this page; null until one is picked, and whether Finish uploads
	 * first depends on it.
	 */
	private Bitmap mNewAvater;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_edit_profile;
	}

	@Override
	protected void initView(View rootView) {
		MyUserInfoBean myUserInfo = DataManger.getInstance().getMyUserInfo();
		UserInfoBean userInfoBean = myUserInfo.getUser_info();
		Utils.loadImage(BaseApplication.getAppContext(), R.drawable.user_photo, userInfoBean.getProfile().getAvatar(),
				(ImageView) rootView.findViewById(R.id.ivAvater));
		
		EditText etNickName = (EditText) rootView.findViewById(R.id.etNickName);
		etNickName.setText(userInfoBean.getProfile().getNickname());
		// Places the cursor after the existing nickname.
		etNickName.setSelection(userInfoBean.getProfile().getNickname().length());
		mGender = userInfoBean.getProfile().getGender();
		((TextView) rootView.findViewById(R.id.tvSex)).setText(mGender == 1 ? getString(R.string.man) : getString(R.string.woman));
		((EditText) rootView.findViewById(R.id.etBio)).setText(userInfoBean.getProfile().getSignature());
		
		rootView.findViewById(R.id.tvFinish).setOnClickListener(this);
		rootView.findViewById(R.id.llSkip).setOnClickListener(this);
		rootView.findViewById(R.id.llGender).setOnClickListener(this);
		rootView.findViewById(R.id.llCamera).setOnClickListener(this);
		rootView.findViewById(R.id.ivBack).setOnClickListener(this);
		
	}
	
	private String getNickName() {
		return ((EditText)getView().findViewById(R.id.etNickName)).getText().toString();
	}
	
	private String getSignature() {
		return ((EditText)getView().findViewById(R.id.etBio)).getText().toString();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs the show path on every start so an avatar file left in the slot by the camera or
		// album page is picked up.
		onHiddenChanged(false);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!isHidden()) {
			Object object = DataManger.getInstance().getData();
			if (object != null && object instanceof File) {
				// The picked file is decoded as a square bitmap bounded by the display's width and
				// height.
				mNewAvater = BitmapUtil.getSquareBmpFromFile(((File) object).getAbsolutePath(), 
								((BaseActivity)getActivity()).getDisplaymetrics().widthPixels,
								((BaseActivity)getActivity()).getDisplaymetrics().heightPixels);
				if (mNewAvater != null) {
					((ImageView)getView().findViewById(R.id.ivAvater)).setImageBitmap(mNewAvater);
				}
			}
			// The slot is cleared on every show, so anything other than a File is dropped unread.
			DataManger.getInstance().setData(null);
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.ivBack:
		case R.id.llSkip:
			goBack();
			break;
		case R.id.llGender:
			WheelViewPopupWindow wheelViewPopupWindow = new WheelViewPopupWindow(getActivity(), new WheelViewPopupWindow.OnSelectItemListener() {
				
				@Override
				public void onSelect(int firstSelect, Object firstData,
						int secondSelect, Object secondData, int thirdSelect,
						Object thirdData) {
					// The wheel's first column is zero-based: index 0 gives gender 1 (man), index
					// 1 gives 2 (woman).
					mGender = firstSelect + 1;
					((TextView) v.findViewById(R.id.tvSex)).setText(mGender == 1 ? getString(R.string.man) : getString(R.string.woman));
				}
			}, WheelViewPopupWindow.WHEEL_VIEW_WINDOW_TYPE.TYPE_GENDER);
			wheelViewPopupWindow.initView();
			wheelViewPopupWindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.tvFinish:
			// The dialog is shown before either path and hidden by editUserProfile or a failure
			// branch.
			showLoadingDialog("", null, false);
			if (mNewAvater == null) {
				// With no new avatar an empty hash is sent and no upload takes place.
				editUserProfile("");
			} else {
				uploadFiles();
			}
			break;
		case R.id.llCamera:
			showSelectWindow();
			break;
		default:
			break;
		}
	}
	
	private void uploadFiles() {
			GBExecutionPool.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				String json = Constants.getUploadTokenData(Constants.getDeviceIdentifier(BaseApplication.getAppContext()),
						Constants.getSessionId(BaseApplication.getAppContext()));
				ServerResultBean<ResponseObject> serverResultBean = DataManger.getInstance().getUploadToken(json);
				// An empty upload token fails as a refused request does.
				if (serverResultBean.isSuccess() && !TextUtils.isEmpty(serverResultBean.getData().getUpload_token())) {
					String uploadToken = serverResultBean.getData().getUpload_token();
					if (!TextUtils.isEmpty(uploadToken)) {
						// The bitmap is written to a JPEG file, and that file is what gets
						// uploaded.
						String path = Utils.saveJpeg(mNewAvater, getActivity());
						UploadManager uploadManager = new UploadManager(com.privimex.pbibi.manager.ServerDataManager.getUploadConfiguration());
						String id = UUID.randomUUID().toString();
						uploadManager.put(new File(path), id, uploadToken, new UpCompletionHandler() {
							@Override
							public void complete(String key, ResponseInfo info, JSONObject res) {
								// A failed upload (network or server error) answers no JSON.
								if (res == null) {
									hideLoadingDialog();
									Toast.makeText(BaseApplication.getAppContext(), R.string.create_failed, Toast.LENGTH_SHORT).show();
									return;
								}
								try {
									String hash = res.getJSONObject("data").getString("hash");
									// The stored hash goes into the profile update, which runs on
									// its own pool thread.
									editUserProfile(hash);
								} catch (JSONException e) {
									e.printStackTrace();
									hideLoadingDialog();
								}
							}
						}, null);
					}
				} else {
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
	
	private void editUserProfile(final String avaterHash) {
		GBExecutionPool.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// A null hash becomes empty; the third argument is always empty, and signature
					// and nickname are URL-encoded as UTF-8.
					String json = Constants.getUpdateUserInfoData(avaterHash == null ? "" : avaterHash, 
							Constants.getSessionId(BaseApplication.getAppContext()), "", String.valueOf(mGender),
							Constants.getDeviceIdentifier(BaseApplication.getAppContext()),
							URLEncoder.encode(getSignature(), "utf-8"),
							URLEncoder.encode(getNickName(), "utf-8"));
					ServerResultBean<ResponseObject> updateUserInfo = DataManger.getInstance().updateUserInfo(json);
					// The dialog closes as soon as the server answers; a refused update shows no
					// message and leaves the page open.
					AsyncRun.run(new Runnable() {
						@Override
						public void run() {
							hideLoadingDialog();
						}
					});
					
					if (updateUserInfo.isSuccess() && updateUserInfo.getData() != null) {
						UserInfoBean userInfoBean = updateUserInfo.getData().getUser_info();
						MyUserInfoBean myUserInfoBean = DataManger.getInstance().getMyUserInfo();
						myUserInfoBean.setUser_info(userInfoBean);
						// The chat user record takes the id as a string plus the server's returned
						// nickname and avatar, parsed as a Uri.
						UserInfo userInfo = new UserInfo(String.valueOf(userInfoBean.getUser_id()), 
								userInfoBean.getProfile().getNickname(), Uri.parse(userInfoBean.getProfile().getAvatar()));
						
						RongIM.getInstance().refreshUserInfoCache(userInfo);
						RongIM.getInstance().setCurrentUserInfo(userInfo);
						DataManger.getInstance().setMyUserInfo(myUserInfoBean);
						
						final Activity activity = getActivity();
						// goBack runs only while both the view and the activity still exist.
						if (getView() != null && activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									goBack();
								}
							});
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					AsyncRun.run(new Runnable() {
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
	 * 选择照片
	 */
	public void showSelectWindow() {
		MorePopupWindow morePopupWindow = new MorePopupWindow(getActivity(), new MorePopupWindow.MorePopupWindowClickListener() {
			
			@Override
			public void onThirdBtnClicked() {
			}
			
			@Override
			public void onSecondBtnClicked() {
				Bundle bundle = new Bundle();
				// The album page is opened in avatar mode; the picked file comes back through the
				// slot.
				bundle.putInt("select_photo_type", SelectAlbumPhotoFragment.SELECT_PHOTO_FOR_AVATER);
				gotoPager(SelectAlbumPhotoFragment.class, bundle);
			}
			
			@Override
			public void onFourthBtnClicked() {
			}
			
			@Override
			public void onFirstBtnClicked() {
				Bundle bundle = new Bundle();
				// The camera opens with cut_photo_type 0 for the avatar.
				bundle.putInt("cut_photo_type", 0);
				gotoPager(CameraFragment.class, bundle);
			}

			@Override
			public void onCancelBtnClicked() {
				
			}
		}, MorePopupWindow.MORE_POPUP_WINDOW_TYPE.TYPE_ADD_PICTURE_MODEL);
		morePopupWindow.initView();
		morePopupWindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
}
