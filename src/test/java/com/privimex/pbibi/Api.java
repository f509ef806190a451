package com.privimex.pbibi;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** The server's own HTTP API, as other devices and registered users use it to set up a test. */
public class Api {

    private static final AtomicInteger PHONES = new AtomicInteger();

    /** A user registered through the server's API. */
    public static class User {
        String phone;
        String password;
        String nickname;
        String session;
        int id;
    }

    /** A phone number no other test of this JVM has used. */
    static String phone() {
        return "139" + String.format("%08d", PHONES.incrementAndGet());
    }

    /** POSTs the form (name, value pairs) to the server; answers the envelope of a success. */
    static JsonObject call(String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(App.server().getBaseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        JsonObject envelope = JsonParser.parseString(read(c)).getAsJsonObject();
        assertEquals(path + " " + envelope, 0, envelope.get("code").getAsInt());
        return envelope;
    }

    /** As call, answering the envelope's data. */
    static JsonObject data(String path, String... form) throws Exception {
        return call(path, form).getAsJsonObject("data");
    }

    private static String read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Registers a new user with that nickname (sendcode, the code the server sent, register). */
    static User register(String nickname) throws Exception {
        User u = new User();
        u.phone = phone();
        u.password = "pw" + u.phone;
        u.nickname = nickname;
        call("v3/user/sendcode", "phone", u.phone);
        JsonObject d = data("v3/user/register", "phone", u.phone, "password", Utils.toMD5(u.password),
                "nickname", nickname, "code", App.server().getLastCode(u.phone));
        u.session = d.get("session_id").getAsString();
        u.id = d.get("user_id").getAsInt();
        return u;
    }

    /** As register, with the nickname made unique: the name and a number. */
    static User user(String name) throws Exception {
        return register(name + PHONES.incrementAndGet());
    }

    /** A post with one photo; answers its id. */
    static int post(User u, String content) throws Exception {
        return data("v3/post/create", "session_id", u.session, "post_content", content, "files_id", "[\"" + upload(u) + "\"]")
                .getAsJsonObject("feed_info").get("feed_id").getAsInt();
    }

    /** Uploads a small PNG as the upload SDK's form upload does; answers its hash. */
    static String upload(User u) throws Exception {
        return uploadPng(u, 0xff3366cc);
    }

    static String uploadPng(User u, int color) throws Exception {
        return upload(u, App.image(40, 30, color, Bitmap.CompressFormat.PNG), "png");
    }

    static String uploadJpeg(User u, int color) throws Exception {
        return upload(u, App.jpeg(40, 30, color), "jpeg");
    }

    /** POST /upload of the file, as image/type; answers its hash. */
    static String upload(User u, byte[] file, String type) throws Exception {
        String token = data("app/uploadtoken", "session_id", u.session).get("upload_token").getAsString();
        String boundary = "b" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n" + token + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p." + type + "\"\r\nContent-Type: image/" + type
                + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(App.server().getBaseUrl() + "upload").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toByteArray());
        }
        return JsonParser.parseString(read(c)).getAsJsonObject().get("hash").getAsString();
    }
}
