/*
 * Decodes inbound bytes as an Aim.Packet protobuf message, after running them through
 * GZipUtil.ungzip with the configured gzip setting. If anything fails, the decoder removes itself
 * from the pipeline and passes the buffer on, so the next decoder can read it.
 */
package xin.alum.aim.coder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.protobuf.ProtobufDecoder;

import java.util.List;

import xin.alum.aim.AimUtil;
import xin.alum.aim.model.Aim;
import xin.alum.aim.util.GZipUtil;

/**
 * @description 解码
 */
public class ProtoDecoder extends ProtobufDecoder {

    public ProtoDecoder() {
        super(Aim.Packet.getDefaultInstance());
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> list) {
        try {
            in = GZipUtil.ungzip(AimUtil.getConfig().getGzip(), in);
            super.decode(ctx, in, list);
        } catch (Exception ex) {
            ctx.pipeline().remove(this);//移除处理器,使数据不再回传到此编码器
            ctx.fireChannelRead(in);//将数据返回解析
        }
    }

}
