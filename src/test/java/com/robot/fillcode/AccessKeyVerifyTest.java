package com.robot.fillcode;

import com.google.gson.JsonObject;
import com.robot.fillcode.auth.AccessKeyVerify;
import com.robot.fillcode.auth.model.ResponseMsg;
import com.robot.fillcode.util.APITokenUtil;
import com.robot.fillcode.util.JnaUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AccessKeyVerifyTest {

    @BeforeAll
    static void init() throws Exception {
        PrintTestSupport.init();
    }

    @AfterEach
    void restoreUrl() {
        System.setProperty("robot.fillcode.auth.url", PrintTestSupport.licenceUrl);
    }

    @Test
    void refusalComesBackUnchanged() {
        ResponseMsg msg = FillCodeGenerator.initPrint("ak", "sk");
        assertEquals(403, msg.getCode());
        assertEquals("accessKey ak not authorised", msg.getMessage());
        assertEquals(msg, AccessKeyVerify.pageCodeLimit("ak", "sk"));
        // A refusal leaves the default page range, whose top code 288500042883 still passes.
        assertTrue(FillCodeGenerator.verifyPage(288500042883L));
    }

    @Test
    void noReplyIsAFailure() throws Exception {
        int port;
        // Binding port 0 yields a free port; the socket is closed again, so a connection to it is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("robot.fillcode.auth.url", "http://127.0.0.1:" + port + "/limit");
        ResponseMsg msg = AccessKeyVerify.pageCodeLimit("ak", "sk");
        // With no reply the check reports code -1 rather than throwing.
        assertEquals(-1, msg.getCode());
        assertEquals("Attestation of failure", msg.getMessage());
    }

    @Test
    void requestIsSignedAndABadReplyIsAFailure() throws Exception {
        StringBuilder posted = new StringBuilder();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posted.append(exchange.getRequestMethod()).append(' ')
                    .append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "<html>busy</html>".getBytes(StandardCharsets.UTF_8);
            // Status 200 with an HTML body lets the HTTP call succeed so that only reading the
            // reply fails.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/limit";
        System.setProperty("robot.fillcode.auth.url", url);
        try {
            assertEquals(-1, AccessKeyVerify.pageCodeLimit("ak", "sk").getCode());
        } finally {
            server.stop(0);
        }
        assertTrue(posted.toString().startsWith("POST "));
        // substring(5) drops the "POST " prefix, leaving the JSON body.
        JsonObject body = JnaUtil.getGson().fromJson(posted.substring(5), JsonObject.class);
        assertEquals("sdk_page_code_limit", body.get("limitKey").getAsString());
        // Rebuilds the signed parameters: accessKey, the e value read back from the body and
        // limitKey; the token itself is not among them.
        Map<String, Object> signed = new TreeMap<>();
        signed.put("accessKey", "ak");
        signed.put("e", body.get("e").getAsLong());
        signed.put("limitKey", "sdk_page_code_limit");
        // The signed path is the full URL, scheme and port included, not only the path part.
        assertEquals(APITokenUtil.createTokenObj("POST", url, "sk", signed), body.get("token").getAsString());
    }
}
