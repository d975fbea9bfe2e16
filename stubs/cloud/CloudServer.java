/*
 * Stand-in for the device-count (licence) server, which can't be had here. It always refuses:
 * for each package_name it counts the distinct device_serials sent and answers every request with
 * result 1, that count, usable 0 and a message that the device count is over the limit.
 * Run alone: java stubs/cloud/CloudServer.java [port]   (listens on 127.0.0.1, default port 8090)
 */
package cloud;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CloudServer {
    private final Map<String, Set<String>> serials = new HashMap<>();

    /** Starts the stand-in on a loopback port (0 picks a free one). */
    public static HttpServer start(int port) throws IOException {
        CloudServer cloud = new CloudServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = cloud.answer(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        return server;
    }

    synchronized String answer(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Set<String> seen = serials.computeIfAbsent(String.valueOf(params.get("package_name")), k -> new HashSet<>());
        if (params.get("device_serial") != null) {
            seen.add(params.get("device_serial"));
        }
        return "{\"result\":1,\"data\":{\"count\":" + seen.size() + ",\"usable\":0},"
                + "\"error\":{\"code\":\"1\",\"msg\":\"The device count is over the limit ("
                + seen.size() + " devices).\"}}";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        start(port);
        System.out.println("device-count stand-in on 127.0.0.1:" + port);
    }
}
