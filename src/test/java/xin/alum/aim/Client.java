/*
 * Drives the server from the test side. send turns a JSON packet into the wire form of the chosen
 * agreement. A daemon reader thread, or the WebSocket listener callbacks, parse replies into the
 * queue. take, closed, ping and login all read that queue in order, waiting up to 20 seconds per
 * item.
 */
package xin.alum.aim;

import com.google.protobuf.util.JsonFormat;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import xin.alum.aim.model.Aim;

/**
 * A test client on loopback: a raw socket of one agreement, or a WebSocket. Every packet it gets
 * goes to a queue, and the end of the connection as the string "closed".
 */
class Client implements WebSocket.Listener, AutoCloseable {

    private static final String CLOSED = "closed";
    private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    private final Aim.Agreement agreement;
    private Socket socket;
    WebSocket webSocket;

    Client(Socket socket, Aim.Agreement agreement) {
        this.socket = socket;
        this.agreement = agreement;
        // Reading on a daemon thread keeps a blocked read from holding the JVM open after the
        // tests.
        Thread reader = new Thread(this::read);
        reader.setDaemon(true);
        reader.start();
    }

    Client(HttpClient http, String uri, Aim.Agreement agreement) {
        this.agreement = agreement;
        // join waits for the opening handshake, so a refused upgrade fails here.
        webSocket = http.newWebSocketBuilder().buildAsync(URI.create(uri), this).join();
    }

    static Client socket(int port, Aim.Agreement agreement) throws IOException {
        return new Client(new Socket("127.0.0.1", port), agreement);
    }

    static Client ws(int port, String query, Aim.Agreement agreement) {
        return new Client(HttpClient.newHttpClient(), "ws://localhost:" + port + "/" + query, agreement);
    }

    static Aim.Packet packet(String json) throws IOException {
        Aim.Packet.Builder builder = Aim.Packet.newBuilder();
        JsonFormat.parser().merge(json, builder);
        return builder.build();
    }

    /** Sends the packet as the agreement writes it: JSON text, protobuf bytes or a Tlv frame. */
    void send(String json) throws IOException {
        byte[] proto = packet(json).toByteArray();
        // Json and Text carry JSON text; ProtoBuf and Tlv carry the protobuf bytes.
        boolean text = agreement == Aim.Agreement.Json || agreement == Aim.Agreement.Text;
        if (webSocket != null) {
            (text ? webSocket.sendText(json, true) : webSocket.sendBinary(ByteBuffer.wrap(proto), true)).join();
        } else if (agreement == Aim.Agreement.Tlv) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // DataOutputStream writes both ints big-endian: the agreement number as the tag, then
            // the body length.
            out.writeInt(agreement.getNumber());
            out.writeInt(proto.length);
            out.write(proto);
        } else {
            // Text agreements end the packet with a newline; ProtoBuf bytes go out with no length
            // or delimiter.
            write(text ? (json + "\n").getBytes(StandardCharsets.UTF_8) : proto);
        }
    }

    void write(byte[] bytes) throws IOException {
        socket.getOutputStream().write(bytes);
    }

    Object next() throws InterruptedException {
        // Gives null when nothing is queued within 20 seconds.
        return received.poll(20, TimeUnit.SECONDS);
    }

    /** The next packet; fails when none comes or the connection ends. */
    Aim.Packet take() throws Exception {
        Object next = next();
        if (next instanceof Aim.Packet p) return p;
        // A timeout shows as no packet but null, and the end of the connection as no packet but
        // closed.
        throw new AssertionError("no packet but " + next);
    }

    /** True when the connection ends before another packet comes. */
    boolean closed() throws InterruptedException {
        // False when a packet comes first; a timeout also gives false.
        return CLOSED.equals(next());
    }

    /**
     * Logs in with the auth. Framed agreements then wait for the pong that follows the handshake;
     * ProtoBuf has no frames, so a ping sent at once could join the auth packet.
     */
    Client login(String auth) throws Exception {
        send("{\"auth\":\"" + auth + "\"}");
        return agreement == Aim.Agreement.ProtoBuf ? this : ping();
    }

    Client ping() throws Exception {
        send("{\"code\":\"ping\"}");
        // The first queued item must be the pong; anything before it fails the check.
        if (!take().getCode().equals("pong")) throw new AssertionError("no pong");
        return this;
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Both readers wrap the same stream, and only one is used for a given agreement, since
            // BufferedReader may read ahead.
            BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            byte[] buffer = new byte[65536];
            while (true) {
                switch (agreement) {
                    // At end of stream readLine gives null, and parsing it throws, which lands in
                    // the catch and queues CLOSED.
                    case Json, Text -> received.add(packet(lines.readLine()));
                    case Tlv -> {
                        // Skips the tag.
                        in.readInt();
                        // readInt and readFully throw EOFException when the socket ends before or
                        // inside a frame.
                        byte[] body = new byte[in.readInt()];
                        in.readFully(body);
                        received.add(Aim.Packet.parseFrom(body));
                    }
                    default -> {
                        // ProtoBuf has no framing, so each read is taken as exactly one packet.
                        int n = in.read(buffer);
                        if (n < 0) throw new IOException(CLOSED);
                        received.add(Aim.Packet.parseFrom(Arrays.copyOf(buffer, n)));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including the socket closed by close(), ends the loop and queues the
            // end marker.
            received.add(CLOSED);
        }
    }

    @Override
    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
        try {
            received.add(packet(data.toString()));
        } catch (IOException e) {
            // The exception itself is queued, so take fails and shows the cause.
            received.add(e);
        }
        // java.net.http delivers the next message only after request, so without it the listener
        // would go silent.
        ws.request(1);
        return null;
    }

    @Override
    public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
        try {
            received.add(Aim.Packet.parseFrom(data));
        } catch (IOException e) {
            received.add(e);
        }
        ws.request(1);
        return null;
    }

    @Override
    public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
        // WebSocket control pongs show as this marker, kept apart from pong packets.
        received.add("pong frame");
        ws.request(1);
        return null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
        received.add(CLOSED);
        return null;
    }

    @Override
    public void onError(WebSocket ws, Throwable error) {
        received.add(CLOSED);
    }

    @Override
    public void close() throws IOException {
        if (socket != null) socket.close();
        // abort drops the connection without a close handshake.
        if (webSocket != null) webSocket.abort();
    }
}
