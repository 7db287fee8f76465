/*
 * Stand-in for the adapt platform (a server that registers headsets and sends them start commands; not rebuilt
 * here). HTTP on loopback, on the port the run gives it:
 *   POST /terminal/register  {"terminalCode":..,"terminalMac":..,..}
 *       -> {"retCode":0,"data":{"hbInterval":<the interval it was started with, seconds>}}
 *   POST /terminal/heartbeat {"terminalCode":..,..}
 *       -> a registered code with a command given for it: {"retCode":0,"data":{"status":"connected","command":<command>}}
 *       -> a registered code with none yet: {"retCode":0,"data":{"status":"waiting"}}
 *       -> an unknown code: {"retCode":0,"data":{"status":"unregistered"}}
 * Commands are given by the run in a command file, read again at every heartbeat: one a line, "TERMINAL COMMAND",
 * TERMINAL being a terminal code or a terminalMac that registered, COMMAND the start command as one JSON object
 * (appID, userID, resolution, frameRate, calteTixEnterUrl, ...), handed on as it is.
 *
 * Usage: java -cp target/classes standin.AdaptPlatformServer PORT HB_INTERVAL COMMAND_FILE
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdaptPlatformServer {
    private final HttpServer server;
    private final int hbInterval;
    private final File commandFile;
    /** terminal code -> terminalMac of every registration */
    private final Map<String, String> terminals = new ConcurrentHashMap<>();

    public AdaptPlatformServer(int port, int hbInterval, File commandFile) throws IOException {
        this.hbInterval = hbInterval;
        this.commandFile = commandFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/terminal/register", this::register);
        server.createContext("/terminal/heartbeat", this::heartbeat);
    }

    public AdaptPlatformServer start() {
        server.start();
        return this;
    }

    public void close() {
        server.stop(0);
    }

    private void register(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String code = field(request, "terminalCode");
        terminals.put(code, String.valueOf(field(request, "terminalMac")));
        System.out.println("AdaptPlatformServer: register " + request);
        answer(exchange, "{\"hbInterval\":" + hbInterval + "}");
    }

    private void heartbeat(HttpExchange exchange) throws IOException {
        String code = field(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "terminalCode");
        String mac = code == null ? null : terminals.get(code);
        String command = mac == null ? null : command(code, mac);
        String status = mac == null ? "unregistered" : command == null ? "waiting" : "connected";
        System.out.println("AdaptPlatformServer: heartbeat " + code + " " + status);
        answer(exchange, "{\"status\":\"" + status + "\"" + (command == null ? "" : ",\"command\":" + command) + "}");
    }

    /** The command of the file's first line for this terminal code or mac, or null. */
    private String command(String code, String mac) throws IOException {
        if (!commandFile.isFile()) {
            return null;
        }
        for (String line : Files.readAllLines(commandFile.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts.length == 2 && (parts[0].equals(code) || parts[0].equals(mac))) {
                return parts[1];
            }
        }
        return null;
    }

    /** A string or number field of a flat JSON request, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1).trim() : null;
    }

    private static void answer(HttpExchange exchange, String data) throws IOException {
        byte[] body = ("{\"retCode\":0,\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new AdaptPlatformServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2])).start();
        System.out.println("AdaptPlatformServer: listening on 127.0.0.1:" + args[0]);
    }
}
