/*
 * Drives the sign-up screen: it asks the server for a verification code and registers a new
 * account from four text fields. Tapping the code button starts a 60-second countdown on a Timer
 * whose ticks update the button on the UI thread, and the button cannot send another request until
 * the count reaches zero. Network calls run on the GBExecutionPool executor and hand their results
 * back through runOnUiThread, checking first that the view and activity still exist. A successful
 * registration stores the login data in preferences and DataManger, then replaces the whole task
 * with HomeActivity.
 */
package com.privimex.pbibi.fragments;

import android.app.Activity;
import android.content.Intent;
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
import com.privimex.pbibi.activitys.HomeActivity;
import com.privimex.pbibi.manager.DataManger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class RegisterFragment extends BaseFragment{
    /**
     * Created anew for each countdown, because a cancelled Timer cannot be scheduled again.
     */
    private Timer mTimer;
    private TimerTask mTask;
    /**
     * Seconds left in the countdown; a value above zero blocks further code requests, and zero or
     * less allows a new one.
     */
    private int mTotalTime;
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_register;
    }

    @Override
    protected void initView(View view) {
        view.findViewById(R.id.ivBack).setOnClickListener(this);
        view.findViewById(R.id.tvGetVerCode).setOnClickListener(this);
        TextView textView = (TextView) view.findViewById(R.id.tvGetVerCode);
        // The code button and the next button share the grey idle colour set here; the countdown
        // turns the code button gold and back.
        GradientDrawable bgDrawable = (GradientDrawable) textView.getBackground();
        bgDrawable.setColor(getResources().getColor(R.color.color_53_54_55));
        TextView textView1 = (TextView) view.findViewById(R.id.tvNext);
        GradientDrawable bgDrawable1 = (GradientDrawable) textView1.getBackground();
        bgDrawable1.setColor(getResources().getColor(R.color.color_53_54_55));
        textView1.setOnClickListener(this);
    }

    private String getMobile() {
        return ((EditText) getView().findViewById(R.id.etPhone)).getText().toString();
    }

    private String getNickname() {
        return ((EditText) getView().findViewById(R.id.etNickName)).getText().toString();
    }

    private String getVerficationCode() {
        return ((EditText) getView().findViewById(R.id.etVerfication)).getText().toString();
    }

    private String getPassword() {
        return ((EditText) getView().findViewById(R.id.etPassword)).getText().toString();
    }

    /**
     * Builds a fresh task for mTimer, since a TimerTask instance can be scheduled only once.
     */
    private void initTimerTask() {
        mTask = new TimerTask() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                // Runs on the timer thread: once the fragment has lost its view or activity, the
                // timer stops itself so no later tick touches a dead UI.
                if (getView() == null || activity == null) {
                    mTimer.cancel();
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Decremented on the UI thread, so this counter and the check in onClick
                        // are never changed from two threads at once.
                        mTotalTime--;
                        if (getView() == null) {
                            mTimer.cancel();
                            return;
                        }
                        TextView textView = (TextView) getView().findViewById(R.id.tvGetVerCode);
                        textView.setText(String.valueOf(mTotalTime));
                        GradientDrawable bgDrawable = (GradientDrawable) textView.getBackground();

                        // With mTotalTime starting at 60 and one tick per second after a
                        // one-second delay, the 60th tick (about 60 s after the click) reaches 0
                        // and restores the label and grey colour.
                        if (mTotalTime <= 0) {
                            mTimer.cancel();
                            textView.setText(getString(R.string.free_get));
                            bgDrawable.setColor(getResources().getColor(R.color.color_53_54_55));
                        }else {
                            bgDrawable.setColor(getResources().getColor(R.color.color_194_158_103));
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
                // Taps during a running countdown fall through and do nothing.
                if (mTotalTime <= 0) {
                    final String mobile = getMobile();
                    if (TextUtils.isEmpty(mobile)) {
                        Toast.makeText(getActivity(), getString(R.string.please_input_phone_number), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The countdown starts before the request is sent, so a failed request still
                    // locks the button for the full 60 seconds.
                    mTotalTime = 60;
                    mTimer = new Timer();
                    initTimerTask();
                    // The first tick comes after one second, so the button keeps its label until
                    // then.
                    mTimer.schedule(mTask, 1000, 1000);

                    GBExecutionPool.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            String data =  Constants.getSendCodeData(mobile, Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
                            ServerResultBean<ResponseObject> result = DataManger.getInstance().sendVerficationCode(data);
                            final Activity activity = getActivity();
                            // The result is dropped if the user left the screen while the request
                            // was running.
                            if (getView() != null && activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (result.isSuccess()&& result.getData() != null) {
                                            result.getData().getCode();
                                        }else {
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
                final String nickName = getNickname();
                final String phone = getMobile();
                final String verCode = getVerficationCode();
                final String password = getPassword();
                // All four fields must be non-empty; the server checks the verification code
                // itself.
                if (TextUtils.isEmpty(nickName) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(verCode) || TextUtils.isEmpty(password)) {
                    Toast.makeText(getActivity(), getString(R.string.please_input_all_message), Toast.LENGTH_SHORT).show();
                }else {
                    GBExecutionPool.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            String data;
                            try {
                                // The password is sent as Utils.toMD5 of the text, and the
                                // nickname is URL-encoded as UTF-8, so a space in it becomes "+".
                                data = Constants.getRegisterData(verCode, phone, Utils.toMD5(password), URLEncoder.encode(nickName, "utf-8"), Constants.getDeviceIdentifier(BaseApplication.getAppContext()));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                // If encoding fails, nothing is sent and the user sees no message.
                                return;
                            }
                            ServerResultBean<ResponseObject> result = DataManger.getInstance().userRegister(data);
                            final Activity activity = getActivity();
                            if (getView() != null && activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (result.isSuccess()&& result.getData() != null) {
                                            PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("account", phone);
                                            // The same MD5 value that was sent to the server is
                                            // stored, not the typed text.
                                            PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("password", Utils.toMD5(password));
                                            PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("session_id", result.getData().getSession_id());
                                            PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("chat_token", result.getData().getUser_info().getChat_token());
                                            PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceIntValue("user_id", result.getData().getUser_info().getUser_id());

                                            MyUserInfoBean bean = new MyUserInfoBean();
                                            bean.setUser_info(result.getData().getUser_info());
                                            // Placing the returned user info in DataManger lets
                                            // later screens read the signed-in user without asking
                                            // the server again.
                                            DataManger.getInstance().setMyUserInfo(bean);
                                            Intent intent = new Intent(getActivity(), HomeActivity.class);
                                            // NEW_TASK with CLEAR_TASK removes every activity
                                            // under HomeActivity, so Back cannot return to the
                                            // sign-up screen.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                            getActivity().finish();
                                            Toast.makeText(getActivity(), getString(R.string.login_successful), Toast.LENGTH_SHORT).show();

                                        }else {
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
        }
    }
}
