/*
 * Stand-in for the statistics upload service (a server that cannot be had here).
 * Listens on loopback on the given port over plain HTTP and accepts POSTs whose path ends in one of
 * the service's endpoints (UploadRuntimeStatus, runtimeInfo, UploadDisplayAbnormal) under any base
 * path: it answers 200 and prints the path with its body. Other paths get 404, other methods 405.
 *
 * Usage: java -cp target/classes standin.UploadServer PORT
 * then give the player the upload URL http://127.0.0.1:PORT (or with a base path).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadServer {
    private static final String[] ENDPOINTS = {"/UploadRuntimeStatus", "/runtimeInfo", "/UploadDisplayAbnormal"};
    private final HttpServer server;
    /** Each accepted upload as printed: "path body". */
    public final List<String> uploads = new CopyOnWriteArrayList<>();

    public UploadServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", this::handle);
    }

    public UploadServer start() {
        server.start();
        return this;
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        int code = 404;
        if (!"POST".equals(exchange.getRequestMethod())) {
            code = 405;
        } else {
            for (String endpoint : ENDPOINTS) {
                if (path.endsWith(endpoint)) {
                    code = 200;
                }
            }
        }
        String line = path + " " + new String(body, StandardCharsets.UTF_8);
        System.out.println("UploadServer: " + code + " " + line);
        if (code == 200) {
            uploads.add(line);
        }
        byte[] answer = (code == 200 ? "OK" : "").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        new UploadServer(Integer.parseInt(args[0])).start();
        System.out.println("UploadServer: listening on 127.0.0.1:" + args[0]);
    }
}
