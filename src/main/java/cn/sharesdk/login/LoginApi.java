/*
 * Runs a third-party platform login through ShareSDK and hands the resulting user info to an
 * OnLoginListener on the main thread. A caller sets the platform name and the listener, then calls
 * login. login initializes the SDK, clears any existing authorization, attaches a callback and
 * asks the platform for the user info. The callback turns each user-info result into a Message on
 * a Handler bound to the main looper, and handleMessage unpacks it there. The listener is called
 * only for a completed request whose platform database holds a non-empty token.
 */
package cn.sharesdk.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;

import java.util.HashMap;

/**
 * 授权登录辅助类
 */
public class LoginApi implements Handler.Callback {
    /**
     * Message what codes for the three callback outcomes; each message also carries the platform
     * action in arg2.
     */
    private static final int MSG_AUTH_CANCEL = 1;
    private static final int MSG_AUTH_ERROR = 2;
    private static final int MSG_AUTH_COMPLETE = 3;

    /**
     * Bound to the main looper with this object as callback, so handleMessage runs on the main
     * thread whatever thread the platform reports on.
     */
    private Handler handler;

    /**
     * 要授权的平台名称
     */
    private String platform;

    /**
     * 当用户登录后的回调
     */
    private OnLoginListener loginListener;
    /**
     * Set by login from the caller's context, reduced to its application context.
     */
    private Context context;

    public LoginApi() {
        handler = new Handler(Looper.getMainLooper(), this);
    }

    /**
     * 设置要授权的平台
     * @param platName 平台的名称
     */
    public void setPlatform(String platName) {
        this.platform = platName;
    }

    /**
     * 设置用户登录后的回调
     * @param login 登录情况回调
     */
    public void setOnLoginListener(OnLoginListener login) {
        this.loginListener = login;
    }

    /**
     * 执行登录操作
     * @param context 应用的上下文
     */
    public void login(Context context) {
        this.context = context.getApplicationContext();
        // With no platform name set, or a name ShareSDK returns no platform for, login returns
        // without ever calling the listener.
        if (platform != null) {
            ShareSDK.initSDK(context);
            cn.sharesdk.framework.Platform plat = ShareSDK.getPlatform(platform);
            if (plat != null) {
                // A still valid authorization is removed first, so every login asks the platform
                // for the user again and the listener is called each time.
                if (plat.isAuthValid()) {
                    plat.removeAccount(true);
                }
                    plat.SSOSetting(false);
                    plat.setPlatformActionListener(new PlatformActionListener() {
                        public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
                            // Only results of the user-info request are forwarded; callbacks for
                            // any other action are dropped here.
                            if (action == Platform.ACTION_USER_INFOR) {
                                Message msg = new Message();
                                msg.what = MSG_AUTH_COMPLETE;
                                msg.arg2 = action;
                                // The platform and the response map travel together in one array,
                                // which handleMessage unpacks by position: index 0 is the
                                // platform, index 1 the map.
                                msg.obj = new Object[] {plat, res};
                                handler.sendMessage(msg);
                            }
                        }

                        public void onError(Platform plat, int action, Throwable t) {
                            Log.e("aaaaa", "onError: " + action +", "+t.toString());
                            if (action == Platform.ACTION_USER_INFOR) {
                                Message msg = new Message();
                                msg.what = MSG_AUTH_ERROR;
                                msg.arg2 = action;
                                msg.obj = t;
                                handler.sendMessage(msg);
                            }
                            t.printStackTrace();
                        }

                        public void onCancel(Platform plat, int action) {
                            Log.e("aaaaa", "onCancel" );
                            if (action == Platform.ACTION_USER_INFOR) {
                                Message msg = new Message();
                                msg.what = MSG_AUTH_CANCEL;
                                msg.arg2 = action;
                                msg.obj = plat;
                                handler.sendMessage(msg);
                            }
                        }
                    });
                    // Starts the user-info request whose outcome comes back through the listener
                    // set just above.
                    plat.showUser(null);
            }
        }
    }

    /**
     * Only MSG_AUTH_COMPLETE is acted on; error and cancel messages reach no listener. Returning
     * false lets the Handler's own handleMessage run as well, which for a plain Handler does
     * nothing.
     */
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
            case MSG_AUTH_COMPLETE: {
                // 成功
                Object[] objs = (Object[]) msg.obj;
                Platform plat = (Platform) objs[0];
                HashMap<String, Object> res = (HashMap<String, Object>) objs[1];
                PlatformDb platDB = plat.getDb();//获取数平台数据DB
                //通过DB获取各种数据
                if(platDB != null && !TextUtils.isEmpty(platDB.getToken())){
                    String token = platDB.getToken();
                    String userGender = platDB.getUserGender();
                    String userIcon = platDB.getUserIcon();
                    String userId = platDB.getUserId();
                    String userName = platDB.getUserName();

                    if (loginListener != null) {
                        loginListener.onLogin(plat, res);
                    }
                }
            } break;
        }
        return false;
    }
}
