package xin.alum.aim.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import xin.alum.aim.constant.AimClose;
import xin.alum.aim.model.Aim;
import xin.alum.aim.socks.SocksHandShake;
import xin.alum.aim.websocks.WebSocketHandShake;

/**
 * AIM接收器
 */
public interface AimReceive extends WebSocketHandShake, SocksHandShake {

    /**
     * @title 当终端握手成功后
     * @Param [channel]
     */
    void onHandShaked(Channel channel);

    /***
     * @title 当用户握手成功后会获取用户标示UID
     * @Param [channel]
     * @return java.lang.String
     */
    String onUid(Channel channel);

    /**
     * @title 收到心跳包
     * @Param [channel] 管道
     */
    void onPing(Channel channel);

    /**
     * @title 文本消息处理
     * @Param [channel] 管道
     * @Param [text]  文本
     */
    void onText(Channel channel, String text);

    /**
     * @title 字节报文处理
     * @Param [channel] 管道
     * @Param [byteBuffer]  字节
     */
    void onByte(Channel channel, ByteBuf byteBuffer);

    /**
     * @title 收到报文后
     * @Param [channel] 管道
     * @Param [packet]  报文
     */
    void onReceive(Channel channel, Aim.Packet packet);

    /**
     * @title 收到【重复会话】事件
     * @Param [channel] 旧管道
     * @Param [oldSession] 会话
     * @return Aim.Packet
     */
    Aim.Packet onKick(Channel channel, Aim.Session oldSession);

    /**
     * @title 连接关闭后会调用
     * @Param [channel] 管道
     * @Param [closeCode]
     */
    void onClose(Channel channel, AimClose closeCode);
}
