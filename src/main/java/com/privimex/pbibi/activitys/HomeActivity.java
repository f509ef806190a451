/*
 * Runs the app's main screen: a bottom bar of four tabs (home, circle, messages, me) that swaps
 * fragments inside one container, a title bar whose views change per tab, and a left sliding menu
 * with search, collections, about, rating, cache clearing and logout entries. Every click on these
 * views goes through the single onClick switch, which calls gotoPager, changeTopView and
 * setOneCheck in turn. The four tab fragments stay attached and are shown or hidden by
 * showHomeFragment, while other pages go to BaseActivity.gotoPager. mCurrentCheckId holds the
 * current tab and decides what the title bar's tap and right icon do.
 */
package com.privimex.pbibi.activitys;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beans.MyUserInfoBean;
import com.beans.UserInfoBean;
import com.bumptech.glide.Glide;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.utils.Constants;
import com.utils.GBExecutionPool;
import com.utils.PreferencesWrapper;
import com.privimex.pbibi.BaseApplication;
import com.privimex.pbibi.R;
import com.privimex.pbibi.fragments.AboutUsFragment;
import com.privimex.pbibi.fragments.BaseFragment;
import com.privimex.pbibi.fragments.EditPostFragment;
import com.privimex.pbibi.fragments.HomeFragment;
import com.privimex.pbibi.fragments.LoginFragment;
import com.privimex.pbibi.fragments.MessageFragment;
import com.privimex.pbibi.fragments.MyCollectionFragment;
import com.privimex.pbibi.fragments.MyConversationListFragment;
import com.privimex.pbibi.fragments.MyFragment;
import com.privimex.pbibi.fragments.OtherUserFragment;
import com.privimex.pbibi.fragments.QuanziFragment;
import com.privimex.pbibi.fragments.QuanziListViewFragment;
import com.privimex.pbibi.fragments.SearchBrokenFragment;
import com.privimex.pbibi.manager.DataManger;
import com.privimex.pbibi.view.CheckButton;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.util.List;

/**
 * Function : 首页
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Id of the tab button last passed to changeTopView. The topView and ivRight branches of
     * onClick read it to find the tab's fragment. It starts as btnHomePage because onCreate calls
     * changeTopView with that id.
     */
    private int mCurrentCheckId;

    /**
     * Left menu attached over the content area. It starts with sliding disabled, and only the "Me"
     * tab enables it and sets full-screen touch again.
     */
    private SlidingMenu mSlidingMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The menu is built and attached before the click listeners below are set, because the
        // left-menu entries are found through mSlidingMenu.getMenu().
        mSlidingMenu = new SlidingMenu(this);
        // 设置左右滑菜单
        mSlidingMenu.setMode(SlidingMenu.LEFT);
        // 设置要使菜单滑动，触碰屏幕的范围
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // 设置阴影图片的宽度
        mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        // 设置滑动菜单视图的宽度
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // 设置渐入渐出效果的值
        mSlidingMenu.setFadeDegree(0.35f);
        /**
         * SLIDING_WINDOW will include the Title/ActionBar in the content
         * section of the SlidingMenu, while SLIDING_CONTENT does not.
         */
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        //为侧滑菜单设置布局
        mSlidingMenu.setMenu(R.layout.left_menu);
        // The drawer cannot be swiped open on the home tab, which is selected first. The btnMe
        // branch of onClick is the only place that enables it.
        mSlidingMenu.setSlidingEnabled(false);

        findViewById(R.id.btnHomePage).setOnClickListener(this);
        findViewById(R.id.btnQuanzi).setOnClickListener(this);
        findViewById(R.id.btnXiaoxi).setOnClickListener(this);
        findViewById(R.id.btnMe).setOnClickListener(this);
        findViewById(R.id.ivLeft).setOnClickListener(this);

        // A tap on the title bar is sent to onClick, which scrolls the home or circle list back to
        // the top.
        findViewById(R.id.topView).setOnClickListener(this);
        ((CheckButton) findViewById(R.id.btnHomePage)).setCheck(true);
        // This sets mCurrentCheckId and also gives ivRight its click listener. The circle and "Me"
        // branches of changeTopView do not set that listener, so they rely on this first call.
        changeTopView(R.id.btnHomePage);

        gotoPager(HomeFragment.class, null);

        // The menu entries share this activity's onClick. The menu's own background toggles the
        // drawer closed.
        View leftView = mSlidingMenu.getMenu();
        //设置点击事件
        leftView.findViewById(R.id.tvLogout).setOnClickListener(this);
        leftView.findViewById(R.id.rlSearchBroke).setOnClickListener(this);
        leftView.findViewById(R.id.rlMyCollect).setOnClickListener(this);
        leftView.findViewById(R.id.rlNotificationSetting).setOnClickListener(this);
        leftView.findViewById(R.id.rlAboutBibiCar).setOnClickListener(this);
        leftView.findViewById(R.id.rlRateUs).setOnClickListener(this);
        leftView.findViewById(R.id.rlDeleteCache).setOnClickListener(this);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSlidingMenu.toggle();
            }
        });

        // Pushes the logged-in user's id, nickname and avatar into RongIM so chat views show the
        // current profile. This assumes that a stored MyUserInfoBean always has user_info and
        // profile filled in, because neither is null-checked here.
        MyUserInfoBean myUserInfoBean = DataManger.getInstance().getMyUserInfo();
        if (myUserInfoBean != null) {
            UserInfoBean userInfoBean = myUserInfoBean.getUser_info();
            UserInfo userInfo = new UserInfo(String.valueOf(userInfoBean.getUser_id()),
                    userInfoBean.getProfile().getNickname(), Uri.parse(userInfoBean.getProfile().getAvatar()));
            RongIM.getInstance().refreshUserInfoCache(userInfo);
            RongIM.getInstance().setCurrentUserInfo(userInfo);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the application-wide running flag when this screen is destroyed.
        BaseApplication.setIsRunning(false);
    }

    @Override
    public boolean gotoPager(Class<?> cls, Bundle bundle) {
        if (BaseFragment.class.isAssignableFrom(cls)) {
            if (OtherUserFragment.class.isAssignableFrom(cls)) {
                return super.gotoPager(cls, bundle);
            } else if (HomeFragment.class.isAssignableFrom(cls) || QuanziFragment.class.isAssignableFrom(cls)
                    || MessageFragment.class.isAssignableFrom(cls) || MyFragment.class.isAssignableFrom(cls)) {
                return showHomeFragment(cls.getName(), bundle);
            } else {
                return super.gotoPager(cls, bundle);
            }
        }
        return false;
    }

    /**
     * Shows the tab fragment whose class name is cls and hides the others, all in one transaction.
     * It always returns true.
     */
    public boolean showHomeFragment(String cls, Bundle bundle) {
        // getFragmentByName is expected to return a fragment for this name, since nextFragment is
        // used without a null check. The name also serves as the fragment's tag when it is added.
        BaseFragment nextFragment = getFragmentByName(cls);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Each tab fragment is added to R.id.container only once. After that it is only hidden and
        // shown, so its view and state survive tab switches.
        if (!nextFragment.isAdded()) {
            ft.add(R.id.container, nextFragment, cls);
        }

        List<Fragment> list = getSupportFragmentManager().getFragments();

        if (list != null) {
            for (Fragment f : list) {
                // QuanziListViewFragment and MyConversationListFragment instances are skipped and
                // never hidden here. All other visible fragments except the target are hidden.
                if (f instanceof QuanziListViewFragment) {

                } else if (f instanceof MyConversationListFragment) {

                } else {
                    // 确保已经隐藏所有的Fragment
                    if (f != null && f != nextFragment && !f.isHidden()) {
                        ft.hide(f);
                    }
                }
            }
        }
        ft.show(nextFragment);
        // Every tab switch pushes a back-stack entry. onKeyDown finishes the activity on back
        // instead of popping these entries.
        ft.addToBackStack(null);
        // Allowing state loss lets the commit go through even when it comes after the activity
        // state was saved, at the cost of losing this transaction if that state is restored.
        ft.commitAllowingStateLoss();
        return true;
    }

    /**
     * Makes the four tab buttons act like radio buttons: it clears all of them, then checks the
     * clicked one.
     */
    private void setOneCheck(CheckButton checkButton) {
        ((CheckButton) findViewById(R.id.btnHomePage)).setCheck(false);
        ((CheckButton) findViewById(R.id.btnQuanzi)).setCheck(false);
        ((CheckButton) findViewById(R.id.btnXiaoxi)).setCheck(false);
        ((CheckButton) findViewById(R.id.btnMe)).setCheck(false);

        checkButton.setCheck(true);
    }

    /**
     * Resets the title bar for a tab. It records the tab, hides the location text and both icons,
     * then turns back on only what the tab uses. Any id other than home, circle or messages falls
     * into the last branch, which is the "Me" layout.
     */
    private void changeTopView(int checkBtnId) {
        mCurrentCheckId = checkBtnId;

        TextView tvLocation = (TextView) findViewById(R.id.tvLocation);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        ImageView ivRight = (ImageView) findViewById(R.id.ivRight);
        ImageView ivLeft = (ImageView) findViewById(R.id.ivLeft);
        tvLocation.setVisibility(View.GONE);
        ivLeft.setVisibility(View.GONE);
        ivRight.setVisibility(View.GONE);

        // Home shows the location and the "more" icon. Its click is handled by the ivRight case in
        // onClick.
        if (checkBtnId == R.id.btnHomePage) {
            tvLocation.setVisibility(View.VISIBLE);
            ivRight.setVisibility(View.VISIBLE);

            tvTitle.setText(getString(R.string.shouye));
            ivRight.setImageResource(R.drawable.gengduo);
            ivRight.setOnClickListener(this);
        } else if (checkBtnId == R.id.btnQuanzi) {
            tvTitle.setText(getString(R.string.quanzi));
            ivRight.setVisibility(View.VISIBLE);

            ivRight.setImageResource(R.drawable.fabu);
        } else if (checkBtnId == R.id.btnXiaoxi) {
            tvTitle.setText(getString(R.string.xiaoxi));
        } else {
            // On "Me", the title is the user's nickname when user info is loaded, and the tab's
            // fallback string otherwise. ivLeft is shown only here and opens the drawer.
            MyUserInfoBean myUserInfoBean = DataManger.getInstance().getMyUserInfo();

            ivRight.setVisibility(View.VISIBLE);
            ivRight.setImageResource(R.drawable.share);
            if (myUserInfoBean != null) {
                tvTitle.setText(myUserInfoBean.getUser_info().getProfile().getNickname());
            } else {
                tvTitle.setText(getString(R.string.me));
            }
            ivLeft.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // The messages and "Me" tabs need a login. Without one they open LoginFragment and return
        // early, so the tab, title and checked state stay unchanged.
        switch (v.getId()) {
            case R.id.btnHomePage:
                mSlidingMenu.setSlidingEnabled(false);
                gotoPager(HomeFragment.class, null);
                changeTopView(R.id.btnHomePage);
                setOneCheck((CheckButton) v);
                // Touch mode is set to NONE here; the "Me" tab sets it back to full screen.
                mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                break;
            case R.id.btnQuanzi:
                mSlidingMenu.setSlidingEnabled(false);
                gotoPager(QuanziFragment.class, null);
                changeTopView(R.id.btnQuanzi);
                setOneCheck((CheckButton) v);
                break;
            case R.id.btnXiaoxi:
                if (!DataManger.getInstance().isUserLogin()) {
                    gotoPager(LoginFragment.class, null);
                    return;
                }
                mSlidingMenu.setSlidingEnabled(false);
                gotoPager(MessageFragment.class, null);
                changeTopView(R.id.btnXiaoxi);
                setOneCheck((CheckButton) v);
                break;
            case R.id.btnMe:
                if (!DataManger.getInstance().isUserLogin()) {
                    gotoPager(LoginFragment.class, null);
                    return;
                }
                gotoPager(MyFragment.class, null);
                // The "Me" tab is the only one that enables the drawer and sets full-screen touch
                // again. The home tab switches touch off again when it is chosen.
                mSlidingMenu.setSlidingEnabled(true);
                mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                changeTopView(R.id.btnMe);
                setOneCheck((CheckButton) v);
                break;
            case R.id.topView:
                // A title-bar tap scrolls the home or circle list to the top. The other tabs
                // ignore it.
                if (mCurrentCheckId == R.id.btnHomePage) {
                    HomeFragment homeFragment = (HomeFragment) getFragmentByName(HomeFragment.class.getName());
                    if (homeFragment != null) {
                        homeFragment.scrollToTop();
                    }
                } else if (mCurrentCheckId == R.id.btnQuanzi) {
                    QuanziFragment quanziFragment = (QuanziFragment) getFragmentByName(QuanziFragment.class.getName());
                    if (quanziFragment != null) {
                        quanziFragment.scrollToTop();
                    }
                }
                break;
            case R.id.ivLeft:
                mSlidingMenu.toggle();
                break;
            case R.id.ivRight:
                // The right icon's action depends on the current tab: "more" on home, a new post
                // on circle (login required), and the share popup on "Me".
                if (mCurrentCheckId == R.id.btnHomePage) {
                    HomeFragment homeFragment = (HomeFragment) getFragmentByName(HomeFragment.class.getName());
                    if (homeFragment != null) {
                        homeFragment.showMoreView();
                    }
                } else if (mCurrentCheckId == R.id.btnQuanzi) {
                    if (!DataManger.getInstance().isUserLogin()) {
                        gotoPager(LoginFragment.class, null);
                        return;
                    }
                    gotoPager(EditPostFragment.class, null);
                } else if (mCurrentCheckId == R.id.btnMe) {
                    MyFragment myFragment = (MyFragment) getFragmentByName(MyFragment.class.getName());
                    if (myFragment != null) {
                        myFragment.showSharePlatformPopWindow();
                    }

                }
                break;
            case R.id.rlSearchBroke:
                gotoPager(SearchBrokenFragment.class, null);
                break;
            case R.id.rlMyCollect:
                gotoPager(MyCollectionFragment.class, null);
                break;
            case R.id.rlAboutBibiCar:
                gotoPager(AboutUsFragment.class, null);
                break;
            case R.id.rlRateUs:      //应用商店链接
                try {
                    // Opens this app's store page through the market scheme built from the package
                    // name. If no app handles that scheme, a toast is shown instead.
                    final Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getString(R.string.load_store_failed), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rlDeleteCache:
                showDeleteCacheDialog();
                break;
            case R.id.tvLogout://退出登录
                // Logout clears the stored session, chat token, user id, account and password,
                // plus the in-memory user info and feed list. It then starts the background
                // request, opens the login page and closes this screen.
                PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("session_id", "");
                PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("chat_token", "");
                PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceIntValue("user_id", 0);
                PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("account", "");
                PreferencesWrapper.getInstanse(BaseApplication.getAppContext()).setPreferenceStringValue("password", "");
                DataManger.getInstance().setMyUserInfo(null);
                DataManger.getInstance().setMyFeedList(null);

                logout();

                gotoPager(LoginFragment.class, null);
                finish();
                break;
        }
    }

    /**
     * Exposes the current tab id to other classes.
     */
    public int getCheckId() {
        return mCurrentCheckId;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Back closes the activity outright and does not pop the fragment entries. consumed stays
        // false in this branch.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }

    /**
     * Runs a home-page info request on the shared pool thread. The id, device identifier and
     * session id are read from storage when the task runs, which is after the preference writes in
     * the tvLogout case.
     */
    private void logout() {
        GBExecutionPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String param = Constants.getUserHomePage(String.valueOf(Constants.getUserId(BaseApplication.getAppContext())),
                        Constants.getDeviceIdentifier(BaseApplication.getAppContext()),
                        Constants.getSessionId(BaseApplication.getAppContext()));
                DataManger.getInstance().getHomePageInfo(param);

            }
        });
    }

    /**
     * Asks for confirmation, then clears Glide's memory cache on the UI thread and its disk cache
     * on a pool thread. The loading dialog is hidden back on the UI thread. Nothing is cleared
     * when MyFragment cannot be found.
     */
    private void showDeleteCacheDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.are_you_sure_clear_cache));
        builder.setIcon(R.mipmap.ic_launcher);

        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                final MyFragment myFragment = (MyFragment) getFragmentByName(MyFragment.class.getName());
                if (myFragment != null) {
                    myFragment.showLoadingDialog("", null, false);
                    Glide.get(HomeActivity.this).clearMemory();
                    GBExecutionPool.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Glide's clearDiskCache does blocking file work and has to run off
                            // the main thread, so it goes to the executor.
                            Glide.get(HomeActivity.this).clearDiskCache();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    myFragment.hideLoadingDialog();
                                }
                            });
                        }
                    });
                }
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


}
