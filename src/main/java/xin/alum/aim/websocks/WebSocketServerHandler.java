/*
 * Handles a connection that PortUnificationHandshake routed to HTTP. The first full request runs
 * the handshake; after that, text and binary frames go to the receiver, pings get pongs and a
 * close frame ends the session. Each pipeline gets its own handler, so the handshaker kept here
 * belongs to one channel.
 */
package xin.alum.aim.websocks;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;

import xin.alum.aim.constant.AimAttr;
import xin.alum.aim.constant.AimClose;
import xin.alum.aim.handler.BaseServerHandler;
import xin.alum.aim.model.Aim;

/**
 * 类：WebSocket消息处理器
 */
public class WebSocketServerHandler extends BaseServerHandler<Object> {

  /**
   * Set only on a successful upgrade and used later to answer a close frame.
   */
  private WebSocketServerHandshaker handshaker;

  @Override
  protected void onHeartbeat(final Channel ch) {
    // Heartbeat replies are Aim packets with code pong, not WebSocket pong frames.
    Aim.Packet.Builder p = Aim.Packet.newBuilder();
    p.setCode("pong");
    ch.writeAndFlush(p.build());
  }

  @Override
  public void channelRead0(final ChannelHandlerContext ctx, final Object msg) {
    Channel ch = ctx.channel();
    // Any inbound message resets the ping counter, so all traffic counts as a sign of life.
    ch.attr(AimAttr.PING_COUNT).set(0);
    if (msg instanceof FullHttpRequest request) {
      handShake(ch, request);
    } else if (msg instanceof TextWebSocketFrame frame) {
      getAimReceiver().onText(ch, frame.text());
    } else if (msg instanceof BinaryWebSocketFrame frame) {
      getAimReceiver().onByte(ch, frame.content());
    } else if (msg instanceof PingWebSocketFrame frame) {
      // The pong shares the ping's buffer; retain adds a reference so it outlives the release of
      // the ping frame.
      ch.writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
    } else if (msg instanceof CloseWebSocketFrame frame) {
      handshaker.close(ch, frame.retain());
    }
  }

  /**
   * 由接收器决定是否完成握手,否则回复其填写的响应并关闭
   */
  private void handShake(final Channel ch, final FullHttpRequest request) {
    FullHttpResponse response = new DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus.OK);
    // Matched without regard to case.
    boolean upgrade = request.headers().containsValue(HttpHeaderNames.UPGRADE, HttpHeaderValues.WEBSOCKET, true);
    // The receiver is asked first, so it also sees plain HTTP requests; even when it agrees, a
    // request without the upgrade header gets the response and a close.
    if (getAimReceiver().onHandShake(ch, request, response) && upgrade) {
      String location = "ws://" + request.headers().get(HttpHeaderNames.HOST) + request.uri();
      // No subprotocols and extensions allowed; handshake writes the 101 reply and puts WebSocket
      // frame codecs in place of the HTTP ones.
      handshaker = new WebSocketServerHandshakerFactory(location, null, true).newHandshaker(request);
      handshaker.handshake(ch, request);
      ch.attr(AimAttr.AGREEMENT).set(getProperties().getAgreement());
      getAimReceiver().onHandShaked(ch);
    } else {
      HttpUtil.setContentLength(response, response.content().readableBytes());
      // The length header tells the client where the body ends, and the close waits for the write,
      // so the response goes out before the HANDSHAKE close.
      ch.writeAndFlush(response).addListener(f -> super.onClose(ch, AimClose.HANDSHAKE));
    }
  }
}
