// Stand-in for the RongCloud chat SDK (IMLib), which isn't available here: only the connect
// callback and its error type, used by io.rong.imkit.RongIM.connect.
package io.rong.imlib;

public class RongIMClient {

    public abstract static class ConnectCallback {
        public abstract void onTokenIncorrect();

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }

    /** No error is ever reported by this stand-in, so there are no codes. */
    public enum ErrorCode {
    }
}
