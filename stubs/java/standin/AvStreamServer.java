/*
 * Stand-in for the game server's AV stream (a game's server; not rebuilt here).
 * Listens on loopback on the given port and sends each client the frames of a folder (one encoded
 * frame a file, in name order) at a steady rate, each as a 4-byte big-endian length then the bytes.
 *
 * Usage: java -cp target/classes standin.AvStreamServer PORT FOLDER [FRAMES_PER_SECOND]
 */
package standin;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AvStreamServer extends LoopbackTcpServer {
    private final List<byte[]> frames = new ArrayList<>();
    private final int framesPerSecond;

    public AvStreamServer(int port, File folder, int framesPerSecond) throws IOException {
        super("AvStreamServer", port);
        File[] files = folder.listFiles(File::isFile);
        if (files == null) {
            close();
            throw new IOException("no folder " + folder);
        }
        Arrays.sort(files);
        for (File file : files) {
            frames.add(Files.readAllBytes(file.toPath()));
        }
        this.framesPerSecond = framesPerSecond;
    }

    @Override
    public AvStreamServer start() {
        return (AvStreamServer) super.start();
    }

    @Override
    protected void serve(Socket client) {
        System.out.println("AvStreamServer: client " + client.getRemoteSocketAddress());
        try (Socket socket = client; DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            for (byte[] frame : frames) {
                out.writeInt(frame.length);
                out.write(frame);
                out.flush();
                Thread.sleep(1000L / framesPerSecond);
            }
            // Keeps the connection open once every frame was sent, until the client closes it.
            while (socket.getInputStream().read() >= 0) {
                // discard
            }
        } catch (IOException | InterruptedException e) {
            // client gone
        }
    }

    public static void main(String[] args) throws IOException {
        int fps = args.length > 2 ? Integer.parseInt(args[2]) : 30;
        AvStreamServer server = new AvStreamServer(Integer.parseInt(args[0]), new File(args[1]), fps);
        System.out.println("AvStreamServer: listening on 127.0.0.1:" + server.getPort());
        server.run();
    }
}
