/*
 * Stand-in for the ASM server of a game (the game's control server; not rebuilt here).
 * Listens on loopback on the given port. Every message, both ways, is framed as 0xAB, 1, a 4-byte
 * big-endian length of type plus payload, the type byte and the payload. It answers ConnecReady (1)
 * to ReqConnec (0), StartReady (3) to ReqStartGame (2), a Heartbeat (6) to each Heartbeat and
 * ResponClose (5) to Close (4), and logs each request with its parameters.
 *
 * Usage: java -cp target/classes standin.AsmServer PORT
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AsmServer extends LoopbackTcpServer {
    private static final String[] NAMES = {"ReqConnec", "ConnecReady", "ReqStartGame", "StartReady", "Close",
            "ResponClose", "Heartbeat"};
    /** Each request other than heartbeats as logged: "name payload". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public AsmServer(int port) throws IOException {
        super("AsmServer", port);
    }

    @Override
    public AsmServer start() {
        return (AsmServer) super.start();
    }

    @Override
    protected void serve(Socket client) {
        System.out.println("AsmServer: client " + client.getRemoteSocketAddress());
        try (Socket socket = client;
             DataInputStream in = new DataInputStream(socket.getInputStream());
             OutputStream out = socket.getOutputStream()) {
            socket.setTcpNoDelay(true);
            while (true) {
                int magic = in.readUnsignedByte();
                int version = in.readUnsignedByte();
                int len = in.readInt();
                if (magic != 0xAB || version != 1 || len < 1) {
                    System.out.println("AsmServer: bad frame header, closing");
                    return;
                }
                int type = in.readUnsignedByte();
                byte[] payload = new byte[len - 1];
                in.readFully(payload);
                if (type >= NAMES.length) {
                    System.out.println("AsmServer: unknown type " + type);
                    continue;
                }
                if (type == 6) {
                    System.out.println("AsmServer: Heartbeat (" + payload.length + " bytes)");
                } else {
                    String line = NAMES[type] + " " + new String(payload, StandardCharsets.UTF_8);
                    requests.add(line);
                    System.out.println("AsmServer: " + line);
                }
                int answer = type == 0 ? 1 : type == 2 ? 3 : type == 4 ? 5 : type == 6 ? 6 : -1;
                if (answer >= 0) {
                    // One write a frame (the client also splits a read that holds several).
                    out.write(new byte[]{(byte) 0xAB, 1, 0, 0, 0, 1, (byte) answer});
                    out.flush();
                }
                if (type == 4) {
                    return;
                }
            }
        } catch (IOException e) {
            System.out.println("AsmServer: client gone");
        }
    }

    public static void main(String[] args) throws IOException {
        AsmServer server = new AsmServer(Integer.parseInt(args[0]));
        System.out.println("AsmServer: listening on 127.0.0.1:" + args[0]);
        server.run();
    }
}
