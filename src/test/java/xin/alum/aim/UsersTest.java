/*
 * Starts the application through TestApp and drives it with real socket and WebSocket clients,
 * then checks both what the server holds and what each client receives. Each test opens its
 * context and clients in one try-with-resources block, so all of them close when the test ends.
 * Server-side channels are found through the Sessions bean and their attributes. The SessionGroups
 * bean is used both to read group membership and to push packets to every client. One test builds
 * SessionGroups directly, with no server, to race two binds against each other.
 */
package xin.alum.aim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.DefaultChannelId;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.http.HttpClient;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import xin.alum.aim.constant.AimAttr;
import xin.alum.aim.constant.AimClose;
import xin.alum.aim.groups.ClusterProperties;
import xin.alum.aim.groups.SessionGroups;
import xin.alum.aim.groups.Sessions;
import xin.alum.aim.model.Aim;
import xin.alum.aim.util.GZipUtil;

/**
 * Users, groups, the second login, heartbeats, gzip, SSL and logging over real connections.
 */
@ExtendWith(OutputCaptureExtension.class)
class UsersTest {

    private static final String PING = "{\"code\":\"ping\"}";

    /**
     * Returns the first session whose PLATFORM attribute equals the given value and throws
     * NoSuchElementException when none matches, so that client must already be registered, for
     * example by pinging it first.
     */
    private static Channel channelOf(ConfigurableApplicationContext context, String platform) {
        return context.getBean(Sessions.class).stream()
                .filter(c -> platform.equals(c.attr(AimAttr.PLATFORM).get())).findFirst().orElseThrow();
    }

    @Test
    void usersAndGroups() throws Exception {
        try (ConfigurableApplicationContext context = TestApp.start();
             Client web = Client.ws(TestApp.port(context), "?auth=u1:WEB", Aim.Agreement.Json);
             Client app = Client.ws(TestApp.port(context), "?auth=u1:APP", Aim.Agreement.Json);
             Client other = Client.ws(TestApp.port(context), "?auth=u2", Aim.Agreement.Json)) {
            // A ping round trip from each client makes sure all three sessions are registered
            // before the server side is inspected.
            for (Client client : List.of(web, app, other)) client.ping();
            // The client whose auth query has no platform shows up under PC, with an empty device
            // attribute.
            Channel u2 = channelOf(context, "PC");
            assertEquals("u2", u2.attr(AimAttr.UID).get());
            assertEquals("", u2.attr(AimAttr.DEVICE).get());
            assertEquals("127.0.0.1", u2.attr(AimAttr.UIP).get());
            SessionGroups groups = context.getBean(SessionGroups.class);
            // Both u1 connections, WEB and APP, land in the one user group, so its size is 2.
            assertEquals(2, groups.get("AIM_USER_u1").size());

            // The sender's auth value must arrive blanked, as checked below, so no recipient sees
            // it.
            other.send("{\"code\":\"to-u1\",\"recipient\":\"u1\",\"auth\":\"secret\"}");
            for (Client client : List.of(web, app)) {
                Aim.Packet packet = client.take();
                assertEquals("to-u1", packet.getCode());
                assertEquals("", packet.getAuth());
            }
            groups.all(Client.packet("{\"code\":\"all\"}"));
            groups.alls(Client.packet("{\"code\":\"alls\"}"));
            // Each client must receive the all packet before alls, because take reads packets in
            // arrival order.
            for (Client client : List.of(web, app, other)) {
                assertEquals("all", client.take().getCode());
                assertEquals("alls", client.take().getCode());
            }

            // The joiner gets its own join echoed back.
            web.send("{\"code\":\"join\",\"recipient\":\"g\"}");
            assertEquals("join", web.take().getCode());
            other.send("{\"code\":\"news\",\"recipient\":\"g\",\"group\":true}");
            assertEquals("news", web.take().getCode());
            assertEquals("news", other.take().getCode());
            // Once WEB leaves g, only the sender receives the next group news, and web.ping then
            // checks that WEB is still answered.
            groups.unbind(channelOf(context, "WEB"), "g");
            other.send("{\"code\":\"news\",\"recipient\":\"g\",\"group\":true}");
            assertEquals("news", other.take().getCode());
            web.ping();
            // u2 never joined g, so exiting it yields an empty result.
            assertTrue(groups.exit("u2", "g").isEmpty());
        }
    }

    @Test
    void channelsOfOneUserBindingAtOnceAllJoinTheUserGroup() throws Exception {
        // A bare SessionGroups with default ClusterProperties is enough here, since binding needs
        // no running server.
        SessionGroups groups = new SessionGroups(new ClusterProperties());
        ExecutorService threads = Executors.newFixedThreadPool(2);
        try {
            // 200 rounds, each with a fresh key, give the race between two first binds of one key
            // many chances to occur.
            for (int i = 0; i < 200; i++) {
                String key = Sessions.PREFIX_BIND_USER_GROUP + i;
                // The barrier of two releases both tasks only when both are waiting, so the two
                // bind calls on the same key start as close together as possible.
                CyclicBarrier together = new CyclicBarrier(2);
                Callable<Sessions> bind = () -> {
                    together.await();
                    return groups.bind(new EmbeddedChannel(DefaultChannelId.newInstance()), key);
                };
                // invokeAll waits for both tasks, and get rethrows any bind failure; a size of 2
                // shows neither bind lost the other's channel.
                for (Future<Sessions> done : threads.invokeAll(List.of(bind, bind))) done.get();
                assertEquals(2, groups.get(key).size());
            }
        } finally {
            threads.shutdown();
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void secondLoginOnThePlatformKicksTheFirstUnlessKickIsOff(boolean kick) throws Exception {
        // Both clients log in as u1 over Tlv sockets, so they share one platform.
        try (ConfigurableApplicationContext context = TestApp.start("aim.kick=" + kick, "aim.agreement=Tlv");
             Client first = Client.socket(TestApp.port(context), Aim.Agreement.Tlv).login("u1");
             Client second = Client.socket(TestApp.port(context), Aim.Agreement.Tlv).login("u1")) {
            // With kick on, the first connection receives KICK, is closed, and its close cause is
            // KILL; with kick off it still answers a ping.
            if (kick) {
                assertEquals("KICK", first.take().getCode());
                assertTrue(first.closed());
                assertEquals(AimClose.KILL, TestApp.nextClose());
            } else {
                first.ping();
            }
        }
    }

    @Test
    void idleClientGetsHeartbeatsUntilClosedAndReadsResetTheCount() throws Exception {
        // A one-second idle time and a single attempt make the heartbeats and the idle close
        // happen within the test.
        try (ConfigurableApplicationContext context = TestApp.start("aim.idle.all=1", "aim.idle.attempts=1");
             Client idle = Client.socket(TestApp.port(context), Aim.Agreement.Json).ping()) {
            // The first packet taken is the pong to the initial ping.
            assertEquals("pong", idle.take().getCode());
            idle.send(PING);
            // without the reset: the answer, one more heartbeat, then the close
            int pongs = 1;
            while (!idle.closed() && pongs < 9) pongs++;
            assertTrue(pongs >= 4);
            // The recorded close cause is HEARTBEAT here, while a client that closes on its own,
            // just below, is recorded as CLIENT_CLOSE.
            assertEquals(AimClose.HEARTBEAT, TestApp.nextClose());
            Client.socket(TestApp.port(context), Aim.Agreement.Json).ping().close();
            assertEquals(AimClose.CLIENT_CLOSE, TestApp.nextClose());
        }
    }

    @ParameterizedTest
    @EnumSource(value = GZipUtil.GZip.class, names = {"GZIP", "ZIP"})
    void compressedBytesAndBase64TextAreRead(GZipUtil.GZip zip) throws Exception {
        // Runs once for GZIP and once for ZIP.
        try (ConfigurableApplicationContext context = TestApp.start("aim.gzip=" + zip, "aim.agreement=ProtoBuf");
             Client socket = Client.socket(TestApp.port(context), Aim.Agreement.ProtoBuf);
             Client ws = Client.ws(TestApp.port(context), "", Aim.Agreement.ProtoBuf)) {
            // The socket sends the compressed protobuf bytes of the ping, and the WebSocket sends
            // the String result of compressing the JSON as a text frame.
            socket.write(GZipUtil.gzip(zip, Client.packet(PING).toByteArray()));
            assertEquals("pong", socket.take().getCode());
            ws.webSocket.sendText(GZipUtil.gzip(zip, PING), true).join();
            assertEquals("pong", ws.take().getCode());
        }
    }

    @Test
    void bytesThatAreNotGzippedArePassedOnUnchanged() {
        // These six bytes are not gzip data, so ungzip must return them as they are; comparing
        // against plain.copy() checks the content.
        ByteBuf plain = Unpooled.wrappedBuffer(new byte[]{10, 4, 'p', 'i', 'n', 'g'});
        assertEquals(plain.copy(), GZipUtil.ungzip(GZipUtil.GZip.GZIP, plain));
    }

    @Test
    void sslSocketAndWebSocket() throws Exception {
        // This trust manager accepts any server chain and lists no issuers, so the TLS socket and
        // the HTTP client both complete the handshake with whatever certificate the server
        // presents under aim.ssl=true.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        // One port serves both the TLS socket and the wss connection.
        try (ConfigurableApplicationContext context = TestApp.start("aim.ssl=true");
             Client socket = new Client(tls.getSocketFactory().createSocket("127.0.0.1", TestApp.port(context)), Aim.Agreement.Json);
             Client ws = new Client(HttpClient.newBuilder().sslContext(tls).build(), "wss://localhost:" + TestApp.port(context) + "/", Aim.Agreement.Json)) {
            socket.ping();
            ws.ping();
        }
    }

    @Test
    void debugLogsReadsAndWritesWithPlatformAndUid(CapturedOutput output) throws Exception {
        // With DEBUG logging for the package, captured stdout must hold a read line and a write
        // line, both tagged with platform PC and uid u9.
        try (ConfigurableApplicationContext context = TestApp.start("logging.level.xin.alum.aim=DEBUG", "aim.agreement=Tlv");
             Client client = Client.socket(TestApp.port(context), Aim.Agreement.Tlv).login("u9").ping()) {
            assertTrue(output.getOut().contains("READ-PF-PC-UID-u9"));
            assertTrue(output.getOut().contains("WRITE-PF-PC-UID-u9"));
        }
    }
}
