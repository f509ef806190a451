/*
 * Base activity for the app's screens that links the user's session to RongIM chat and tracks when
 * the app goes to and returns from the background. On creation for a logged-in user it connects
 * with a stored chat token, or logs in again on a worker thread to get one. onStart and onStop
 * share the static isNotComeFromBG flag across all activities to decide when onFromBackground and
 * onToBackground run. It also offers shared helpers: one reusable two-button dialog per activity,
 * navigation to activities or to fragments hosted in EmptyActivity, back-stack handling and
 * fragment lookup by class-name tag.
 */
package com.privimex.pbibi.activitys;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.beans.MyUserInfoBean;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.utils.PreferencesWrapper;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.fragments.BaseFragment;
import com.privimex.pbibi.interfaces.IDismissListener;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.TwoBtnsDialog;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Preference key under which onToBackground stores the time in milliseconds and
     * onFromBackground reads it back.
     */
    private String TO_BACKGROUND_TIME = "to_background_time";
    private boolean mIsFullScreen;
    /**
     * Public so subclasses can reach it; showPublicDialog fills it lazily and keeps it for later
     * calls.
     */
    public TwoBtnsDialog mTwoBtnsDialog = null;
    /**
     * Static, so shared by every activity: false means the next onStart counts as a return from
     * background. It starts false, so the first onStart in the process also calls
     * onFromBackground.
     */
    private static boolean isNotComeFromBG = false;

    /**
     * Filled on the first getDisplaymetrics call and returned as is afterwards.
     */
    private DisplayMetrics mDisplaymetrics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A cached token is used directly; otherwise getChatToken logs in again, and its success
        // path calls connect itself.
        if (DataManger.getInstance().isUserLogin()) {
            String token = Constants.getChatToken(this);
            if (!TextUtils.isEmpty(token)) {
                connect(token);
            } else {
                getChatToken();
            }
        }
    }

    @Override
    protected void onStart() {
        // Set to true after the callback so later starts in the same foreground stretch skip it,
        // until onStop finds the process in the background and resets it.
        if (!isNotComeFromBG) {
            onFromBackground();
            isNotComeFromBG = true;
        }
        super.onStart();
        BaseApplication.setIsRunning(true);
    }

    /**
     * 设置全屏显示
     *
     * @param isFull 是否全屏
     */
    public void setScreenFull(boolean isFull) {
        if (isFull) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // OR adds only the fullscreen bit and keeps the other window flags; the AND with the
            // complement below clears only that bit.
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
            mIsFullScreen = true;
        } else {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(params);
            // Leaving fullscreen also clears FLAG_LAYOUT_NO_LIMITS, so the window is no longer
            // laid out beyond the screen bounds.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            mIsFullScreen = false;
        }
    }

    /**
     * 显示公用窗口
     */
    public DialogFragment showPublicDialog(final String strTitle, final String strMessage, final String strLeftBtnText,
                                           final String strRightBtnText, final Handler callback) {
        // Each activity keeps one dialog, so a finished one is not held. A dialog the fragment
        // manager still holds under the class-name tag is reused before a new one is made.
        if (mTwoBtnsDialog == null) {
            mTwoBtnsDialog = (TwoBtnsDialog) getSupportFragmentManager().findFragmentByTag(TwoBtnsDialog.class.getName());
            if (mTwoBtnsDialog == null) {
                mTwoBtnsDialog = (TwoBtnsDialog) DialogFragment.instantiate(getApplicationContext(), TwoBtnsDialog.class.getName());
            }
        }
        mTwoBtnsDialog.setTextInfo(strTitle, strMessage, strLeftBtnText, strRightBtnText, true, false, callback);
        // While the dialog is shown, the new request waits: the dismiss listener calls
        // showPublicDialog again with the same arguments once the current dialog closes.
        if (mTwoBtnsDialog.isShow()) {
            mTwoBtnsDialog.setOnDismissListener(new IDismissListener() {
                @Override
                public void onDismiss() {
                    showPublicDialog(strTitle, strMessage, strLeftBtnText, strRightBtnText, callback);
                }
            });
        } else {
            // Removing and then adding in one transaction attaches the dialog under its class-name
            // tag; commitAllowingStateLoss lets this run even after the activity's state has been
            // saved.
            if (!mTwoBtnsDialog.isAdded()) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(mTwoBtnsDialog);
                ft.add(mTwoBtnsDialog, TwoBtnsDialog.class.getName());
                ft.commitAllowingStateLoss();
            }
            // Marked shown at once, although the commit runs later, so a second call made before
            // the dialog appears takes the waiting path above.
            mTwoBtnsDialog.setIsShow(true);
        }
        return mTwoBtnsDialog;
    }

    private void getChatToken() {
        GBExecutionPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread and rebuilds the login payload from the stored device
                // identifier, account and password.
                String loginData = Constants.getLoginData(Constants.getDeviceIdentifier(BaseApplication.getAppContext()), Constants.getAccount(BaseApplication.getAppContext()), Constants.getPassword(BaseApplication.getAppContext()));
                //登陆结果
                final ServerResultBean<ResponseObject> result = DataManger.getInstance().userLogin(loginData);

                // Results are handled on the UI thread; on failure or null data nothing is stored
                // and no chat connection is made.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isSuccess()) {
                            if (result.getData() != null) {
                                PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("session_id", result.getData().getSession_id());
                                PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("chat_token", result.getData().getUser_info().getChat_token());
                                PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceIntValue("user_id", result.getData().getUser_info().getUser_id());
                                MyUserInfoBean myUserInfoBean = new MyUserInfoBean();
                                myUserInfoBean.setUser_info(result.getData().getUser_info());
                                DataManger.getInstance().setMyUserInfo(myUserInfoBean);
                                // The session id, chat token and user id are written first, then
                                // connect gets the token read back through Constants.getChatToken.
                                connect(Constants.getChatToken(BaseApplication.getAppContext()));
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs after super.onStop; if another of the app's own activities comes to the front, the
        // process is not background and the flag stays true.
        if (isBackground()) {
            isNotComeFromBG = false;
            onToBackground();
        } else {
            isNotComeFromBG = true;
        }
    }

    protected void onToBackground() {
        // Saves the time of leaving and marks the application as not running.
        PreferencesWrapper.getInstanse(getApplicationContext()).setPreferenceLongValue(TO_BACKGROUND_TIME, System.currentTimeMillis());
        BaseApplication.setIsRunning(false);
    }

    protected void onFromBackground() {
        long lastTime = PreferencesWrapper.getInstanse(getApplicationContext()).getPreferenceLongValue(TO_BACKGROUND_TIME);
        // Elapsed time is now minus the saved time against 30 * 60 * 1000 = 1,800,000 ms; leaving
        // at 0 and returning at 1,900,000 ms meets it.
        if (System.currentTimeMillis() - lastTime >= 30 * 60 * 1000) {

        }

        BaseApplication.setIsRunning(true);
    }

    public DisplayMetrics getDisplaymetrics() {
        if (mDisplaymetrics == null) {
            // Metrics of the default display are read once per activity.
            mDisplaymetrics = new DisplayMetrics();
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(mDisplaymetrics);
        }

        return mDisplaymetrics;
    }

    private boolean isBackground() {
        boolean ret = false;
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Finds the process whose name equals the package name; the result is true only for
            // BACKGROUND or PERCEPTIBLE_PRE_26 importance. If it is not listed or anything throws,
            // false is returned and onStop treats the app as foreground.
            List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo processInfo : tasks) {
                if (processInfo.processName.equals(getPackageName())) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND || processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE_PRE_26) {
                        ret = true;
                    }
                    break;
                }
            }
        } catch (Exception e) {

        }

        return ret;
    }

    public void errorCodeDo(String errorCode) {

    }

    /**
     * 打开 Activity，或在 EmptyActivity 中打开 Fragment
     *
     * @return 类型不支持时返回 false
     */
    public boolean gotoPager(Class<?> className, Bundle params) {
        Intent intent = null;
        // Activity subclasses start directly; BaseFragment subclasses run inside EmptyActivity,
        // which gets the class name under "FRAGMENT_NAME" next to any params. Any other class
        // starts nothing.
        if (Activity.class.isAssignableFrom(className)) {
            intent = new Intent(this, className);
            if (params != null) {
                intent.putExtras(params);
            }
            startActivity(intent);
        } else if (BaseFragment.class.isAssignableFrom(className)) {
            String targetClassName = className.getName();
            intent = new Intent(this, EmptyActivity.class);
            if (params != null) {
                intent.putExtras(params);
            }
            intent.putExtra("FRAGMENT_NAME", targetClassName);
            startActivity(intent);

        } else {
            return false;
        }
        return true;
    }

    //回退栈多于一个时弹出，否则关闭当前页面
    public void goBack() {
        // Pending transactions run first so the count includes fragments just committed. The
        // bottom entry is never popped; with one entry or none the activity finishes.
        getSupportFragmentManager().executePendingTransactions();
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    //链接融云的方法
    private void connect(final String token) {
        // The connection starts from a pool thread; the callbacks only log errors, and success
        // does nothing.
        GBExecutionPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                RongIM.connect(token, new RongIMClient.ConnectCallback() {
                    @Override
                    public void onTokenIncorrect() {
                        //token过期或者不正确。
                        //如果设置了token有效期并且token过期，请重新请求您的服务器获取新的token
                        //如果没有设置token有效期却提示token错误，请检查您客户端和服务器的appkey是否匹配，还有检查您获取token的流程。
                        Log.d("BaseActivity","--onTokenIncorrect");
                    }

                    @Override
                    public void onSuccess(String userId) {
                        //连接融云成功
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        Log.d("BaseActivity","--onError" + errorCode);
                    }
                });
            }
        });
    }

    public BaseFragment getVisibleFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if(fragments != null){
           // Returns the first non-null visible fragment, cast to BaseFragment; if none is visible
           // it falls back to BaseApplication.getCurFragment, and it returns null only when
           // getFragments gives null.
           for(Fragment fragment : fragments){
               if(fragment != null && fragment.isVisible())
                   return (BaseFragment) fragment;
           }
           return BaseApplication.getCurFragment();
        }
        return null;
    }
    /**
     * 按类名查找已添加的 Fragment，找不到则新建
     */
    public BaseFragment getFragmentByName(String targetClassName) {
        // Looks up by a tag equal to the class name; a newly instantiated fragment is not added,
        // so the caller must add it, under that tag if later lookups should find it.
        BaseFragment targetFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(targetClassName);
        if (targetFragment == null) {
            targetFragment = (BaseFragment) Fragment.instantiate(this, targetClassName);
        }
        return targetFragment;
    }
}
