// Stand-in for the app's API server, which cannot be had here: a small JDK HTTP server on
// 127.0.0.1 under /api. GET /api/app-status answers {"maintenance":{"active":M},"app_version":
// {"required":R}}: M is set at start, R is true when the request's X-App-Version-Code header is
// missing or below the minimum version code set at start. Any other path answers 404
// {"detail":"Not Found"}.
// Run: java stubs/AppStatusServer.java PORT MIN_VERSION_CODE [maintenance]
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AppStatusServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        int minimum = Integer.parseInt(args[1]);
        boolean maintenance = args.length > 2 && args[2].equals("maintenance");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            int code = 404;
            String body = "{\"detail\":\"Not Found\"}";
            if (exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getPath().equals("/api/app-status")) {
                int version;
                try {
                    version = Integer.parseInt(exchange.getRequestHeaders().getFirst("X-App-Version-Code"));
                } catch (NumberFormatException missing) {
                    version = Integer.MIN_VALUE;
                }
                code = 200;
                body = "{\"maintenance\":{\"active\":" + maintenance + "},\"app_version\":{\"required\":" + (version < minimum) + "}}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("AppStatusServer on http://127.0.0.1:" + port + "/api");
    }
}
