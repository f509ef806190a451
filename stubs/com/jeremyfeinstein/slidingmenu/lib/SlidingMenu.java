// Stand-in for the SlidingMenu library, which isn't available here: a small replacement built on
// the support library's DrawerLayout. attachToActivity moves the activity's content into it, the
// menu layout becomes a drawer on the left, toggle() opens and closes it, and swiping it open can be
// switched off (setSlidingEnabled / TOUCHMODE_NONE). The user swipes from the screen edge only, as
// DrawerLayout does, whatever touch mode is set; shadow width is not drawn.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SlidingMenu extends DrawerLayout {
    /** The menu lies on the left of the content (the only side offered here). */
    public static final int LEFT = 1;

    /** Swiping is allowed (from the screen edge). */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    /** Swiping is off; toggle() still works. */
    public static final int TOUCHMODE_NONE = 0;

    /** Slides the activity's content area (below the title bar). */
    public static final int SLIDING_CONTENT = 1;

    private View menu;
    private int behindOffset;
    private boolean slidingEnabled = true;
    private int touchModeAbove = TOUCHMODE_FULLSCREEN;

    public SlidingMenu(Context context) {
        super(context);
    }

    /** LEFT is the only mode, so there is nothing to change. */
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
        updateLockMode();
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
        updateLockMode();
    }

    /** Not drawn by this replacement. */
    public void setShadowWidthRes(int resId) {
    }

    /** How much of the content stays visible beside the open menu. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        if (menu != null) {
            menu.getLayoutParams().width = menuWidth();
            menu.requestLayout();
        }
    }

    /** The content darkens by this fraction (0..1) while the menu is open. */
    public void setFadeDegree(float degree) {
        setScrimColor(Color.argb((int) (degree * 255), 0, 0, 0));
    }

    /** Moves the activity's content view into this layout and puts this layout in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        int index = 0;
        while (contentParent.getChildCount() > 0) {
            View content = contentParent.getChildAt(0);
            contentParent.removeViewAt(0);
            addView(content, index++, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        if (menu != null) {
            removeView(menu);
        }
        menu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        addView(menu, new DrawerLayout.LayoutParams(menuWidth(), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
    }

    public View getMenu() {
        return menu;
    }

    /** Opens the menu when it is closed, closes it when it is open. */
    public void toggle() {
        if (isDrawerOpen(menu)) {
            closeDrawer(menu);
        } else {
            openDrawer(menu);
        }
    }

    private int menuWidth() {
        return getResources().getDisplayMetrics().widthPixels - behindOffset;
    }

    private void updateLockMode() {
        boolean canSwipe = slidingEnabled && touchModeAbove != TOUCHMODE_NONE;
        setDrawerLockMode(canSwipe ? LOCK_MODE_UNLOCKED : LOCK_MODE_LOCKED_CLOSED);
    }
}
