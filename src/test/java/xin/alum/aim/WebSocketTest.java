/*
 * Runs WebSocket clients against the server port and checks text and binary frames, control
 * frames, group messages and closing. It also checks how a refused handshake and a plain HTTP
 * request are answered. Each test starts its own context and closes it, along with its clients,
 * when it ends.
 */
package xin.alum.aim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import xin.alum.aim.constant.AimClose;
import xin.alum.aim.model.Aim;

/**
 * WebSocket clients on the port of the raw sockets.
 */
class WebSocketTest {

    @Test
    void textFramesPingEchoAndGroups() throws Exception {
        try (ConfigurableApplicationContext context = TestApp.start();
             Client first = Client.ws(TestApp.port(context), "", Aim.Agreement.Json);
             Client second = Client.ws(TestApp.port(context), "", Aim.Agreement.Json)) {
            first.ping();
            // A protocol-level ping frame must be answered with a pong frame, which next reports
            // as "pong frame".
            first.webSocket.sendPing(ByteBuffer.wrap(new byte[]{1})).join();
            assertEquals("pong frame", first.next());
            first.send("{\"code\":\"hi\",\"message\":\"echo\"}");
            assertEquals("echo", first.take().getMessage());
            first.send("{\"code\":\"join\",\"recipient\":\"g\"}");
            assertEquals("join", first.take().getCode());
            // When second joins g, both members receive the join, so first sees it as well.
            second.send("{\"code\":\"join\",\"recipient\":\"g\"}");
            assertEquals("join", first.take().getCode());
            assertEquals("join", second.take().getCode());
            second.send("{\"code\":\"news\",\"recipient\":\"g\",\"group\":true}");
            assertEquals("news", first.take().getCode());
            assertEquals("news", second.take().getCode());
            // A normal-closure frame, code 1000, must lead to the connection being closed.
            second.webSocket.sendClose(1000, "");
            assertTrue(second.closed());
        }
    }

    @Test
    void binaryFramesCarryProtoBuf() throws Exception {
        // Under the ProtoBuf agreement the packet goes out in the ProtoBuf form, and the echoed
        // message must still come back.
        try (ConfigurableApplicationContext context = TestApp.start("aim.agreement=ProtoBuf");
             Client client = Client.ws(TestApp.port(context), "", Aim.Agreement.ProtoBuf)) {
            client.ping();
            client.send("{\"code\":\"hi\",\"message\":\"echo\"}");
            assertEquals("echo", client.take().getMessage());
        }
    }

    @Test
    void refusedHandshakeAndPlainRequestGetTheResponseAndAreClosed() throws Exception {
        try (ConfigurableApplicationContext context = TestApp.start()) {
            // An auth of deny refuses the handshake with status 401, which surfaces as the cause
            // of a CompletionException, and the close cause is recorded as HANDSHAKE.
            CompletionException refused = assertThrows(CompletionException.class,
                    () -> Client.ws(TestApp.port(context), "?auth=deny", Aim.Agreement.Json));
            assertEquals(401, ((WebSocketHandshakeException) refused.getCause()).getResponse().statusCode());
            assertEquals(AimClose.HANDSHAKE, TestApp.nextClose());
            try (Socket socket = new Socket("127.0.0.1", TestApp.port(context))) {
                // A plain GET with no upgrade headers is still answered with 200 OK.
                socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // The 20-second timeout bounds every read, so the test cannot hang.
                socket.setSoTimeout(20_000);
                // 15 bytes is exactly the length of "HTTP/1.1 200 OK".
                byte[] status = new byte[15];
                new DataInputStream(socket.getInputStream()).readFully(status);
                assertEquals("HTTP/1.1 200 OK", new String(status, StandardCharsets.US_ASCII));
                // Reading to end of stream shows the server closes the connection, and a reset
                // instead of end of stream is accepted too.
                try {
                    while (socket.getInputStream().read() >= 0) ;
                } catch (SocketException reset) {
                    // closed with SO_LINGER 0
                }
            }
        }
    }
}
