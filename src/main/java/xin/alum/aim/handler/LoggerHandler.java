/*
 * Netty LoggingHandler that tags each logged read and write with the channel's platform and UID
 * attributes, then passes the event on unchanged. Being Sharable, one instance can be added to
 * many pipelines.
 */
package xin.alum.aim.handler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.logging.ByteBufFormat;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import xin.alum.aim.constant.AimAttr;

/**
 * @Description: 需要打印日志时，需要手动把此句柄添加至管道中
 */
@ChannelHandler.Sharable
public class LoggerHandler extends LoggingHandler {

    public LoggerHandler() {
        super();
    }

    public LoggerHandler(ByteBufFormat byteBufFormat) {
        super(byteBufFormat);
    }

    public LoggerHandler(LogLevel logLevel) {
        // The level-only constructor always pairs that level with HEX_DUMP formatting.
        super(logLevel, ByteBufFormat.HEX_DUMP);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The tag is only built when the level is enabled; the message is forwarded to super in
        // every case.
        if (logger.isEnabled(internalLevel)) {
            String r = String.format("READ-PF-%s-UID-%s", ctx.channel().attr(AimAttr.PLATFORM), ctx.channel().attr(AimAttr.UID));
            logger.log(internalLevel, format(ctx, r, msg));
        }
        super.channelRead(ctx, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (logger.isEnabled(internalLevel)) {
            // Same as reads: formatting is skipped unless logging is enabled, and the write always
            // continues with the same promise.
            String w = String.format("WRITE-PF-%s-UID-%s", ctx.channel().attr(AimAttr.PLATFORM), ctx.channel().attr(AimAttr.UID));
            logger.log(internalLevel, format(ctx, w, msg));
        }
        super.write(ctx, msg, promise);
    }
}
