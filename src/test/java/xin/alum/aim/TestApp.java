/*
 * Spring Boot application for the tests, run in the test JVM and as node B's main. start boots a
 * context on a fresh port with extra properties. The receiver bean feeds CLOSES so tests can wait
 * on close reasons, and port, nextClose and await are small helpers around a running context.
 */
package xin.alum.aim;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

import xin.alum.aim.config.AimConfig;
import xin.alum.aim.constant.AimAttr;
import xin.alum.aim.constant.AimClose;
import xin.alum.aim.handler.AimReceive;
import xin.alum.aim.handler.AimReceiver;

/**
 * The application of the tests: its receiver takes "uid[:platform]" from the socket auth or the
 * WebSocket query "auth", refuses the uid "deny" and records every onClose.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class TestApp {

    /**
     * Static and shared by every context in the JVM; start clears it so one test's closes do not
     * leak into the next.
     */
    static final BlockingQueue<AimClose> CLOSES = new LinkedBlockingQueue<>();

    public static void main(String[] args) {
        SpringApplication.run(TestApp.class, args);
    }

    static ConfigurableApplicationContext start(String... properties) throws Exception {
        CLOSES.clear();
        int port;
        // Binding port 0 finds a free port, which is closed again before the server takes it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Both calls feed one default-property map, so a later aim.port among the properties
        // overrides the chosen one.
        return new SpringApplicationBuilder(TestApp.class).properties("aim.port=" + port).properties(properties).run();
    }

    static int port(ConfigurableApplicationContext context) {
        return context.getBean(AimConfig.class).getPort();
    }

    static AimClose nextClose() throws InterruptedException {
        // Gives null after 20 seconds without a close.
        return CLOSES.poll(20, TimeUnit.SECONDS);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 checks 100 ms apart, about 20 seconds, then one last check before failing.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        if (!condition.getAsBoolean()) throw new AssertionError("condition not met");
    }

    static boolean login(Channel channel, String auth) {
        // u1 sets UID u1; carol:web sets UID carol and PLATFORM web; deny and deny:web are refused
        // after their attributes are set.
        String[] parts = auth.split(":");
        channel.attr(AimAttr.UID).set(parts[0]);
        if (parts.length > 1) channel.attr(AimAttr.PLATFORM).set(parts[1]);
        return !parts[0].equals("deny");
    }

    @Bean
    AimReceive aimReceive() {
        return new AimReceiver() {
            @Override
            public Boolean onHandShake(Channel channel, String auth) {
                return login(channel, auth);
            }

            @Override
            public boolean onHandShake(Channel channel, FullHttpRequest request, FullHttpResponse response) {
                List<String> auth = new QueryStringDecoder(request.uri()).parameters().get("auth");
                // A WebSocket with no auth query is accepted without a user id.
                if (auth == null || login(channel, auth.get(0))) return true;
                // The 401 goes back in the response that the handler writes before closing.
                response.setStatus(HttpResponseStatus.UNAUTHORIZED);
                return false;
            }

            @Override
            public void onClose(Channel channel, AimClose close) {
                // The default close handling runs before the reason is recorded.
                super.onClose(channel, close);
                CLOSES.add(close);
            }
        };
    }
}
