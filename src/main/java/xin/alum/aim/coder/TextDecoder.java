/*
 * Decodes inbound bytes as UTF-8 strings and records on the channel which agreement replies should
 * use: Text, unless Json is already set. If decoding throws, the agreement becomes Binary and the
 * untouched buffer is passed on, so later handlers handle the same data.
 */
package xin.alum.aim.coder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.util.CharsetUtil;

import java.util.List;

import xin.alum.aim.constant.AimAttr;
import xin.alum.aim.model.Aim;

/**
 * @description 解码,实现直连模式
 */
public class TextDecoder extends StringDecoder {

    public TextDecoder() {
        super(CharsetUtil.UTF_8);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> list) {
        try {
            super.decode(ctx, in, list);
            Aim.Agreement dataAgreement = ctx.channel().attr(AimAttr.AGREEMENT).get();
            // A channel with no agreement yet (null) also becomes Text.
            if (dataAgreement != Aim.Agreement.Json){
                ctx.channel().attr(AimAttr.AGREEMENT).set(Aim.Agreement.Text);
            }
        } catch (Exception e) {
            System.err.println("自定义Binary解码器");
            ctx.channel().attr(AimAttr.AGREEMENT).set(Aim.Agreement.Binary);
            //解码失败,使用二进制编码器,添加未处理的数据并返回通知后续处理器继续处理本次数据
            list.add(in);
        }
    }

}
