// Replacement for the app's server, which can't be had here: one API request as its handlers see it.
package server;

import java.util.Map;

/**
 * The form fields of one request and who sent it. session_id and device_identifier come from the
 * form; handlers that log someone in replace them, and the envelope reports their final values.
 */
final class Req {
    final String path;
    final Map<String, String> form;
    /** The number at the end of paths like /car/series/brand_id/7, else 0. */
    final int pathId;
    String sessionId;
    String deviceIdentifier;
    /** The logged-in caller, or null. */
    Store.User user;

    Req(String path, Map<String, String> form, int pathId, Store store) {
        this.path = path;
        this.form = form;
        this.pathId = pathId;
        this.sessionId = str("session_id");
        this.deviceIdentifier = str("device_identifier");
        this.user = store.userForSession(sessionId);
        if (user == null) {
            sessionId = "";
        }
    }

    /** The field's value, "" when missing. */
    String str(String name) {
        String value = form.get(name);
        return value == null ? "" : value.trim();
    }

    /** The field's value, or an error naming it when missing or empty. */
    String required(String name) throws ApiError {
        String value = str(name);
        if (value.isEmpty()) {
            throw new ApiError(ApiError.BAD_REQUEST, "缺少参数 " + name);
        }
        return value;
    }

    int integer(String name, int fallback) {
        return toInt(str(name), fallback);
    }

    float number(String name) {
        try {
            return Float.parseFloat(str(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    Store.User requireUser() throws ApiError {
        if (user == null) {
            throw new ApiError(ApiError.NOT_LOGGED_IN, "请先登录");
        }
        return user;
    }

    static int toInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static long toLong(String value, long fallback) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
