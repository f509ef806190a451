// Replacement for the app's server, which can't be had here: serves its API from memory on 127.0.0.1.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP side of the replacement server. Every API path takes a form body (POST, or a query string)
 * and answers HTTP 200 with the envelope
 * {"code","msg","session_id","user_id","device_identifier","data"}; code 0 is success, and on an
 * error the message is also in data.msg. Besides the API it takes qiniu-style form uploads at
 * POST /upload and serves the stored files at GET /files/KEY, with Range support.
 */
public final class ReplacementServer {

    static final Logger LOG = Logger.getLogger("server.ReplacementServer");

    /** What a handler gets: the form fields, the id at the end of the path, and the caller. */
    interface Api {
        JsonElement handle(Req req) throws ApiError;
    }

    private static final String[] PATH_ID_PREFIXES = {
            "/car/series/brand_id/", "/car/model/series_id/", "/car/city/province_id/"};

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final Map<String, Api> routes = new HashMap<>();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /**
     * For tests of a failing server: a listed path (such as "/upload") answers 503 with a plain-text
     * body; a listed API route (such as "/car/model/series_id/") answers a server error.
     */
    public final Set<String> refused = ConcurrentHashMap.newKeySet();

    private ReplacementServer(HttpServer http, ExecutorService executor) {
        this.http = http;
        this.executor = executor;
        this.store = new Store("http://127.0.0.1:" + http.getAddress().getPort() + "/");
        new AccountApi(store).register(routes);
        new CarApi(store).register(routes);
        new PostApi(store).register(routes);
    }

    /** Starts on 127.0.0.1; port 0 takes any free port. */
    public static ReplacementServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "replacement-server");
                t.setDaemon(true);
                return t;
            });
            ReplacementServer server = new ReplacementServer(http, executor);
            http.createContext("/", server::serve);
            http.setExecutor(executor);
            http.start();
            LOG.info("replacement server listening at " + server.getBaseUrl());
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return store.baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The last verification code sent to the phone, or null if none was. */
    public String getLastCode(String phone) {
        synchronized (store) {
            String code = store.codes.get(phone);
            LOG.info("last code for " + phone + ": " + code);
            return code;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (refused.contains(path)) {
                send(exchange, 503, "text/plain", "service unavailable".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/upload")) {
                upload(exchange);
            } else if (path.startsWith("/files/")) {
                sendFile(exchange, path.substring("/files/".length()));
            } else {
                api(exchange, path);
            }
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "request failed", e);
            send(exchange, 500, "application/json; charset=utf-8",
                    "{\"code\":50000,\"msg\":\"server error\",\"data\":{\"msg\":\"server error\"}}".getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void api(HttpExchange exchange, String path) throws IOException {
        Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
        form.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        if (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        int pathId = 0;
        String route = path;
        for (String prefix : PATH_ID_PREFIXES) {
            if (path.startsWith(prefix)) {
                route = prefix;
                pathId = Req.toInt(path.substring(prefix.length()), 0);
            }
        }
        JsonObject envelope = new JsonObject();
        synchronized (store) {
            Req req = new Req(path, form, pathId, store);
            Api api = routes.get(route);
            JsonElement data;
            int code = 0;
            String msg = "ok";
            try {
                if (api == null) {
                    throw new ApiError(ApiError.NOT_FOUND, "unknown API " + path);
                }
                if (refused.contains(route)) {
                    throw new ApiError(ApiError.SERVER_ERROR, "refused");
                }
                data = api.handle(req);
            } catch (ApiError e) {
                code = e.code;
                msg = e.getMessage();
                data = Store.obj("msg", msg);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, path + " failed", e);
                code = ApiError.SERVER_ERROR;
                msg = "服务器错误";
                data = Store.obj("msg", msg);
            }
            envelope.addProperty("code", code);
            envelope.addProperty("msg", msg);
            envelope.addProperty("session_id", req.sessionId);
            envelope.addProperty("user_id", req.user == null ? 0 : req.user.id);
            envelope.addProperty("device_identifier", req.deviceIdentifier);
            envelope.add("data", data);
            LOG.fine(path + " " + form + " -> " + code + " " + msg);
        }
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Form upload as the qiniu SDK sends it: multipart fields token, key and file. The token must be
     * one that app/uploadtoken issued. Answers the stored file's hash, which later requests pass as
     * its file id.
     */
    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (!"POST".equals(exchange.getRequestMethod()) || at < 0) {
            sendUploadError(exchange, 400, "multipart form expected");
            return;
        }
        String boundary = type.substring(at + "boundary=".length()).replace("\"", "").split(";")[0].trim();
        Map<String, Part> parts = Part.parse(readAll(exchange.getRequestBody()), boundary);
        Part file = parts.get("file");
        String token = parts.containsKey("token") ? parts.get("token").text() : "";
        String key = parts.containsKey("key") ? parts.get("key").text() : null;
        JsonObject answer = new JsonObject();
        synchronized (store) {
            // Qiniu accepts any token whose HMAC signature matches the account's secret key and
            // whose policy deadline has not passed. Here a token passes only if this store issued
            // it and its deadline has not passed.
            if (!store.isUploadTokenValid(token)) {
                sendUploadError(exchange, 401, "invalid upload token");
                return;
            }
            if (file == null) {
                sendUploadError(exchange, 400, "file is missing");
                return;
            }
            if (key == null || key.isEmpty()) {
                // With no key, qiniu stores the file under its hash. This stub makes up a random
                // UUID key instead.
                key = UUID.randomUUID().toString();
            }
            // Qiniu's hash is its etag, a SHA-1 over 4 MB blocks of the content alone with a
            // prefix byte. This one also takes in the key, so the same bytes under two keys get
            // two different hashes.
            String hash = sha1(key, file.content);
            store.putFile(hash, key, file.content, file.contentType == null ? "application/octet-stream" : file.contentType);
            answer.addProperty("hash", hash);
            answer.addProperty("key", key);
            // Qiniu's default answer holds only hash and key; the extra data object is this stub's
            // own.
            JsonObject data = new JsonObject();
            data.addProperty("hash", hash);
            data.addProperty("key", key);
            answer.add("data", data);
            LOG.info("stored upload " + key + " (" + file.content.length + " bytes) as " + hash);
        }
        exchange.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
        send(exchange, 200, "application/json", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private void sendUploadError(HttpExchange exchange, int status, String error) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        exchange.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
        send(exchange, status, "application/json", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** GET /files/KEY; a "Range: bytes=a-b" header (a or b may be left out) answers 206 with that slice. */
    private void sendFile(HttpExchange exchange, String key) throws IOException {
        Store.StoredFile file;
        synchronized (store) {
            file = store.files.get(URLDecoder.decode(key, StandardCharsets.UTF_8));
        }
        if (file == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        int length = file.content.length;
        if (range == null || !range.startsWith("bytes=") || range.contains(",")) {
            send(exchange, 200, file.contentType, file.content);
            return;
        }
        String[] bounds = range.substring("bytes=".length()).trim().split("-", 2);
        long start;
        long end;
        if (bounds[0].isEmpty()) {
            long suffix = Req.toLong(bounds.length > 1 ? bounds[1] : "", -1);
            start = suffix < 0 ? -1 : Math.max(0, length - suffix);
            end = length - 1;
        } else {
            start = Req.toLong(bounds[0], -1);
            end = bounds.length > 1 && !bounds[1].isEmpty() ? Math.min(Req.toLong(bounds[1], -1), length - 1) : length - 1;
        }
        if (start < 0 || start >= length || end < start) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        byte[] slice = new byte[(int) (end - start + 1)];
        System.arraycopy(file.content, (int) start, slice, 0, slice.length);
        send(exchange, 206, file.contentType, slice);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * key=value pairs joined by '&'. Values are URL-decoded; a value that isn't valid URL encoding
     * (the app sends some free text unencoded) is taken as it is.
     */
    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        if (body == null || body.isEmpty()) {
            return form;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // kept as sent
            }
            form.put(name, value);
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static String sha1(String key, byte[] content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(key.getBytes(StandardCharsets.UTF_8));
            digest.update(content);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One part of a multipart/form-data body. */
    private static final class Part {
        static final Pattern PART_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
        String contentType;
        byte[] content;

        String text() {
            return new String(content, StandardCharsets.UTF_8);
        }

        static Map<String, Part> parse(byte[] body, String boundary) {
            Map<String, Part> parts = new HashMap<>();
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, delimiter, 0);
            while (at >= 0) {
                int headersStart = at + delimiter.length;
                if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                    break; // closing delimiter
                }
                headersStart += 2; // CRLF after the delimiter
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                int next = indexOf(body, delimiter, headersStart);
                if (headersEnd < 0 || next < 0) {
                    break;
                }
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                Part part = new Part();
                int contentEnd = next - 2; // CRLF before the next delimiter
                part.content = new byte[Math.max(0, contentEnd - (headersEnd + 4))];
                System.arraycopy(body, headersEnd + 4, part.content, 0, part.content.length);
                String name = null;
                for (String line : headers.split("\r\n")) {
                    String lower = line.toLowerCase();
                    Matcher m = PART_NAME.matcher(line);
                    if (lower.startsWith("content-disposition:") && m.find()) {
                        name = m.group(1);
                    } else if (lower.startsWith("content-type:")) {
                        part.contentType = line.substring("content-type:".length()).trim();
                    }
                }
                if (name != null) {
                    parts.put(name, part);
                }
                at = next;
            }
            return parts;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
