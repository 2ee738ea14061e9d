/*
 * Hook for the WebSocket handshake: it may fill in the response and returns whether the upgrade
 * proceeds.
 */
package xin.alum.aim.websocks;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

/**
 * 接口：WebSocket握手动作对接
 */
public interface WebSocketHandShake {
  boolean onHandShake(Channel channel, FullHttpRequest request, FullHttpResponse response);
}
