// Stand-in for the ShareSDK one-key share UI, which isn't available here: collects what is to be
// shared, and show() only logs it (android.util.Log, tag "OnekeyShare"); nothing is sent anywhere.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;

public class OnekeyShare {
    private static final String TAG = "OnekeyShare";

    private boolean silent;
    private String platform;
    private OnekeyShareTheme theme = OnekeyShareTheme.CLASSIC;
    private String title;
    private String text;
    private String imageUrl;
    private String url;

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setTheme(OnekeyShareTheme theme) {
        this.theme = theme;
    }

    /** There is no edit page, so this changes nothing. */
    public void setDialogMode() {
    }

    /** There is no sign-in behind sharing here, so this changes nothing. */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void show(Context context) {
        Log.i(TAG, "would share to " + platform + " (silent=" + silent + ", theme=" + theme + "): title="
                + title + ", text=" + text + ", imageUrl=" + imageUrl + ", url=" + url);
    }
}
