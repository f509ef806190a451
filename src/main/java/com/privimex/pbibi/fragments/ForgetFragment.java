/*
 * Resets a forgotten password in two steps: request an SMS code for the entered phone number, then
 * submit the code with a new password. The code button starts a 60-second countdown on a Timer,
 * and the button refuses new requests until the countdown reaches zero. Both server calls run on
 * the shared executor, and their results are applied on the UI thread only while the fragment
 * still has a view and activity. A successful reset saves the account, hashed password, session
 * and user identity in preferences and in DataManger, then leaves the screen.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.MyUserInfoBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.utils.PreferencesWrapper;
import com.utils.Utils;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.manager.DataManger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 忘记密码
 */
public class ForgetFragment extends BaseFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_forget_password;
	}

	// 用户的手机号码
	private String getMobile() {
		return ((EditText) getView().findViewById(R.id.etPhone)).getText().toString();
	}

	// 用户收到的验证码
	private String getVerficationCode() {
		return ((EditText) getView().findViewById(R.id.etVerfication)).getText().toString();
	}

	// 新密码
	private String getNewPassword() {
		return ((EditText) getView().findViewById(R.id.etNewPassword)).getText().toString();
	}

	@Override
	protected void initView(View rootView) {
		// 返回
		rootView.findViewById(R.id.ivBack).setOnClickListener(this);
		// 获取验证码
		rootView.findViewById(R.id.tvGetVerCode).setOnClickListener(this);
		// 确定下一步
		rootView.findViewById(R.id.tvNext).setOnClickListener(this);
		// Both buttons start in the idle grey; this relies on their backgrounds being
		// GradientDrawable shapes, otherwise the cast throws.
		GradientDrawable myGrad = (GradientDrawable) ((TextView) rootView.findViewById(R.id.tvGetVerCode)).getBackground();
		myGrad.setColor(getResources().getColor(R.color.color_53_54_55));
		GradientDrawable myGrad2 = (GradientDrawable) ((TextView) rootView.findViewById(R.id.tvNext)).getBackground();
		myGrad2.setColor(getResources().getColor(R.color.color_53_54_55));
		rootView.findViewById(R.id.tvNext).setOnClickListener(this);
	}

	private Timer mTimer;
	private TimerTask mTask;
	/**
	 * Seconds left before another code may be requested; zero or less means no countdown is
	 * running.
	 */
	private int mTotalTime;

	private void initTimerTask() {
		// Each tick hops to the UI thread, decrements the counter and shows it on the code button;
		// the timer cancels itself when the fragment is detached or the count reaches zero.
		mTask = new TimerTask() {

			@Override
			public void run() {
				final Activity activity = getActivity();
				// Stops the timer once the fragment has no view or activity, so ticks do not keep
				// firing after the screen is closed.
				if (getView() == null || activity == null) {
					mTimer.cancel();
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The decrement happens on the UI thread, the same thread that reads
						// mTotalTime in onClick.
						mTotalTime--;
						if (getView() == null) {
							mTimer.cancel();
							return;
						}
						TextView tvGetVerCode = (TextView) getView().findViewById(R.id.tvGetVerCode);
						tvGetVerCode.setText(String.valueOf(mTotalTime));
						GradientDrawable myGrad = (GradientDrawable) tvGetVerCode.getBackground();
						// At zero the button text returns to its idle label and grey color; while
						// counting it stays in the highlight color.
						if (mTotalTime <= 0) {
							mTimer.cancel();
							tvGetVerCode.setText(getString(R.string.free_get));
							myGrad.setColor(getResources().getColor(R.color.color_53_54_55));
						} else {
							myGrad.setColor(getResources().getColor(R.color.color_194_158_103));
						}

					}
				});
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
			// Clicks during a countdown are ignored; with an empty phone number only a toast is
			// shown and no timer starts.
			if (mTotalTime <= 0) {
				final String mobile = getMobile();
				if (TextUtils.isEmpty(mobile)) {
					Toast.makeText(getActivity(), getString(R.string.please_input_phone_number), Toast.LENGTH_SHORT).show();
					return;
				}
				mTotalTime = 60;
				mTimer = new Timer();
				initTimerTask();
				// First tick after 1 second and then every second, so starting from 60 the button
				// shows 59 first and reaches 0 after 60 seconds.
				mTimer.schedule(mTask, 1000, 1000);
				GBExecutionPool.getExecutor().execute(new Runnable() {

					@Override
					public void run() {
						String data = Constants.getSendCodeData(mobile,
								Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
						final ServerResultBean<ResponseObject> result = DataManger.getInstance().sendVerficationCode(data);
						final Activity activity = getActivity();
						if (getView() != null && activity != null) {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// Success needs both a success flag and non-null data;
									// anything else shows the server message while the view
									// exists. The countdown keeps running either way.
									if (result.isSuccess() && result.getData() != null) {
										int code = result.getData().getCode();
									} else {
										if (getView() != null) {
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
		case R.id.tvNext:
			final String phone = getMobile();
			final String verCode = getVerficationCode();
			final String newPassword = getNewPassword();
			// All three fields must be non-empty before any request is made.
			if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(verCode) || TextUtils.isEmpty(newPassword)) {
				Toast.makeText(getActivity(), getString(R.string.please_input_all_message), Toast.LENGTH_SHORT).show();
			} else {
				GBExecutionPool.getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						// The new password is sent as an MD5 hash, and the same hash is what gets
						// stored in preferences on success.
						String data = Constants.getForgetPswData(verCode, Utils.toMD5(newPassword), phone,
								Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
						final ServerResultBean<ResponseObject> result = DataManger.getInstance().forgetPsw(data);
						final Activity activity = getActivity();
						if (getView() != null && activity != null) {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// Saves the login the response returns, so the user is signed
									// in under the new password without logging in again.
									if (result.isSuccess() && result.getData() != null) {
										PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("account",
												phone);
										PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("password",
												Utils.toMD5(newPassword));
										PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("session_id",
												result.getData().getSession_id());
										PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("chat_token",
												result.getData().getUser_info().getChat_token());
										PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceIntValue("user_id",
												result.getData().getUser_info().getUser_id());
										MyUserInfoBean bean = new MyUserInfoBean();
										bean.setUser_info(result.getData().getUser_info());
										DataManger.getInstance().setMyUserInfo(bean);
										goBack();
									} else {
										if (getView() != null) {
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
		default:
			break;
		}
	}

}
