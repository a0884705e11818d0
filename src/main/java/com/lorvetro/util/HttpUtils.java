/*
 * Sends HTTP requests with HttpURLConnection and returns the response body as a UTF-8 string. The
 * three public methods differ only in HTTP method and content type, and all go through one private
 * send. Any failure, whether a connect or read timeout, a network error or a status other than
 * 200, is logged and reported as the plain text false instead of an exception, so callers must
 * test the returned text.
 */
package com.lorvetro.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {
    public static final Logger log = LoggerFactory.getLogger(HttpUtils.class);

    /**
     * GET请求，返回响应内容；请求失败时返回 "false"
     */
    public static String sendRequest(String url) {
        return send(url, null, null);
    }

    /**
     * POST请求（JSON请求体），返回响应内容；请求失败时返回 "false"
     */
    public static String sendPost(String url, String json) {
        return send(url, json, "application/json;charset=UTF-8");
    }

    /**
     * POST请求（表单请求体），返回响应内容；请求失败时返回 "false"
     */
    public static String sendForm(String url, String form) {
        return send(url, form, "application/x-www-form-urlencoded;charset=UTF-8");
    }

    /**
     * A null body means a GET with no request body; a non-null body turns the request into a POST
     * that writes the body as UTF-8 under the given Content-Type.
     */
    private static String send(String url, String body, String contentType) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Waits at most 5 seconds to connect and 10 seconds for data on any read, so a dead
            // server gives false within that time rather than hanging the caller.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Only 200 counts as success; statuses such as 201 or 204 also give false.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                log.error("请求失败:" + url + " 状态码:" + conn.getResponseCode());
                return "false";
            }
            try (InputStream is = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads the whole body into memory before decoding, so multibyte characters split
                // across network reads are decoded correctly.
                is.transferTo(out);
                return out.toString(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            log.error("请求失败:" + url + " " + e.getMessage());
            return "false";
        } finally {
            if (conn != null) {
                // The finally block disconnects on every path, including the early return on a bad
                // status.
                conn.disconnect();
            }
        }
    }
}
