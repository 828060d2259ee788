/*
 * Asks a remote endpoint for the caller's page-code limit and returns its reply, turning any
 * failure into a code -1 response.
 */
package com.robot.fillcode.auth;

import com.robot.fillcode.auth.model.ResponseMsg;
import com.robot.fillcode.util.APITokenUtil;
import com.robot.fillcode.util.HttpClient;
import com.robot.fillcode.util.JnaUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AK验证类
 */
public final class AccessKeyVerify {
    private static final Logger log = LoggerFactory.getLogger(AccessKeyVerify.class);

    /**
     * 验证点阵码最大页码
     *
     * @return 返回验证信息
     */
    public static ResponseMsg pageCodeLimit(String accessKey, String secretKey) {
        try {
            Map<String, Object> body = new HashMap<>();
            body.put("accessKey", accessKey);
            // Request time in epoch seconds.
            body.put("e", System.currentTimeMillis() / 1000L);
            body.put("limitKey", "sdk_page_code_limit");
            // Setting the robot.fillcode.auth.url system property replaces the endpoint.
            String path = System.getProperty("robot.fillcode.auth.url", "https://api.dotcode.example/device/api/auth/limit/info");
            // 生成token
            body.put("token", APITokenUtil.createTokenObj("POST", path, secretKey, body));
            String data = HttpClient.doPost(path, null, JnaUtil.getGson().toJson(body));
            // A null reply and any exception, including a JSON parse error, both yield the same
            // failure message.
            if (data == null) {
                return ResponseMsg.builder().code(-1).message("Attestation of failure").build();
            }
            return JnaUtil.getGson().fromJson(data, ResponseMsg.class);
        } catch (Exception e) {
            log.error("pageCodeLimit error:", e);
            return ResponseMsg.builder().code(-1).message("Attestation of failure").build();
        }
    }

}
