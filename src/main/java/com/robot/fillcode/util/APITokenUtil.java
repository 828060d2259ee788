/*
 * Signs a request: the method, the path and the parameters sorted by key are joined into one text,
 * and HMAC-SHA256 keyed by the secret turns it into a lowercase hex string.
 */
package com.robot.fillcode.util;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 接口请求签名工具
 */
public class APITokenUtil {

    /**
     * 生成请求token：以SK为密钥，对请求方法、路径和按key排序的请求参数做HmacSHA256签名
     *
     * @param method    请求方法
     * @param path      请求路径
     * @param secretKey 鉴权SK
     * @param body      请求参数
     * @return 十六进制签名
     */
    public static String createTokenObj(String method, String path, String secretKey, Map<String, Object> body) throws Exception {
        // e.g. POST, "/a", {b=2, a=1} signs "POST\n/a\na=1&b=2".
        StringBuilder content = new StringBuilder(method).append("\n").append(path).append("\n");
        // The separator starts empty so the first pair gets no leading '&'; an empty body leaves
        // only the method and path lines, e.g. "POST\n/a\n".
        String separator = "";
        // The TreeMap copy puts keys in natural String order, so the same parameters give the same
        // token whatever order the caller's map keeps; a null key makes the copy throw, and a null
        // value is written as "null".
        for (Map.Entry<String, Object> entry : new TreeMap<>(body).entrySet()) {
            content.append(separator).append(entry.getKey()).append("=").append(entry.getValue());
            separator = "&";
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        // The secret's UTF-8 bytes are the HMAC key, so client and server must encode it the same
        // way.
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder token = new StringBuilder();
        for (byte b : mac.doFinal(content.toString().getBytes(StandardCharsets.UTF_8))) {
            // %02x renders each byte as two unsigned hex digits, e.g. -1 becomes "ff", so the
            // 32-byte digest always yields 64 characters.
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }
}
