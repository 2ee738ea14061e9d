/*
 * Starts real TestApp contexts on a free port and talks to them with Client over loopback. It
 * checks each socket agreement, the auth handshake, Tlv framing, buffer release, the write
 * timeout, the enable switch and a port clash. Close reasons come from TestApp's queue, which each
 * start clears.
 */
package xin.alum.aim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import xin.alum.aim.coder.JsonDecoder;
import xin.alum.aim.constant.AimClose;
import xin.alum.aim.groups.SessionGroups;
import xin.alum.aim.model.Aim;

/**
 * The start of the server and the raw-socket agreements.
 */
@ExtendWith(OutputCaptureExtension.class)
class BuildTest {

    @ParameterizedTest
    @EnumSource(names = {"Json", "Text", "ProtoBuf", "Tlv"})
    void socketAgreementsAnswerInKind(Aim.Agreement agreement) throws Exception {
        try (ConfigurableApplicationContext context = TestApp.start("aim.agreement=" + agreement);
             Client client = Client.socket(TestApp.port(context), agreement)) {
            // The pong shows the connection and the agreement's framing work before the real
            // checks.
            client.ping();
            client.send("{\"code\":\"hi\",\"message\":\"echo\"}");
            // A hi packet comes back carrying its message.
            assertEquals("echo", client.take().getMessage());
            // A join with no recipient gets a Tip packet rather than a close.
            client.send("{\"code\":\"join\"}");
            Aim.Packet tip = client.take();
            assertEquals("Tip", tip.getCode());
            assertEquals("Recipient cannot be empty!", tip.getMessage());
        }
    }

    @ParameterizedTest
    @EnumSource(names = {"ProtoBuf", "Tlv"})
    void authPacketRunsTheHandshake(Aim.Agreement agreement) throws Exception {
        try (ConfigurableApplicationContext context = TestApp.start("aim.agreement=" + agreement);
             Client client = Client.socket(TestApp.port(context), agreement);
             Client refused = Client.socket(TestApp.port(context), agreement)) {
            // For ProtoBuf, login returns without a pong, so the user group is polled for up to
            // about 20 seconds until it holds the one channel.
            client.login("u1");
            TestApp.await(() -> context.getBean(SessionGroups.class).get("AIM_USER_u1").size() == 1);
            // TestApp refuses the uid deny, so this socket is closed with reason HANDSHAKE.
            refused.send("{\"auth\":\"deny\"}");
            assertTrue(refused.closed());
            assertEquals(AimClose.HANDSHAKE, TestApp.nextClose());
        }
    }

    @Test
    void tlvFramesSplitOverReadsOrJoinedInOne() throws Exception {
        try (ConfigurableApplicationContext context = TestApp.start("aim.agreement=Tlv");
             Client client = Client.socket(TestApp.port(context), Aim.Agreement.Tlv)) {
            byte[] body = Client.packet("{\"code\":\"ping\"}").toByteArray();
            // A Tlv frame is a 4-byte tag, a 4-byte body length and the body, all big-endian.
            byte[] frame = ByteBuffer.allocate(8 + body.length).putInt(4).putInt(body.length).put(body).array();
            // The first write stops one byte into the length field, so the decoder must wait; the
            // pause lets the server read those 5 bytes on their own.
            client.write(new byte[]{frame[0], frame[1], frame[2], frame[3], frame[4]});
            Thread.sleep(200);
            // The second write holds the rest of the first frame and a whole second one: for a
            // body of n bytes, that is 3 + n plus 8 + n bytes, or 2(8 + n) - 5.
            byte[] rest = new byte[frame.length * 2 - 5];
            System.arraycopy(frame, 5, rest, 0, frame.length - 5);
            System.arraycopy(frame, 0, rest, frame.length - 5, frame.length);
            client.write(rest);
            // Both frames must decode, each giving one pong.
            assertEquals("pong", client.take().getCode());
            assertEquals("pong", client.take().getCode());
        }
    }

    @Test
    void jsonDecoderReleasesWhatItReads() {
        EmbeddedChannel channel = new EmbeddedChannel(new JsonDecoder());
        ByteBuf in = Unpooled.copiedBuffer("{\"code\":\"ping\"}", StandardCharsets.UTF_8);
        channel.writeInbound(in);
        assertEquals("{\"code\":\"ping\"}", channel.readInbound());
        // A count of 0 shows the decoder released the input buffer after turning it into a String.
        assertEquals(0, in.refCnt());
    }

    @Test
    void otherBytesOnAJsonPortArePassedOnOnce() throws Exception {
        try (ConfigurableApplicationContext context = TestApp.start("aim.agreement=Json")) {
            Client client = Client.socket(TestApp.port(context), Aim.Agreement.Json);
            // Protobuf bytes instead of a JSON line; the reply with message raw shows they reached
            // the receiver.
            client.write(Client.packet("{\"message\":\"raw\"}").toByteArray());
            assertEquals("raw", client.take().getMessage());
            // Closing from the client side must be reported as CLIENT_CLOSE.
            client.close();
            assertEquals(AimClose.CLIENT_CLOSE, TestApp.nextClose());
        }
    }

    @Test
    void writeLongerThanTheWriteTimeoutClosesTheConnection() throws Exception {
        // the echo is shaped to 64 KB a second, so it outlasts 100 ms; a timeout of idle.reader 0 never fires
        try (ConfigurableApplicationContext context = TestApp.start("aim.idle.reader=0", "aim.write.time-out=100");
             Client client = Client.socket(TestApp.port(context), Aim.Agreement.Json).ping()) {
            // The echo of this 100,000-character message is what outlasts the write timeout and
            // ends in an EXCEPTION close.
            client.send("{\"message\":\"" + "x".repeat(100_000) + "\"}");
            assertEquals(AimClose.EXCEPTION, TestApp.nextClose());
        }
    }

    @Test
    void disabledServerBindsNothing() throws Exception {
        try (ConfigurableApplicationContext context = TestApp.start("aim.enable=false")) {
            // The config still names a port, but with the server off nothing listens there, so the
            // connection is refused.
            assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", TestApp.port(context)).close());
        }
    }

    @Test
    void portInUseIsLoggedAndTheApplicationStaysUp(CapturedOutput output) throws Exception {
        // The held socket makes the server's bind fail; this aim.port overrides the free port
        // chosen by TestApp.start.
        try (ServerSocket taken = new ServerSocket(0);
             ConfigurableApplicationContext context = TestApp.start("aim.port=" + taken.getLocalPort())) {
            assertTrue(context.isRunning());
            // The bind error is logged, not thrown, so the context keeps running.
            assertTrue(output.getOut().contains("Address already in use"));
        }
    }
}
