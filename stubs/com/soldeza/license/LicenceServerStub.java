/*
 * Stand-in for the licence server that JustouchLicenseAPI.AuthorClient talks to, which can't be had.
 * A small TCP server on 127.0.0.1, port LicenceConfig.SERVER_PORT, started in-process by the tests.
 * It reads a request as PacketUtils.makePacket(body, fun) writes it and always refuses: one line of
 * JSON with a code other than 200 and a message made from what it read. It never sends a licence.
 */
package com.soldeza.license;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LicenceServerStub implements Closeable {

    private static final int REFUSED = 403;
    // makeHeader counts 12 bytes of header, of which it writes 8
    private static final int HEADER_COUNTED = 12;

    private final ServerSocket server = new ServerSocket();

    public LicenceServerStub() throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), JustouchLicenseAPI.LicenceConfig.SERVER_PORT));
        Thread thread = new Thread(this::serve, "licence-server-stub");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] body = new byte[in.readInt() - HEADER_COUNTED];
                int function = in.readInt();
                in.readFully(body);
                // date, account, key, hardware id, then the fields that are not empty
                List<String> fields = new ArrayList<>();
                ByteBuffer buffer = ByteBuffer.wrap(body);
                while (buffer.remaining() >= 4) {
                    byte[] field = new byte[buffer.getInt()];
                    buffer.get(field);
                    fields.add(new String(field, StandardCharsets.UTF_8));
                }
                JSONObject answer = new JSONObject()
                        .put("code", REFUSED)
                        .put("message", "no licence for account " + fields.get(1) + " (function " + function + ")");
                socket.getOutputStream().write((answer + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // a closed server or a request it can't read: no answer
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
