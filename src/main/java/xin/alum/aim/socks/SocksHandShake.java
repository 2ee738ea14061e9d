/*
 * Declares handshake callbacks that take a channel plus raw bytes or an auth string and return
 * whether the handshake succeeded.
 */
package xin.alum.aim.socks;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

/**
 * 接口：握手动作对接
 */
public interface SocksHandShake {
  Boolean onHandShake(final Channel ch, final ByteBuf data);
  Boolean onHandShake(final Channel ch, final String auth);
}
