/*
 * Sends one JSON POST and returns the reply body as UTF-8 text. The connection gets fixed
 * timeouts, a JSON content type and any extra headers, then the body is written and the whole
 * reply read. Every failure on the way, whether a bad URL, a refused connection, a timeout or an
 * error status, is logged and returned as null, so callers test for null rather than catch
 * exceptions.
 */
package com.robot.fillcode.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP请求工具
 */
public class HttpClient {
    private final static Logger log = LoggerFactory.getLogger(HttpClient.class);

    /**
     * POST一个JSON请求
     *
     * @param url     请求地址
     * @param headers 请求头，可为null
     * @param json    请求体
     * @return 响应内容，请求失败时为null
     */
    public static String doPost(String url, Map<String, String> headers, String json) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            // 10 s to connect and 30 s of silence between reads; the read timeout does not bound
            // the time taken by the whole reply.
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setDoOutput(true);
            // Set before the caller's headers, so a caller header with the same name replaces this
            // one.
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // headers may be null, meaning no extra headers.
            if (headers != null) {
                headers.forEach(conn::setRequestProperty);
            }
            // Opening the output stream starts the request; a null json throws here and ends as
            // null through the catch.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // A reply status of 400 or more makes getInputStream throw, so it ends as null.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Copies the reply until end of stream, so the whole body is held in memory.
                in.transferTo(body);
                return body.toString(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            log.error("doPost error[{}]:", url, e);
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, including the return from inside the try, so the connection
                // is released either way.
                conn.disconnect();
            }
        }
    }
}
