/*
 * Starts two cluster nodes on Tlv sockets before all tests and stops them after. The tests check
 * that direct packets, group packets and a repeat login cross between the nodes, plus a Jackson
 * round trip of a protobuf packet. Node B's port comes from opening and closing a socket on port 0
 * and is passed as a command-line property.
 */
package xin.alum.aim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.protobuf.GeneratedMessage;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import xin.alum.aim.model.Aim;
import xin.alum.aim.util.ProtoDeserializer;
import xin.alum.aim.util.ProtoSerializer;

/**
 * Cluster mode over the Redis server on 127.0.0.1:6379. Node A runs in this JVM and node B in a
 * second one, since the library holds one application context a JVM.
 */
class ClusterTest {

    private static ConfigurableApplicationContext nodeA;
    private static Process nodeB;
    private static int portB;

    @BeforeAll
    static void startNodes() throws Exception {
        nodeA = TestApp.start("aim.cluster.mode=Redis", "aim.agreement=Tlv");
        try (ServerSocket free = new ServerSocket(0)) {
            portB = free.getLocalPort();
        }
        // Runs TestApp's main in a new JVM with the same java binary and classpath; its output
        // goes to target/cluster-node-b.log.
        nodeB = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(),
                "-cp", System.getProperty("java.class.path"), TestApp.class.getName(),
                "--aim.port=" + portB, "--aim.cluster.mode=Redis", "--aim.agreement=Tlv")
                .redirectErrorStream(true).redirectOutput(new File("target/cluster-node-b.log")).start();
        // Node B counts as ready once it accepts a connection; the probe is retried for up to
        // about 20 seconds.
        TestApp.await(() -> {
            try (Socket probe = new Socket("127.0.0.1", portB)) {
                return true;
            } catch (IOException notYet) {
                return false;
            }
        });
    }

    @AfterAll
    static void stopNodes() {
        nodeB.destroy();
        nodeA.close();
    }

    @Test
    void packetsReachUsersAndGroupsOnTheOtherNode() throws Exception {
        try (Client alice = Client.socket(TestApp.port(nodeA), Aim.Agreement.Tlv).login("alice");
             Client bob = Client.socket(portB, Aim.Agreement.Tlv).login("bob")) {
            // The recipient bob is on node B, so this packet can reach him only through Redis.
            alice.send("{\"code\":\"hi\",\"recipient\":\"bob\"}");
            assertEquals("hi", bob.take().getCode());
            alice.send("{\"code\":\"join\",\"recipient\":\"g\"}");
            // Alice expects her own join back, then bob's, which can only come from node B through
            // Redis.
            assertEquals("join", alice.take().getCode());
            bob.send("{\"code\":\"join\",\"recipient\":\"g\"}");
            assertEquals("join", alice.take().getCode());
            // With group true, g is addressed as a group, so alice as a member also gets the news.
            alice.send("{\"code\":\"news\",\"recipient\":\"g\",\"group\":true}");
            assertEquals("news", alice.take().getCode());
            // node B may relay alice's join after bob has joined
            Aim.Packet packet = bob.take();
            while (packet.getCode().equals("join")) packet = bob.take();
            assertEquals("news", packet.getCode());
        }
    }

    @Test
    void secondLoginOnTheOtherNodeKicksTheFirst() throws Exception {
        try (Client first = Client.socket(TestApp.port(nodeA), Aim.Agreement.Tlv).login("carol");
             Client second = Client.socket(portB, Aim.Agreement.Tlv).login("carol")) {
            // Node B's login publishes a kick; node A then sends KICK to the first carol and
            // closes that connection.
            assertEquals("KICK", first.take().getCode());
            assertTrue(first.closed());
        }
    }

    @Test
    void protobufMessageReadsBackWithoutTypeInfo() throws Exception {
        ObjectMapper mapper = new ObjectMapper().registerModule(new SimpleModule()
                .addSerializer(GeneratedMessage.class, new ProtoSerializer())
                .addDeserializer(GeneratedMessage.class, new ProtoDeserializer()));
        Aim.Packet packet = Client.packet("{\"code\":\"hi\",\"recipient\":\"bob\"}");
        // A mapper with only the protobuf module and no default typing still reads back an equal
        // packet when asked for GeneratedMessage.
        assertEquals(packet, mapper.readValue(mapper.writeValueAsString(packet), GeneratedMessage.class));
    }
}
