/*
 * Dispatches each inbound message on a shared handler by its runtime type. Packets with a
 * non-empty auth field go through the receiver's handshake and then its handshaked callback; other
 * packets, byte buffers and strings go to the matching receive callbacks. A handshake that fails
 * or throws closes the channel with the handshake reason.
 */
package xin.alum.aim.socks;

import io.netty.buffer.AbstractReferenceCountedByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.internal.StringUtil;

import xin.alum.aim.AimUtil;
import xin.alum.aim.constant.AimAttr;
import xin.alum.aim.constant.AimClose;
import xin.alum.aim.handler.BaseServerHandler;
import xin.alum.aim.model.Aim;

/**
 * 类：消息处理器
 */
@ChannelHandler.Sharable
public class SocksServerHandler extends BaseServerHandler<Object> {
  @Override
  protected void onHeartbeat(final Channel ch) {
    // The heartbeat reply is a packet whose only field set here is code "pong".
    Aim.Packet.Builder p = Aim.Packet.newBuilder();
    p.setCode("pong");
    ch.writeAndFlush(p.build());
  }

  @Override
  public void channelRead0(final ChannelHandlerContext ctx, final Object msg) {
    // Every inbound message, whatever its type, resets the channel's ping counter.
    ctx.channel().attr(AimAttr.PING_COUNT).set(0);
    if (msg instanceof Aim.Packet m) {
      if (!StringUtil.isNullOrEmpty(m.getAuth())) {
        // 握手消息
        try {
          // onHandShaked runs only when onHandShake returns true; a false result or any exception
          // closes the channel instead.
          if (AimUtil.getReceive().onHandShake(ctx.channel(), m.getAuth())) {
            AimUtil.getReceive().onHandShaked(ctx.channel());
          } else {
            // 握手失败
            super.onClose(ctx.channel(), AimClose.HANDSHAKE);
          }
        } catch (Exception e) {
          // 握手异常
          super.onClose(ctx.channel(), AimClose.HANDSHAKE);
          logger.error("TCP握手异常：", e);
        }
      } else {
        AimUtil.getReceive().onReceive(ctx.channel(), m);
      }
    } else if (msg instanceof AbstractReferenceCountedByteBuf buf) {
      // 原始数据
      AimUtil.getReceive().onByte(ctx.channel(), buf);
    } else if (msg instanceof String text) {
      // 字符串数据
      AimUtil.getReceive().onText(ctx.channel(), text);
    } else {
      // Messages of any other type are only logged and get no further handling.
      logger.error("{} 未知消息类型", ctx.channel());
    }
  }
}
