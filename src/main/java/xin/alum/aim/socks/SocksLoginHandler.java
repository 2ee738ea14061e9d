/*
 * Authenticates a connection's first login message: the handler removes itself from the pipeline
 * and checks the token through the receiver. It then either installs socks handlers for the
 * requested agreement and notifies the receiver, or closes with the handshake reason.
 */
package xin.alum.aim.socks;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;

import xin.alum.aim.AimUtil;
import xin.alum.aim.constant.AimClose;
import xin.alum.aim.handler.BaseServerHandler;
import xin.alum.aim.model.Aim;

/**
 * Marked shareable, so one instance may sit in many pipelines; it keeps no per-channel state, and
 * removal affects only the current pipeline.
 */
@ChannelHandler.Sharable
public class SocksLoginHandler extends BaseServerHandler<Aim.Login> {

    /**
     * 登录前不回复心跳
     */
    @Override
    protected void onHeartbeat(Channel channel) {
    }

    /**
     * 接受消息
     * @Param: [ctx, msg]
     * @return: void
     */
    @Override
    public void channelRead0(ChannelHandlerContext ctx, Aim.Login msg) {
        // 移出握手的Handler
        ctx.pipeline().remove(this);
        // 登陆认证
        if (AimUtil.getReceive().onHandShake(ctx.channel(), msg.getToken())) {
            // 初始化socks业务handler
            SocksServerInitializer.InitSocket(ctx.pipeline(), msg.getAgreement());
            // iChannel 监听 握手 添加onShaked() socks业务初始化后执行的扩展
            AimUtil.getReceive().onHandShaked(ctx.channel());
        } else {
            // i Channel进行关闭操作
            super.onClose(ctx.channel(), AimClose.HANDSHAKE);
        }
    }

}
