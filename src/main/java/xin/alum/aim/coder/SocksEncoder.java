/*
 * Encodes outbound Aim.Packet messages for raw socket connections according to the Agreement
 * stored on the channel. Json and Text become one JSON line, Binary and ProtoBuf become the bare
 * protobuf bytes, and Tlv gets a type-and-length header in front. Priority queuing and draining
 * come from BaseEncoder.
 */
package xin.alum.aim.coder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.List;

import xin.alum.aim.constant.AimAttr;
import xin.alum.aim.constant.AimConstant;
import xin.alum.aim.model.Aim;
import xin.alum.aim.model.ProtoUtil;

/**
 * @description 通知编码
 */
@ChannelHandler.Sharable
public class SocksEncoder extends BaseEncoder {

    @Override
    protected void encode(ChannelHandlerContext ctx, Aim.Packet in, List<Object> list) throws Exception {
        Aim.Agreement agreement = ctx.channel().attr(AimAttr.AGREEMENT).get();
        // With no agreement set, the packet is dropped: only an empty buffer goes out.
        if(agreement == null) {
            logger.error("{}未初始化通信协议",ctx.channel());
            list.add(Unpooled.EMPTY_BUFFER);
            return;
        }
        // Each buffer comes from the channel's allocator and is handed on through the list, so the
        // next outbound handler owns it.
        ByteBufAllocator binAlloc = ctx.channel().config().getAllocator();
        boolean isTlv = false;
        ByteBuf binOut;
        switch (agreement) {
            case Json:
            case Text: {
                // The trailing newline ends each JSON message so the receiver can split the stream
                // into lines.
                byte[] binary = (new ProtoUtil(in.getDescriptorForType()).toJson(in) + "\n").getBytes(StandardCharsets.UTF_8);
                binOut = binAlloc.buffer(binary.length);
                binOut.writeBytes(binary);
                break;
            }
            // Example: a 10-byte message is written as a 4-byte agreement number, a 4-byte length
            // of 10 and the 10 body bytes, 18 bytes in all.
            case Tlv:
                isTlv = true;
                // Tlv 继续按二进制编码,并加上类型与长度头
            case Binary:
            case ProtoBuf: {
                byte[] binary = in.toByteArray();
                if (isTlv) {
                    binOut = binAlloc.buffer(binary.length + AimConstant.DATA_HEADER_LENGTH);
                    binOut.writeInt(agreement.getNumber());//本次发送的数据类型
                    binOut.writeInt(binary.length);//数据包长度
                } else {
                    binOut = binAlloc.buffer(binary.length);
                }
                binOut.writeBytes(binary);
                break;
            }
            default:
                // Reached only for agreement values not listed above; MessageToMessageEncoder
                // wraps the exception and fails the write.
                throw new InvalidParameterException("未知编码协议");
        }
        list.add(binOut);
    }

}
