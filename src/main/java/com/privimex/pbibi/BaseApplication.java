package com.privimex.pbibi;

import android.app.Application;
import android.content.Context;

import com.privimex.pbibi.fragments.BaseFragment;

/**
 * The app's Application: keeps the application context for code that has none, whether the app
 * is in the foreground, and the fragment the user currently sees.
 */
public class BaseApplication extends Application {

    private static Context mAppContext;
    private static boolean mIsRunning;
    private static BaseFragment mCurFragment;

    @Override
    public void onCreate() {
        super.onCreate();
        mAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    /**
     * True while an activity of the app is in the foreground.
     */
    public static void setIsRunning(boolean isRunning) {
        mIsRunning = isRunning;
    }

    /**
     * The last fragment that was shown, or null once it is destroyed.
     */
    public static BaseFragment getCurFragment() {
        return mCurFragment;
    }

    public static void setCurFragment(BaseFragment fragment) {
        mCurFragment = fragment;
    }
}
