// Replacement for the app's server, which can't be had here: an error answer of its API.
package server;

/**
 * Ends a request with a non-zero code; the message goes to msg and data.msg of the envelope.
 */
final class ApiError extends Exception {
    private static final long serialVersionUID = 1L;

    static final int BAD_REQUEST = 40000;
    static final int NOT_LOGGED_IN = 40001;
    static final int FORBIDDEN = 40003;
    static final int NOT_FOUND = 40004;
    static final int PHONE_TAKEN = 51002;
    static final int WRONG_CODE = 51003;
    static final int NO_SUCH_ACCOUNT = 51004;
    static final int WRONG_PASSWORD = 51005;
    /** The app answers this one from third-party login by opening the third-party sign-up page. */
    static final int OAUTH_NOT_BOUND = 51008;
    static final int SERVER_ERROR = 50000;

    final int code;

    ApiError(int code, String msg) {
        super(msg);
        this.code = code;
    }
}
