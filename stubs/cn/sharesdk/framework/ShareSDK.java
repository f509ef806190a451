// Stand-in for the ShareSDK sign-in/share SDK, which isn't available here: no third-party service
// is reached; it hands out one local Platform per platform name (see Platform).
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public class ShareSDK {
    private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();

    /** Nothing to set up: there is no service behind this stand-in. */
    public static void initSDK(Context context) {
    }

    /** The same Platform for the same name, so its sign-in state lasts for the process. */
    public static synchronized Platform getPlatform(String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            platform = new Platform(name);
            platforms.put(name, platform);
        }
        return platform;
    }
}
