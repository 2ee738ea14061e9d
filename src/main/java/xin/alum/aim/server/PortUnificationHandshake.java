/*
 * Picks a new connection's protocol from its first two bytes, installs the matching handlers and
 * removes itself. Two bytes that begin an HTTP method name lead to the HTTP and WebSocket
 * handlers. Any other start goes to the socket pipeline for the configured agreement.
 */
package xin.alum.aim.server;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

import java.util.List;

import xin.alum.aim.coder.WebEncoder;
import xin.alum.aim.constant.AimConstant;
import xin.alum.aim.socks.SocksServerInitializer;
import xin.alum.aim.websocks.WebSocketServerHandler;

/**
 * 协议分发器：HTTP请求走WebSocket,其余数据走配置的Socket协议
 */
public class PortUnificationHandshake extends ByteToMessageDecoder {

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // With fewer than 2 bytes nothing is consumed, and the decoder keeps them until more
        // arrive.
        if (in.readableBytes() < 2) {
            return;
        }
        ChannelPipeline pipeline = ctx.pipeline();
        // getUnsignedByte with an index peeks without moving the reader index, so every byte stays
        // for the new handlers.
        if (isHttp(in.getUnsignedByte(in.readerIndex()), in.getUnsignedByte(in.readerIndex() + 1))) {
            pipeline.addLast(new HttpServerCodec());
            // Joins the request parts into one FullHttpRequest, which the WebSocket handler needs
            // for its handshake, with content capped at 65536 bytes.
            pipeline.addLast(new HttpObjectAggregator(65536));
            pipeline.addLast(new WebEncoder());
            pipeline.addLast(AimConstant.PIPELINE_SOCKET, new WebSocketServerHandler());
        } else {
            SocksServerInitializer.InitSocket(pipeline, null);
        }
        // 移除分发器,已读取的数据交给新的处理器
        pipeline.remove(this);
    }

    private static boolean isHttp(int m1, int m2) {
        return m1 == 'G' && m2 == 'E' // GET
                || m1 == 'P' && (m2 == 'O' || m2 == 'U' || m2 == 'A') // POST PUT PATCH
                || m1 == 'H' && m2 == 'E' // HEAD
                || m1 == 'O' && m2 == 'P' // OPTIONS
                || m1 == 'D' && m2 == 'E' // DELETE
                || m1 == 'T' && m2 == 'R' // TRACE
                || m1 == 'C' && m2 == 'O'; // CONNECT
    }
}
