package xin.alum.aim.coder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.json.JsonObjectDecoder;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 解码
 */
public class JsonDecoder extends JsonObjectDecoder {

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> list) {
        try {
            super.decode(ctx, in, list);
            // The parent emits one ByteBuf per complete JSON object; these are replaced by UTF-8
            // strings, and released, so later handlers receive String.
            if (!list.isEmpty()) {
                List<String> out = new ArrayList<>();
                list.forEach(p -> out.add(((ByteBuf) p).toString(CharsetUtil.UTF_8)));
                list.forEach(ReferenceCountUtil::release);
                list.clear();
                list.addAll(out);
            }
        } catch (Exception e) {
            // On failure this decoder leaves the pipeline, and the unread bytes are passed on once,
            // in a buffer of their own, for the next decoder to try.
            ctx.pipeline().remove(this);//移除处理器,使数据不再回传到此编码器
            ctx.fireChannelRead(in.readBytes(in.readableBytes()));//将数据返回解析
        }
    }
}
