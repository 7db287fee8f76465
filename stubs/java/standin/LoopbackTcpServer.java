/*
 * The TCP part that the stand-in servers share (see AvStreamServer, AsmServer): listens on loopback
 * on the given port, serves each client on a thread of its own until closed, and closes every
 * client with the server.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class LoopbackTcpServer implements Runnable {
    private final String name;
    private final ServerSocket serverSocket;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    protected LoopbackTcpServer(String name, int port) throws IOException {
        this.name = name;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Serves one client until it or the server closes. */
    protected abstract void serve(Socket client);

    /** Accepts clients until closed, each served on a thread of its own. */
    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                clients.add(client);
                Thread serving = new Thread(() -> serve(client), name + "-client");
                serving.setDaemon(true);
                serving.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    public LoopbackTcpServer start() {
        Thread acceptor = new Thread(this, name);
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public void close() throws IOException {
        serverSocket.close();
        for (Socket client : clients) {
            client.close();
        }
    }
}
