/*
 * Stand-in for the connection of the remctl Java client. It talks plain TCP (no Kerberos, no
 * GSS-API) in the stand-in's own framing, each string being a 4-byte length and UTF-8 bytes:
 * request = token count, then the tokens; reply = status (4 bytes), stdout, stderr.
 */
package org.eyrie.remctl.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class RemctlConnection {

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    RemctlConnection(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    RemctlResponse send(String... arguments) throws IOException {
        out.writeInt(arguments.length);
        for (String argument : arguments) {
            byte[] bytes = argument.getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
        }
        out.flush();
        int status = in.readInt();
        String stdOut = readString();
        String stdErr = readString();
        return new RemctlResponse(status, stdOut, stdErr);
    }

    private String readString() throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }
}
