/*
 * Checks that a multipart form upload through HttpUtil sends both its JSON params and a non-ASCII
 * file name as UTF-8. A local HttpServer answers each request with its own body, read as UTF-8 and
 * with every CRLF replaced by "|", so the whole multipart body can be searched as one line.
 */
package com.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

    /** A form upload's params and file name reach the server as UTF-8 (it answers the body read so, on one line). */
    @Test
    public void formUploadSendsParamsAndFileNameAsUtf8() throws Exception {
        // Port 0 lets the system choose a free loopback port, which is read back with getAddress
        // for the URL.
        HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", x -> {
            // With CRLF replaced by "|", a part whose body is just the JSON shows up as "|{...}|".
            byte[] body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace("\r\n", "|").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        echo.start();
        // The Chinese file name tests how the filename in the part header is encoded.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "我的车.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3});
        }
        try {
            HttpUtil http = new HttpUtil();
            assertEquals(HttpUtil.STATUS_SUCCESS, http.httpFormPostFileWithProgress("http://127.0.0.1:" + echo.getAddress().getPort() + "/",
                    "{\"nickname\":\"车主\"}", 5, Collections.singletonMap("file", photo), null));
            // The params must travel as a part body of their own, set off by line breaks on both
            // sides.
            assertTrue(http.getResponseStr(), http.getResponseStr().contains("|{\"nickname\":\"车主\"}|"));
            assertTrue(http.getResponseStr(), http.getResponseStr().contains("filename=\"我的车.jpg\""));
        } finally {
            // Stops the server with no delay, even when an assertion failed.
            echo.stop(0);
        }
    }
}
