// Stand-in for the ShareSDK one-key share UI, which isn't available here: the theme names a share
// call can pick (there is no UI to theme).
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
    CLASSIC
}
