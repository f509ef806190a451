/*
 * Lets a user who signed in through a third-party platform finish an account by adding a phone
 * number, a verification code and a password. initView takes the platform's UserInfo from
 * DataManger's shared data slot, shows its avatar and name, then empties the slot. The get-code
 * button starts a 60-second countdown driven by a Timer whose ticks are posted to the UI thread,
 * while a pool thread asks the server to send a code to the number. Register sends the request
 * from a pool thread and, on success, saves the login data in preferences, caches the user info
 * and opens HomeActivity as a fresh task.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.login.UserInfo;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.MyUserInfoBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.utils.PreferencesWrapper;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.activitys.HomeActivity;
import com.privimex.pbibi.manager.DataManger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class OauthRegisterFragment extends BaseFragment{
	
	/**
	 * The platform profile read in initView; it stays null when the shared slot was already empty.
	 */
	private UserInfo mUserInfo;
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_oauth_register;
	}

	@Override
	protected void initView(View convertView) {

		convertView.findViewById(R.id.ivBack).setOnClickListener(this);
		
		convertView.findViewById(R.id.tvGetVerCode).setOnClickListener(this);
		// The cast expects whoever opened this fragment to have put a UserInfo in the slot; any
		// other type throws ClassCastException.
		mUserInfo = (UserInfo) DataManger.getInstance().getData();
		// A view made again (e.g. after a rotation) finds the slot emptied below; without the user
		// info, Register goes back to the login page.
		if (mUserInfo != null) {
			Utils.loadImage(BaseApplication.getAppContext(), R.drawable.user_photo, mUserInfo.getUserIcon(), (ImageView)convertView.findViewById(R.id.ivAvater));
			((TextView)convertView.findViewById(R.id.tvName)).setText(mUserInfo.getUserName()+"");
		}
		TextView tvGetVerCode = (TextView) convertView.findViewById(R.id.tvGetVerCode);
		GradientDrawable drawable = (GradientDrawable) tvGetVerCode.getBackground();
		// Both buttons start in the idle colour that the countdown also returns to when it ends.
		drawable.setColor(getResources().getColor(R.color.color_53_54_55));
		
		// The variable is reused for the Register button, which gets the same colour and the click
		// listener.
		tvGetVerCode = (TextView) convertView.findViewById(R.id.tvRegister);
		drawable = (GradientDrawable) tvGetVerCode.getBackground();
		drawable.setColor(getResources().getColor(R.color.color_53_54_55));
		
		tvGetVerCode.setOnClickListener(this);
		// Emptying the slot keeps this profile from being read by the next screen that uses
		// DataManger's data.
		DataManger.getInstance().setData(null);

	}

	private TimerTask mTask;
	private Timer mTimer;
	/**
	 * Seconds left on the code countdown; 0 means no countdown is running, which the get-code
	 * click checks.
	 */
	private int mTotalTime;
	
	/**
	 * 获取手机号
	 */
	private String getMobile() {
		return ((EditText) getView().findViewById(R.id.etPhone)).getText().toString();
	}

	/**
	 * 获取验证码
	 */
	private String getVerficationCode() {
		return ((EditText) getView().findViewById(R.id.etVerfication)).getText().toString();
	}

	/**
	 * 获取登录密码
	 */
	private String getPassword() {
		return ((EditText) getView().findViewById(R.id.etPassword)).getText().toString();
	}
	
	/**
	 * A new task is built for each countdown because a TimerTask that has run or been cancelled
	 * cannot be scheduled again.
	 */
	private void initTimerTask() {
		mTask = new TimerTask() {

			@Override
			public void run() {

				// This runs on the Timer's own thread, so it only posts to the UI thread while the
				// fragment still has a view and an activity, and otherwise stops the timer.
				final Activity activity = getActivity();
				if (getView() == null || activity == null) {
					mTimer.cancel();
				} else {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Only the UI thread changes mTotalTime. From 60, the first tick shows
							// 59; the sixtieth tick reaches 0, shows the free_get text, restores
							// the idle colour and cancels the timer.
							mTotalTime--;
							if (getView() == null) {
								mTimer.cancel();
							} else {
								TextView tvGetVerCode = (TextView) getView().findViewById(R.id.tvGetVerCode);
								tvGetVerCode.setText(String.valueOf(mTotalTime));

								GradientDrawable drawable = (GradientDrawable) tvGetVerCode.getBackground();

								if (mTotalTime <= 0) {
									mTimer.cancel();
									tvGetVerCode.setText(getString(R.string.free_get));
									drawable.setColor(getResources().getColor(R.color.color_53_54_55));
								} else {
									drawable.setColor(getResources().getColor(R.color.color_194_158_103));
								}
							}

						}
					});
				}
			}
		};
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			goBack();
			break;
		case R.id.tvGetVerCode:
			// Clicks during a countdown do nothing, so at most one code request goes out per 60
			// seconds.
			if (mTotalTime <= 0) {
				final String mobile = getMobile();
				if (TextUtils.isEmpty(mobile)) {
					Toast.makeText(getActivity(), getString(R.string.please_input_phone_number), Toast.LENGTH_SHORT).show();
					return;
				}
				// The countdown starts before the request is sent, so it runs whether or not the
				// server call succeeds.
				mTotalTime = 60;
				mTimer = new Timer();
				initTimerTask();
				// First tick after one second, then one every second.
				mTimer.schedule(mTask, 1 * 1000, 1 * 1000);

				GBExecutionPool.getExecutor().execute(new Runnable() {

					@Override
					public void run() {
						String data = Constants.getSendCodeData(mobile,Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
						final ServerResultBean<ResponseObject> result = DataManger.getInstance().sendVerficationCode(data);
						final Activity activity = getActivity();
						if (getView() != null && activity != null) {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// On failure the server's message is shown; the countdown
									// keeps running.
									if (result.isSuccess()&&result.getData()!=null) {
										result.getData().getCode();
									}else {
										if (getView()!= null) {
											Toast.makeText(getActivity(), result.getMsg(), Toast.LENGTH_SHORT).show();
										}
									}
								}
							});
						}
					}
				});
			}
			break;
		case R.id.tvRegister:
			if(mUserInfo == null){
				goBack();
				return;
			}
			final String phone = getMobile();
			final String verCode = getVerficationCode();
			final String password = getPassword();
			// All three fields must be non-empty; their format is not checked here.
			if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(verCode) || TextUtils.isEmpty(password)) {
				Toast.makeText(getActivity(), getString(R.string.please_input_all_message), Toast.LENGTH_SHORT).show();
				return;
			}
			GBExecutionPool.getExecutor().execute(new Runnable() {

				@Override
				public void run() {
					String data = null;
					try {
						// A platform named "SinaWeibo" (any case) fills weiboId and any other
						// platform fills wxId; the other id is sent as an empty string.
						String weiboId = "",wxId="";
						if(mUserInfo.getPlatform().getName().equalsIgnoreCase("SinaWeibo")){
							weiboId = mUserInfo.getUserId();
						}else{
							wxId = mUserInfo.getUserId();
						}
						// The icon URL and name are URL-encoded as UTF-8, and the password is sent
						// as its MD5 hash. UTF-8 is a charset every Java platform must support.
						data = Constants.getOauthRegister(phone, Utils.toMD5(password),URLEncoder.encode(mUserInfo.getUserIcon(),"utf-8"),URLEncoder.encode(mUserInfo.getUserName(),"utf-8"),verCode,weiboId,wxId,Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						return;
					}
					final ServerResultBean<ResponseObject> result = DataManger.getInstance().oauthRegister(data);
					final Activity activity = getActivity();
					if (getView() != null && activity != null) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (result.isSuccess()&&result.getData()!=null) {
									// The same MD5 hash is saved as the password, next to the
									// session id, chat token and user id from the response.
									PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("account", phone);
									PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("password", Utils.toMD5(password));
									PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("session_id", result.getData().getSession_id());
									PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("chat_token", result.getData().getUser_info().getChat_token());
									PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceIntValue("user_id", result.getData().getUser_info().getUser_id());
									MyUserInfoBean myInfo = new MyUserInfoBean();
									myInfo.setUser_info(result.getData().getUser_info());
									DataManger.getInstance().setMyUserInfo(myInfo);
									Intent intent = new Intent(getActivity(), HomeActivity.class);
									// NEW_TASK with CLEAR_TASK empties the back stack, so Back
									// from HomeActivity does not return to the login screens.
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
									getActivity().finish();
									Toast.makeText(getActivity(), getString(R.string.login_successful), Toast.LENGTH_SHORT).show();
								}else {
									if (getView()!= null) {
										Toast.makeText(getActivity(), result.getMsg(), Toast.LENGTH_SHORT).show();
									}
								}
							}
						});
					}
				}
			});

			break;
		default:
			break;
		}
	}
}
