/*
 * Wraps outbound Aim.Packet messages in WebSocket frames according to the channel's Agreement.
 * Json and Text give a text frame holding the JSON form, with no newline, and Binary and ProtoBuf
 * give a binary frame holding the protobuf bytes. Tlv has no header here and falls to the default
 * branch.
 */
package xin.alum.aim.coder;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.IOException;
import java.util.List;

import xin.alum.aim.constant.AimAttr;
import xin.alum.aim.model.Aim;
import xin.alum.aim.model.ProtoUtil;

/**
 * @description 通知编码
 */
@ChannelHandler.Sharable
public class WebEncoder extends BaseEncoder {

    @Override
    protected void encode(ChannelHandlerContext ctx, Aim.Packet in, List<Object> list) throws IOException {
        Aim.Agreement agreement = ctx.channel().attr(AimAttr.AGREEMENT).get();
        // Unlike SocksEncoder, nothing is added to the output list here; the packet is only
        // logged.
        if (agreement == null) {
            logger.error("{} 未初始化通信协议", ctx.channel());
            return;
        }
        switch (agreement) {
            case Json, Text -> list.add(new TextWebSocketFrame(new ProtoUtil(in.getDescriptorForType()).toJson(in)));
            case Binary, ProtoBuf ->
                    list.add(new BinaryWebSocketFrame(Unpooled.copiedBuffer(in.toByteArray())));
            default -> logger.error("{} 未知编码协议：{}", ctx.channel(), agreement);
        }
    }

}
