/*
 * Stand-in for the access-key licence service, which can't be had here. An HTTP server on
 * loopback (JDK classes only) that takes the POST AccessKeyVerify sends (JSON with accessKey, e,
 * limitKey, token), reads it, and always refuses in ResponseMsg's JSON shape. It grants nothing.
 * Start: java stubs/licence/LicenceStub.java PORT, then run with
 * -Drobot.fillcode.auth.url=http://127.0.0.1:PORT/device/api/auth/limit/info
 */
package licence;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenceStub {
    private static final Pattern ACCESS_KEY = Pattern.compile("\"accessKey\"\\s*:\\s*\"([\\w-]*)\"");

    /**
     * Starts the stand-in on 127.0.0.1; port 0 takes a free one (see getAddress()).
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher accessKey = ACCESS_KEY.matcher(request);
            String reply = accessKey.find() && request.contains("\"token\"")
                    ? "{\"code\":403,\"message\":\"accessKey " + accessKey.group(1) + " not authorised\"}"
                    : "{\"code\":400,\"message\":\"accessKey or token missing\"}";
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("licence stand-in on " + server.getAddress());
    }
}
