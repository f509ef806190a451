/*
 * Runs the login screen: guest entry, account-and-password login, and third-party login through
 * ShareSDK's LoginApi for WeChat and Sina Weibo. Both login paths send their request from a
 * GBExecutionPool thread and handle the reply on the UI thread. On success the reply's session
 * data goes into PreferencesWrapper and the user info into DataManger, HomeActivity starts on a
 * cleared task, and a RongIM connection is opened. A third-party login the server rejects with
 * error 51008 instead hands the UserInfo to OauthRegisterFragment through DataManger.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.login.LoginApi;
import cn.sharesdk.login.OnLoginListener;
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

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class LoginFragment extends BaseFragment {
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_login;
	}

	@Override
	protected void initView(View view) {
		view.findViewById(R.id.rlVis).setOnClickListener(this);
		view.findViewById(R.id.tvRegister).setOnClickListener(this);
		view.findViewById(R.id.tvForgetPassword).setOnClickListener(this);
		view.findViewById(R.id.btnLogin).setOnClickListener(this);
		// The WeChat button is shown only when Utils.isWeixinAvilible reports true; the listener
		// is attached either way.
		if (Utils.isWeixinAvilible(getActivity()))
		{
			view.findViewById(R.id.btnWeChat).setVisibility(View.VISIBLE);
		}
		else
		{
			view.findViewById(R.id.btnWeChat).setVisibility(View.GONE);
		}
		view.findViewById(R.id.btnWeChat).setOnClickListener(this);
		view.findViewById(R.id.btnWeibo).setOnClickListener(this);
		// ShareSDK is initialised here, while the view is built, before any platform button can be
		// tapped.
		ShareSDK.initSDK(getActivity());
	}

	public String getAccount()
    {
        // Returned untrimmed, so surrounding spaces reach the request exactly as typed.
        return ((EditText)getView().findViewById(R.id.etUser)).getText().toString();
    }

    public String getPassword()
    {
        return ((EditText)getView().findViewById(R.id.etPassword)).getText().toString();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlVis:
			// Guest entry opens HomeActivity without logging in; NEW_TASK together with CLEAR_TASK
			// removes this screen from the back stack, so Back does not return here.
			Intent intent = new Intent(getActivity(), HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			getActivity().finish();
			break;
			case R.id.btnWeChat:
				login("Wechat");
				break;
			case R.id.btnWeibo:
				login("SinaWeibo");
				break;
		case R.id.btnLogin:
			login();
			break;
		case R.id.tvRegister:
			gotoPager(RegisterFragment.class, null);
			break;
		case R.id.tvForgetPassword:
			gotoPager(ForgetFragment.class, null);
			break;
		}
	}

	/**
	 * Runs the ShareSDK login for the given platform name; when it succeeds, the listener copies
	 * the platform's stored profile into a UserInfo and passes it to oauthLogin.
	 */
	private void login(String platformName)
	{
		LoginApi api = new LoginApi();
		api.setPlatform(platformName);
		api.setOnLoginListener(new OnLoginListener() {

			public boolean onLogin(Platform platform, HashMap<String, Object> res) {
				PlatformDb platDB = platform.getDb();//获取平台数据DB
				platDB.getToken();
				platDB.getUserGender();
				platDB.getUserIcon();
				platDB.getUserId();
				platDB.getUserName();
				UserInfo userInfo = new UserInfo();
				userInfo.setUserIcon(platDB.getUserIcon());
				userInfo.setUserId(platDB.getUserId());
				userInfo.setUserName(platDB.getUserName());
				userInfo.setUserGender(platDB.getUserGender());
				// For WeChat the id sent on is the unionid from the response map, which replaces
				// the PlatformDb user id.
				if (platform.getName().equalsIgnoreCase("Wechat"))
				{
					userInfo.setUserId((String) res.get("unionid"));
				}
				userInfo.setPlatform(platform);
				oauthLogin(userInfo);
				return true;
			}
		});
		api.login(getActivity());
	}

    /**
     * Reads both fields on the UI thread, then performs the login on a pool thread.
     */
    private void login()
    {
        final String account = getAccount();
        final String password = getPassword();
        GBExecutionPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The password goes through Utils.toMD5 before Constants.getLoginData combines it
                // with the device identifier and account.
                String data = Constants.getLoginData(Constants.getDeviceIdentifier(BaseApplication.getAppContext()), account, Utils.toMD5(password));
                final ServerResultBean<ResponseObject> result = DataManger.getInstance().userLogin(data);
                final Activity activity = getActivity();
                if (getView() != null && activity != null)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() != null)
                            {
                                // Success needs both the success flag and a data payload, because
                                // the session id and user info are read from getData().
                                if (result.isSuccess() && result.getData() != null)
                                {
                                    // Saves the account, the hashed password, the session id, the
                                    // chat token and the user id, then places the user info in
                                    // DataManger.
                                    PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("account", account);
                                    PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("password", Utils.toMD5(password));
                                    PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("session_id", result.getData().getSession_id());
                                    PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("chat_token", result.getData().getUser_info().getChat_token());
                                    PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceIntValue("user_id", result.getData().getUser_info().getUser_id());
                                    MyUserInfoBean myInfo = new MyUserInfoBean();
                                    myInfo.setUser_info(result.getData().getUser_info());
                                    DataManger.getInstance().setMyUserInfo(myInfo);
                                    Intent intent = new Intent(getActivity(), HomeActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    getActivity().finish();
                                    // connect runs only after chat_token has been written, and it
                                    // uses the application context rather than the finishing
                                    // activity.
                                    connect(Constants.getChatToken(BaseApplication.getAppContext()));
                                    Toast.makeText(getActivity(), getString(R.string.login_successful), Toast.LENGTH_SHORT).show();
                                }
                                else
                                {
                                    Toast.makeText(getActivity(), result.getMsg(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

	private void oauthLogin(final UserInfo userInfo)
	{
		// A loading dialog covers the request; the UI-thread runnable below hides it.
		showLoadingDialog("", null, true);
		GBExecutionPool.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				String data = null;
				try {
					String weiboId = "";
					String wxId = "";
					// Only one of the two ids is filled: a Sina Weibo login sends the platform
					// user id as weiboId, any other platform sends it as wxId, and the other stays
					// an empty string.
					if (userInfo.getPlatform().getName().equalsIgnoreCase("SinaWeibo"))
					{
						weiboId = userInfo.getUserId();
					}
					else
					{
						wxId = userInfo.getUserId();
					}
                    // The icon and user name are URL-encoded as UTF-8; the ids are passed
                    // unencoded.
                    data = Constants.getOauthLogin(URLEncoder.encode(userInfo.getUserIcon(), "utf-8"), Constants.getDeviceIdentifier(BaseApplication.getAppContext()), URLEncoder.encode(userInfo.getUserName(), "utf-8"), weiboId, wxId);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return;
				}
				final ServerResultBean<ResponseObject> result = DataManger.getInstance().oauthLogin(data);
                final Activity activity = getActivity();
                if (getView() != null && activity != null)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
							hideLoadingDialog();
							if (getView() != null)
							{
								if (result.isSuccess() && result.getData() != null)
								{
									PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("session_id", result.getData().getSession_id());
									PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("chat_token", result.getData().getUser_info().getChat_token());
									PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceIntValue("user_id", result.getData().getUser_info().getUser_id());
									MyUserInfoBean myInfo = new MyUserInfoBean();
									myInfo.setUser_info(result.getData().getUser_info());
									DataManger.getInstance().setMyUserInfo(myInfo);
									Intent intent = new Intent(getActivity(), HomeActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
									getActivity().finish();
									connect(Constants.getChatToken(BaseApplication.getAppContext()));
									Toast.makeText(getActivity(), getString(R.string.login_successful), Toast.LENGTH_SHORT).show();
								}
								else
								{
									// Error 51008 sends the user to OauthRegisterFragment with the
									// UserInfo handed over through DataManger; any other failure
									// only shows the server's message.
									if (result.getErrorCode() == 51008)
									{
										DataManger.getInstance().setData(userInfo);
										gotoPager(OauthRegisterFragment.class, null);
									}
									else
									{
										Toast.makeText(getActivity(), result.getMsg(), Toast.LENGTH_SHORT).show();
									}
								}
                            }
                        }
                    });
                }
			}
		});
	}

    /**
     * Connects the RongIM client with the given token from a pool thread; token and other errors
     * are only logged, and a successful connection triggers no further action here.
     */
    private void connect(final String token) {
		GBExecutionPool.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				RongIM.connect(token, new RongIMClient.ConnectCallback() {

					@Override
					public void onTokenIncorrect() {

						Log.d("BaseActivity", "--onTokenIncorrect");
					}

					@Override
					public void onSuccess(String userid) {


					}

					@Override
					public void onError(RongIMClient.ErrorCode errorCode) {

						Log.d("BaseActivity", "--onError" + errorCode);
					}
				});
			}
		});

    }
}
