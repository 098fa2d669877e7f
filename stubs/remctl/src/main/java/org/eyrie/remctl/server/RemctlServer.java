/*
 * Stand-in for the remctl servers that command NIS, Kerberos, AFS/PTS and Coloss: a TCP server
 * speaking the framing of the stand-in client (org.eyrie.remctl.client, no Kerberos). Each request
 * is run by Accounts, which keeps the users, groups, principals, homes and last logons in memory.
 * Usage: java org.eyrie.remctl.server.RemctlServer <port> [seedFile]
 */
package org.eyrie.remctl.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RemctlServer {

    private final ServerSocket serverSocket;
    private final Accounts accounts;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

    private RemctlServer(ServerSocket serverSocket, Accounts accounts) {
        this.serverSocket = serverSocket;
        this.accounts = accounts;
    }

    /**
     * Starts a server on 127.0.0.1.
     * @param port the port, 0 for a free one (see getPort)
     * @param seedFile the data file to load, or null to start empty
     */
    public static RemctlServer start(int port, String seedFile) throws IOException {
        Accounts accounts = new Accounts();
        if (seedFile != null) {
            accounts.load(seedFile);
        }
        RemctlServer server = new RemctlServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), accounts);
        Thread acceptor = new Thread(server::acceptLoop, "remctl-stand-in-" + server.getPort());
        acceptor.start();
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Closes the listening socket and every open connection.
     */
    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        for (Socket socket : sockets) {
            close(socket);
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                sockets.add(socket);
                Thread worker = new Thread(() -> serve(socket), "remctl-stand-in-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                int count;
                try {
                    count = in.readInt();
                } catch (EOFException e) {
                    break;
                }
                List<String> tokens = new ArrayList<String>();
                for (int i = 0; i < count; i++) {
                    tokens.add(readString(in));
                }
                Accounts.Reply reply = accounts.run(tokens);
                out.writeInt(reply.status);
                writeString(out, reply.stdOut);
                writeString(out, reply.stdErr);
                out.flush();
            }
        } catch (IOException e) {
            // connection dropped
        } finally {
            sockets.remove(socket);
            close(socket);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: RemctlServer <port> [seedFile]");
            System.exit(2);
        }
        RemctlServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("remctl stand-in listening on 127.0.0.1:" + server.getPort());
    }
}
