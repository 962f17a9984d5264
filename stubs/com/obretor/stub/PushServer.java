package com.obretor.stub;

import com.obretor.common.Logger;
import com.obretor.util.PacketCipher;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the push server, on the loopback address, for the tests and the example. It speaks
 * the SDK's framing (a 36-byte little-endian header, then the body compressed with zlib and
 * encrypted with the SDK's PacketCipher), prints one line per packet it receives, and answers each
 * request with the request's header type and code 0: register (1) with a new token and user id,
 * login (2) with a new session id and its time, the rest with no body. A message ack (3) gets no
 * answer. push sends a message (header type 3) to every client.
 *
 * Run: PushServer PORT; each line typed then is pushed as a message body in JSON.
 */
public final class PushServer implements Closeable {
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
    private final PacketCipher cipher = new PacketCipher();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private int sequence = 1;
    /** Every packet received, as its header type, a space and its body. */
    public final List<String> received = new CopyOnWriteArrayList<String>();

    public PushServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "PushServer");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = server.accept();
                clients.add(client);
                Thread serve = new Thread(() -> serve(client), "PushServer client");
                serve.setDaemon(true);
                serve.start();
            }
        } catch (IOException closed) {
            // the server was closed
        }
    }

    private void serve(Socket client) {
        try (DataInputStream in = new DataInputStream(client.getInputStream())) {
            while (true) {
                byte[] headerBytes = new byte[36];
                in.readFully(headerBytes);
                ByteBuffer header = ByteBuffer.wrap(headerBytes).order(ByteOrder.LITTLE_ENDIAN);
                short type = header.getShort(0);
                int flags = header.getInt(28);
                byte[] body = new byte[header.getInt(32)];
                in.readFully(body);
                if ((flags & 0x8000) != 0 && body.length > 0)
                    body = cipher.decrypt(body);
                if ((flags & 0x4) != 0 && body.length > 0)
                    body = Logger.decompress(body);
                String text = new String(body, StandardCharsets.UTF_8);
                received.add(type + " " + text);
                System.out.println("push-server: got type " + type + " " + text);
                if (type == 1)
                    write(client, type, "{\"token\":" + ids.incrementAndGet() + ",\"userId\":"
                            + ids.incrementAndGet() + "}");
                else if (type == 2)
                    write(client, type, "{\"sessionId\":" + ids.incrementAndGet()
                            + ",\"timestamp\":" + System.currentTimeMillis() + "}");
                else if (type != 3)
                    write(client, type, null);
            }
        } catch (IOException e) {
            clients.remove(client);
        }
    }

    /**
     * Sends a message to every client; body is its JSON: id, packageName, type, content.
     */
    public void push(String body) throws IOException {
        for (Socket client : clients)
            write(client, (short) 3, body);
    }

    private synchronized void write(Socket client, short type, String body) throws IOException {
        byte[] data = body == null ? new byte[0]
                : cipher.encrypt(Logger.compress(body.getBytes(StandardCharsets.UTF_8)));
        ByteBuffer packet = ByteBuffer.allocate(36 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putShort(type).putShort((short) 1).putInt(sequence++).put(new byte[16]).putInt(0)
                .putInt(body == null ? 0 : 0x8004).putInt(data.length).put(data);
        OutputStream out = client.getOutputStream();
        out.write(packet.array());
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients)
            client.close();
    }

    public static void main(String[] args) throws IOException {
        PushServer server = new PushServer(Integer.parseInt(args[0]));
        System.out.println("push-server: listening on 127.0.0.1:" + server.getPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; )
            server.push(line);
    }
}
