// Stand-in for the ShareSDK sign-in/share SDK, which isn't available here: a Platform signs in
// without any third-party service. showUser at once answers the listener with a made-up identity
// for the platform (a user id that stays the same per platform name, a nickname, an empty icon URL).
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.Locale;

public class Platform {
    /** The action showUser reports to the listener. */
    public static final int ACTION_USER_INFOR = 1;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    /** True from a completed showUser until removeAccount. */
    public boolean isAuthValid() {
        return db.getToken() != null;
    }

    public void removeAccount(boolean removeCookie) {
        db.clear();
    }

    /** There is no client app to hand the sign-in to, so the setting changes nothing. */
    public void SSOSetting(boolean disabled) {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Signs in as this platform's made-up user and reports it to the listener, on the calling
     * thread, as ACTION_USER_INFOR. The account argument is not used.
     */
    public void showUser(String account) {
        String userId = "standin-" + name.toLowerCase(Locale.US) + "-1";
        String userName = name + " user";
        db.set("standin-token-" + userId, userId, userName, "", "");
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("id", userId);
        res.put("unionid", userId);
        res.put("nickname", userName);
        if (listener != null) {
            listener.onComplete(this, ACTION_USER_INFOR, res);
        }
    }
}
