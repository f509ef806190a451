/*
 * Launch screen that, on Android 6.0 and later, first makes sure five runtime permissions are
 * granted, and closes the app if any of them is denied. Then, on a pool thread, it registers the
 * device with the server when no device identifier is stored, or otherwise just waits three
 * seconds. Afterwards, on the UI thread, it opens the guide page, the home screen or the login
 * page, and closes itself.
 */
package com.privimex.pbibi.activitys;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.bean.ResponseObject;
import com.bean.ServerResultBean;
import com.utils.Constants;
import com.utils.DeviceUtil;
import com.utils.GBExecutionPool;
import com.utils.PreferencesWrapper;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.fragments.GuildFragment;
import com.privimex.pbibi.fragments.LoginFragment;
import com.privimex.pbibi.manager.DataManger;

import java.util.ArrayList;

/**
 * Function :  启动页
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Request code for the single batched permission request. onRequestPermissionsResult matches
     * on it.
     */
    private static final int EXTERNAL_STORAGE_REQ_CODE = 10;
    /**
     * Permissions checked on API 23 and above. Any that are not yet granted are requested together
     * in one dialog.
     */
    private static final String[] APP_NEED_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Runtime permission checks exist only from Marshmallow on. Older versions go straight to
        // start-up.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            requestPermission();
        }else{
            afterRequestPermission();
        }

    }

    /**
     * Called from onCreate, from requestPermission when nothing is missing, or from the permission
     * callback. All blocking work runs on the GB pool, so the UI thread is never held up.
     */
    protected void afterRequestPermission(){
        GBExecutionPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String deviceIdentifier = Constants.getDeviceIdentifier(SplashActivity.this);
                // Registration happens only while no device identifier is available.
                if (TextUtils.isEmpty(deviceIdentifier)) {
                    DisplayMetrics dm = new DisplayMetrics();
                    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    display.getMetrics(dm);

                    // Sends the device id, the screen size as "width*height" (for example
                    // "1080*1920"), and the OS tag as "android_" plus the SDK level (for example
                    // "android_23").
                    String data = Constants.getAppRegisterData(DeviceUtil.getDeviceId(BaseApplication.getAppContext()),
                            dm.widthPixels + "*" + dm.heightPixels,
                            "android_" + Build.VERSION.SDK_INT,
                            2);
                    ServerResultBean<ResponseObject> responseObjectServerResultBean = DataManger.getInstance().appRegister(data);
                    // The returned identifier is saved only when the call succeeds and carries
                    // data. On failure nothing is stored and start-up still continues.
                    if (responseObjectServerResultBean.isSuccess() && responseObjectServerResultBean.getData() != null) {
                        if (BaseApplication.getAppContext() != null) {
                            PreferencesWrapper.getInstanse(BaseApplication.getAppContext())
                                    .setPreferenceStringValue("device_identifier",
                                    responseObjectServerResultBean.getData().getDevice_identifier());
                        }
                    }
                } else {
                    // With an identifier already stored, this delay keeps the splash screen up for
                    // three seconds before moving on.
                    try {
                        Thread.sleep(3*1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent;
                        // Checks run in order: a false isShowGuildView opens the guide page first;
                        // otherwise a logged-in user goes to HomeActivity; anyone else gets the
                        // login page. EmptyActivity learns which fragment to host from
                        // FRAGMENT_NAME.
                        if (!Constants.isShowGuildView(SplashActivity.this)) {
                            intent = new Intent(SplashActivity.this, EmptyActivity.class);
                            intent.putExtra("FRAGMENT_NAME", GuildFragment.class.getName());
                        } else if (DataManger.getInstance().isUserLogin()){//已经登录
                            intent = new Intent(SplashActivity.this, HomeActivity.class);
                        } else {
                            intent = new Intent(SplashActivity.this, EmptyActivity.class);
                            intent.putExtra("FRAGMENT_NAME", LoginFragment.class.getName());
                        }

                        startActivity(intent);
                        // Finishing removes the splash screen from the back stack.
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Gathers the permissions that are not yet granted. The list is created only when the first
     * one is found, so null and empty both mean everything is granted.
     */
    public void requestPermission() {
        ArrayList<String> uncheckPermissions = null;
        for (String premmision : APP_NEED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this,
                    premmision) != PackageManager.PERMISSION_GRANTED) {
                if (uncheckPermissions == null) {
                    uncheckPermissions = new ArrayList<>();
                }
                uncheckPermissions.add(premmision);
            }
        }
        if (uncheckPermissions == null || uncheckPermissions.isEmpty()) {
            afterRequestPermission();
        } else {
            String[] needs = new String[uncheckPermissions.size()];
            // The array passed to toArray is already the right size, so the list is copied into it
            // directly.
            ActivityCompat.requestPermissions(this, uncheckPermissions.toArray(needs), EXTERNAL_STORAGE_REQ_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case EXTERNAL_STORAGE_REQ_CODE: {
                //若grantResults的长度为0则说明request被取消了
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            finish();
                            return;
                        }
                    }
                    afterRequestPermission();
                } else {
                    afterRequestPermission();
                }
                break;
            }
        }
    }

}
