/*
 * Base inbound handler for the connection types. It looks up the configuration and the receiver in
 * the Spring context, turns idle events into heartbeats, and reports each disconnect to the
 * receiver together with a reason. The close field holds that reason: onClose and exceptionCaught
 * set it, and channelInactive hands it to the receiver, so the reason must be set before the
 * channel goes inactive. Subclasses supply channelRead0 and onHeartbeat.
 */
package xin.alum.aim.handler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.Attribute;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import xin.alum.aim.AimUtil;
import xin.alum.aim.config.AimConfig;
import xin.alum.aim.constant.AimAttr;
import xin.alum.aim.constant.AimClose;
import xin.alum.aim.util.ApplicationContextUtil;

/**
 * @title 处理各类连接（web&socket）
 */
public abstract class BaseServerHandler<T> extends SimpleChannelInboundHandler<T> {

    protected final InternalLogger logger = InternalLoggerFactory.getInstance(this.getClass());

    /**
     * CLIENT_CLOSE is what gets reported when the channel ends without onClose or exceptionCaught
     * having run first.
     */
    private AimClose close = AimClose.CLIENT_CLOSE;

    /**
     * @title 处理心跳包
     * @Param [channel] 管道
     */
    protected abstract void onHeartbeat(Channel channel);

    /**
     * Looked up on every call and never cached; heartBeat treats a null result as no limit.
     */
    protected AimConfig getProperties() {
        return ApplicationContextUtil.getBean(AimConfig.class);
    }

    /**
     * 获取收受器
     *
     * @return 收发器
     */
    protected AimReceive getAimReceiver() {
        return ApplicationContextUtil.getBean(AimReceive.class);
    }

    /**
     * @title 调用此方法关闭即可
     * @Param [channel]
     * @Param [closeCode]
     */
    public void onClose(Channel channel, AimClose closeCode) {
        // The reason is stored before closing so that channelInactive reports it. An inactive
        // channel is not touched, but its reason is still overwritten.
        this.close = closeCode;
        if (channel.isActive()) {
            channel.closeFuture();
            channel.close();
        }
    }

    // 新连接建立第一个被执行
    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        super.handlerAdded(ctx);
    }

    /**
     * 处理异常情况
     *
     * @param ctx   PIPE
     * @param cause 异常
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Only logs and records EXCEPTION; the channel is not closed here, so the reason is
        // reported only once the channel later becomes inactive.
        this.logger.error("{}UID-{},Exception", ctx.channel(), ctx.channel().attr(AimAttr.UID), cause);
        this.close = AimClose.EXCEPTION;
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        super.channelRegistered(ctx);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
    }

    /**
     * A null reason falls back to CLOSE. The receiver comes from AimUtil.getReceive() and not
     * getAimReceiver(), and it is told before the event moves on down the pipeline.
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // 客户端关闭调到此处
        AimUtil.getReceive().onClose(ctx.channel(), close == null ? AimClose.CLOSE : close);
        super.channelInactive(ctx);
    }

    protected abstract void channelRead0(ChannelHandlerContext ctx, T msg) throws Exception;

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        super.channelReadComplete(ctx);
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        super.channelUnregistered(ctx);
    }

    /**
     * 连接被移除，最后一个被执行
     */
    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        super.handlerRemoved(ctx);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        // Only IdleStateEvent is handled; no other user event is passed on to the next handler,
        // because super is never called.
        if (!(evt instanceof IdleStateEvent e)) {
            return;
        }
        // Only ALL_IDLE counts; reader-only or writer-only idleness does nothing.
        if (e.state() == IdleState.ALL_IDLE) {
            heartBeat(ctx.channel());
        }

    }

    protected void heartBeat(Channel channel) {
        // PING_COUNT is a per-channel count of heartbeats sent and is never reset here. With
        // attempts set to 3, heartbeats go out at counts 0, 1, 2 and 3, and the fifth idle event
        // closes the channel with HEARTBEAT. Without a config bean a heartbeat is always sent.
        Attribute<Integer> pin = channel.attr(AimAttr.PING_COUNT);
        int pingCount = pin.get() == null ? 0 : pin.get();
        if (getProperties() == null || pingCount <= getProperties().getIdle().getAttempts()) {
            onHeartbeat(channel);
            channel.attr(AimAttr.PING_COUNT).set(++pingCount);
        } else {
            onClose(channel, AimClose.HEARTBEAT);
        }
    }

}
