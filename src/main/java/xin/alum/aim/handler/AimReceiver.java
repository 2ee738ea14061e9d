/*
 * Default receiver that the connection handlers call for each event. The three handshake hooks
 * accept every request, onHandShaked binds the channel to a session under the UID from onUid, and
 * frames arriving through onText or onByte are turned into an Aim.Packet and passed to onReceive.
 * onReceive first lets isPassedOn answer Ping and handle Join, then routes the packet to a group,
 * to a named recipient or back to the sender. The injected sessions and groups registries are the
 * state shared by these paths. onKick only builds the packet for a replaced login, and onClose
 * only logs.
 */
package xin.alum.aim.handler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import org.springframework.beans.factory.annotation.Autowired;

import xin.alum.aim.AimUtil;
import xin.alum.aim.constant.AimAttr;
import xin.alum.aim.constant.AimClose;
import xin.alum.aim.groups.SessionGroups;
import xin.alum.aim.groups.Sessions;
import xin.alum.aim.model.Aim;
import xin.alum.aim.model.ProtoUtil;
import xin.alum.aim.util.GZipUtil;

/**
 * AIM接收器
 */
public class AimReceiver implements AimReceive {

    /**
     * getClass() is used, so a subclass logs under its own class name.
     */
    protected final InternalLogger logger = InternalLoggerFactory.getInstance(getClass());

    /**
     * Filled by Spring injection; if this receiver is built outside the container it stays null,
     * which onHandShaked and onClose check for.
     */
    @Autowired
    protected Sessions sessions;
    @Autowired
    protected SessionGroups groups;

    /**
     * 用户处理 HTTP瞬间 除ws协议外的握手
     *
     * @param channel  User connected PIPE
     * @param request  客户端请求
     * @param response 服务端回复
     * @return 协议握手是否完成
     */
    @Override
    public boolean onHandShake(Channel channel, FullHttpRequest request, FullHttpResponse response) {
        // Returning true lets the HTTP handshake finish with the response as passed in; a subclass
        // overrides this to refuse a connection.
        return true;
    }

    /**
     * 用户处理 二进制协议握手
     *
     * @param channel 管道
     * @param buff    协议
     * @return Boolean
     */
    @Override
    public Boolean onHandShake(Channel channel, ByteBuf buff) {
        return true;
    }

    /**
     * 用户处理 文本协议握手
     *
     * @param channel 管道
     * @param text    协议
     * @return Boolean
     */
    @Override
    public Boolean onHandShake(Channel channel, String text) {
        return true;
    }

    /**
     * 当用户握手成功后会获取用户标示UID，未设置时使用管道短ID
     *
     * @param channel 管道
     * @return UID
     */
    @Override
    public String onUid(Channel channel) {
        // The UID attribute is set elsewhere; when it is absent the channel's short id text is
        // used, so the result is never null.
        String uid = channel.attr(AimAttr.UID).get();
        return uid == null ? channel.id().asShortText() : uid;
    }

    /**
     * 客户端握手完成
     *
     * @param channel 管道
     */
    @Override
    public void onHandShaked(Channel channel) {
        if (this.sessions != null) {
            // The platform attribute may be null here; an empty string is always passed as the
            // last argument.
            this.sessions.bindUser(channel, onUid(channel), channel.attr(AimAttr.PLATFORM).get(), "");
        }
    }

    /**
     * @Param [channel] 通道
     */
    @Override
    public void onPing(Channel channel) {
        this.logger.debug("{} 用户【{}】通过{}发来PING", channel, channel.attr(AimAttr.UID), channel.attr(AimAttr.PLATFORM));
    }

    // 内部处理 Ping 与 Join 报文；返回 true 表示需继续交给 onReceive
    private boolean isPassedOn(Channel channel, Aim.Packet packet) {
        // Ping gets a reply carrying only the code "pong" and is consumed. Join with an empty
        // recipient gets the same packet back as a Tip with an error message. Otherwise the sender
        // joins the group named by recipient and the Join packet is sent to that group. Both cases
        // return false. Codes are compared ignoring case, so "PING" and "ping" both match.
        boolean passedOn = true;
        if (Aim.Code.Ping.name().equalsIgnoreCase(packet.getCode())) {
            Aim.Packet.Builder rsp = Aim.Packet.newBuilder();
            rsp.setCode("pong");
            channel.writeAndFlush(rsp.build());
            passedOn = false;
        } else if (Aim.Code.Join.name().equalsIgnoreCase(packet.getCode())) {
            if (packet.getRecipient().isEmpty()) {
                channel.writeAndFlush(packet.toBuilder().setCode(Aim.Code.Tip.name()).setMessage("Recipient cannot be empty!").build());
            } else {
                this.groups.bind(channel, packet.getRecipient());
                this.groups.sends(packet.getRecipient(), packet);
            }
            passedOn = false;
        }
        return passedOn;
    }

    /**
     * 收到文本
     *
     * @param channel PIPE
     * @param text    文本
     */
    @Override
    public void onText(Channel channel, String text) {
        // The text goes through GZipUtil with the configured gzip setting before ProtoUtil turns
        // it into a Packet. Only onReceive sits inside the try, so a failure while unzipping or
        // parsing reaches the caller.
        text = GZipUtil.ungzip(AimUtil.getConfig().getGzip(), text);
        Aim.Packet packet = (Aim.Packet) new ProtoUtil(Aim.Message.getDescriptor()).toProto(Aim.Packet.newBuilder(), text);
        try {
            onReceive(channel, packet);
        } catch (Exception e) {
            this.logger.error("{} 用户【{}】通过{}发来：{}", channel, channel.attr(AimAttr.UID), channel.attr(AimAttr.PLATFORM), text, e);
        }
    }

    /**
     * 收到字节数组
     *
     * @param channel PIPE
     * @param in      二进制
     */
    @Override
    public void onByte(Channel channel, ByteBuf in) {
        try {
            // A channel marked with the Binary agreement is logged and its data dropped; every
            // other agreement parses the buffer as a protobuf Packet.
            if (channel.attr(AimAttr.AGREEMENT).get() == Aim.Agreement.Binary) {
                this.logger.error("{} {}协议未实现", channel, Aim.Agreement.Binary);
                return;
            }
            Aim.Packet packet = Aim.Packet.parseFrom(new ByteBufInputStream(in));
            onReceive(channel, packet);
        } catch (Exception e) {
            // Parse and routing errors are logged and not rethrown, so one bad frame does not end
            // the channel.
            this.logger.error("{} 数据解析异常,{},{}", channel.id(), e.getMessage(), e);
        }
    }

    /**
     * Ping与Join先行处理；群组报文发至群组，有接收人时发至接收人，否则回发给当前管道
     *
     * @param channel PIPE
     * @param packet  报文
     */
    @Override
    public void onReceive(Channel channel, Aim.Packet packet) {
        if (!isPassedOn(channel, packet)) {
            return;
        }
        // A group packet binds the sender to the group named by recipient, on every such packet,
        // then sends to all members. Otherwise a non-empty recipient is sent through sessions, and
        // a packet with group false and recipient "" is written back to the same channel.
        if (packet.getGroup()) {
            this.groups.bind(channel, packet.getRecipient());
            this.groups.sends(packet.getRecipient(), packet);
        } else if (!packet.getRecipient().isEmpty()) {
            this.sessions.send(packet.getRecipient(), packet);
        } else {
            channel.writeAndFlush(packet);
        }
    }

    /**
     * 登录重复了，踢掉旧链接
     *
     * @param channel    旧管道
     * @param oldSession 会话
     * @return packet
     */
    @Override
    public Aim.Packet onKick(Channel channel, Aim.Session oldSession) {
        // Only builds the packet: its code is KICK and its message names the platform and client
        // IP taken from oldSession. Nothing is written to the channel here.
        this.logger.warn("{} 用户【{}】通过{}-{}登录", channel, oldSession.getUid(), oldSession.getPlatform(),
                oldSession.getClientIp());
        Aim.Packet.Builder packet = Aim.Packet.newBuilder();
        packet.setCode(AimClose.KICK.name());
        packet.setMessage(String.format("您已通过[%s-%s]登录", oldSession.getPlatform(), oldSession.getClientIp()));
        return packet.build();
    }

    /**
     * 链接一旦被关闭就会调用这个方法
     *
     * @param channel PIPE
     * @param close   关闭码
     */
    @Override
    public void onClose(Channel channel, AimClose close) {
        // The logged count is sessions.size() at the moment of closing, or 0 when sessions was not
        // injected.
        this.logger.warn("{} UID-{}在PF-{},因{}而关闭,连接数{}.", channel, channel.attr(AimAttr.UID),
                channel.attr(AimAttr.PLATFORM), close.name(), sessions != null ? sessions.size() : 0);
    }
}
