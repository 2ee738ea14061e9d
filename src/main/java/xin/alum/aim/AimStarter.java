/*
 * Starts a Netty TCP server once Spring reports that the application has started, unless the
 * config turns it off. Port, thread counts, buffer sizes, water marks and timeouts all come from
 * AimConfig, and the epoll transport is used when the native library is available, otherwise NIO.
 * Each accepted connection gets its pipeline in a fixed order: optional SSL, the protocol
 * dispatcher, optional logging, traffic shaping, an optional write timeout and idle detection. A
 * failed bind is logged and not rethrown, so application startup goes on.
 */
package xin.alum.aim;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;
import io.netty.handler.traffic.ChannelTrafficShapingHandler;
import io.netty.util.ResourceLeakDetector;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

import xin.alum.aim.config.AimConfig;
import xin.alum.aim.handler.LoggerHandler;
import xin.alum.aim.server.PortUnificationHandshake;

/**
 * AIM服务
 */
@Component
public class AimStarter implements ApplicationListener<ApplicationStartedEvent> {

    /**
     * Read when the event fires and again in every initChannel call, which takes the
     * per-connection timeout and idle settings from it.
     */
    private final AimConfig config;
    private final InternalLogger logger = InternalLoggerFactory.getInstance(AimStarter.class);

    public AimStarter(AimConfig aimConfig) {
        this.config = aimConfig;
    }

    @Override
    public void onApplicationEvent(@NonNull ApplicationStartedEvent applicationStartedEvent) {
        // When disabled, nothing is bound and no event loop threads are created.
        if (!config.isEnable()) {
            logger.warn("{}服务已关闭,如需启用,请AimProperties的enable参数", "AIM");
            return;
        }

        // Cluster mode is only reported here; None gives one message and every other mode another.
        switch (config.getCluster().getMode()) {
            case None -> logger.warn("{} 服务未开启集群模式", "AIM");
            default -> logger.warn("{} 服务开启【{}】集群模式", "AIM", config.getCluster().getMode());
        }

        // ADVANCED leak detection records recent access points of leaked buffers; the level is
        // JVM-wide, not per server.
        ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.ADVANCED);
        System.setProperty("org.jboss.netty.epollBugWorkaround", "true");
		//执行AIM启动项
        int inetPort = config.getPort();
        ServerBootstrap serverBootstrap = new ServerBootstrap();
        // The write settings are in kilobytes and are converted to bytes; for example a high value
        // of 64 gives 65536.
        final int kb = 1024;
        final int wHigh = config.getWrite().getHigh() * kb;
        final int wLow = config.getWrite().getLow() * kb;
        final int rcvBuf = config.getWrite().getRcvbuf() * kb;
        final int sendBuf = config.getWrite().getSndbuf() * kb;
        // The same Epoll.isAvailable check picks both groups and the server channel class, so the
        // transports always match. Netty rejects a channel class that does not fit its event loop.
        EventLoopGroup parentGroup = Epoll.isAvailable() ?
                new EpollEventLoopGroup(config.getThreads().getParent()) :
                new NioEventLoopGroup(config.getThreads().getParent());
        // The child group does the I/O of accepted connections, and the parent group only accepts
        // them.
        EventLoopGroup childGroup = Epoll.isAvailable() ?
                new EpollEventLoopGroup(config.getThreads().getChild()) :
                new NioEventLoopGroup(config.getThreads().getChild());
        try {
            // option() settings apply to the listening socket and childOption() settings to each
            // accepted one. The configured write count is used both as the messages-per-write
            // limit and as the write spin count.
            serverBootstrap.group(parentGroup, childGroup)
                    .channel(Epoll.isAvailable() ? EpollServerSocketChannel.class : NioServerSocketChannel.class)
                    .option(ChannelOption.SO_BACKLOG, 8192)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 15_000)
                    .option(ChannelOption.SO_RCVBUF, rcvBuf)
                    .option(ChannelOption.MAX_MESSAGES_PER_WRITE, config.getWrite().getCount())
                    .option(ChannelOption.WRITE_SPIN_COUNT, config.getWrite().getCount())
                    .option(ChannelOption.SO_REUSEADDR, true)
                    .option(ChannelOption.SINGLE_EVENTEXECUTOR_PER_GROUP, false)
                    .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        // Runs once for each accepted connection. SSL is added first, so the
                        // handlers after it see decrypted bytes.
                        @Override
                        protected void initChannel(SocketChannel ch) throws CertificateException, SSLException {
                            //开启SSL加密
                            if (config.isSsl()) {
                                // A new key pair and certificate are generated here for every
                                // connection, so clients cannot pin a fixed certificate.
                                SelfSignedCertificate ssc = new SelfSignedCertificate();
                                SslContext sslCtx = SslContextBuilder
                                        .forServer(ssc.certificate(), ssc.privateKey()).build();
                                ch.pipeline().addLast(sslCtx.newHandler(ch.alloc()));
                            }
                            ch.pipeline().addLast(new PortUnificationHandshake()); //协议分发器
                            // Depends on this class's logger being at debug level, even though the
                            // handler it adds logs at INFO.
                            if (logger.isDebugEnabled())
                                ch.pipeline().addLast(new LoggerHandler(LogLevel.INFO));
                            // The arguments are write limit, read limit and check interval, so a
                            // high mark of 64 KB caps writes at 65536 bytes per second. The low
                            // mark caps reads, and the limits are rechecked every 1000 ms.
                            ch.pipeline().addLast(new ChannelTrafficShapingHandler(wHigh, wLow, 1_000));
                            // The timeout is only added when the write timeout is non-zero; it is
                            // in milliseconds.
                            if (config.getWrite().getTimeOut() != 0)
                                ch.pipeline().addLast(new WriteTimeoutHandler(config.getWrite().getTimeOut(), TimeUnit.MILLISECONDS));
                            // The reader, writer and all-idle times are in seconds, and a value of
                            // 0 turns that kind of idle check off.
                            ch.pipeline().addLast(new IdleStateHandler(config.getIdle().getReader(),
                                    config.getIdle().getWriter(), config.getIdle().getAll(), TimeUnit.SECONDS));
                        }
                    })
                    .childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, new WriteBufferWaterMark(wLow, wHigh))
                    .childOption(ChannelOption.SO_SNDBUF, sendBuf)
                    .childOption(ChannelOption.TCP_NODELAY, false)
                    .childOption(ChannelOption.SINGLE_EVENTEXECUTOR_PER_GROUP, false)
                    .childOption(ChannelOption.SO_LINGER, 0)
                    .childOption(ChannelOption.SO_KEEPALIVE, false);
            ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.ADVANCED);
            // sync() blocks the Spring event thread until the bind completes, and a bind failure
            // is thrown and caught below. The method then returns without waiting for the channel
            // to close.
            ChannelFuture future = serverBootstrap.bind(inetPort).sync();
            // The future is already complete, so the listener runs at once and only logs.
            future.channel().newSucceededFuture().addListener(f -> {
                logger.info("{} 服务启动成功,端口号为 {}.", "AIM", inetPort);
                // Printed in bytes, for example 32768/65536 for settings of 32 and 64.
                logger.info("{} 通道写入水位{}/{}.", "AIM", wLow, wHigh);
                logger.info("""

                        * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
                        *                                                                                   *
                        *                               Welcome to {}.                                     *
                        *                                                                                   *
                        *            If you have any questions, please contact us help@aim.example.         *
                        *                                                                                   *
                        * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
                        """, "AIM");
            });
        } catch (Exception e) {
            // Catches bind failures and interruption during sync(); the event loop groups created
            // above are left as they are.
            logger.error(e);
        }

    }
}
