/*
 * Groups channels for broadcast and ties each connection to a user id and platform. The bean built
 * by the no-argument constructor is the all-sessions group. bindUser closes any earlier channel
 * with the same user and platform, or asks the cluster to kick it, then stores attributes and adds
 * the channel here and to the per-user group. Every send ends in the matcher overload, which
 * strips auth before writing and flushing.
 */
package xin.alum.aim.groups;

import io.netty.channel.Channel;
import io.netty.channel.group.ChannelGroupFuture;
import io.netty.channel.group.ChannelMatcher;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.GlobalEventExecutor;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.net.InetSocketAddress;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

import xin.alum.aim.AimUtil;
import xin.alum.aim.config.AimConfig;
import xin.alum.aim.constant.AimAttr;
import xin.alum.aim.constant.AimClose;
import xin.alum.aim.constant.AimConstant;
import xin.alum.aim.handler.BaseServerHandler;
import xin.alum.aim.model.Aim;
import xin.alum.aim.util.ApplicationContextUtil;

/**
 * client连接的分组
 *
 **/
@SuppressWarnings(value = "all")
@Component
public class Sessions extends DefaultChannelGroup {

    /**
     * 群组用户前缀
     */
    public static final String PREFIX_BIND_USER_GROUP = "AIM_USER_";

    /**
     * 群组ALL
     */
    public static final String ALL_SESSIONS = "AIM_ALL_SESSIONS";


    private final InternalLogger logger = InternalLoggerFactory.getInstance(Sessions.class);

    /**
     * Injection fills these only in the Spring-managed instance; groups made with new
     * Sessions(name) leave them null.
     */
    @Autowired
    private AimConfig aimconfig;

    @Autowired
    private SessionGroups groups;

    @Autowired
    private ClusterProperties clusterProperties;

    public Sessions() {
        super(ALL_SESSIONS, GlobalEventExecutor.INSTANCE);
    }

    public Sessions(String name) {
        super(name, GlobalEventExecutor.INSTANCE);
    }


    /**
     * Adds ch here unless it is already present, then adds it to the per-user group. The result
     * says whether ch is in that user group.
     */
    private Boolean bind(Channel ch, String uid) {

        StopWatch t = new StopWatch();
        t.start("BIND-ALL");
        if (!super.contains(ch)) super.add(ch);
        t.stop();
        t.start("BIND-USER");
        boolean bResult = groups.bind(ch, Sessions.PREFIX_BIND_USER_GROUP.concat(uid))
                .contains(ch);
        t.stop();
        // Only binds taking over 50 ms in total are logged, together with the per-step timing.
        if (t.getTotalTimeMillis() > 50) {
            logger.info("{}新连接接入UID-{},在线-{}人,总用时-{}ms,\n{}", ch, uid, this.size(), t.getTotalTimeMillis(), t.prettyPrint());
        }
        return bResult;
    }

    /**
     * Closes at most one local channel of the session's user: the first on the same platform whose
     * short id differs from the session's own.
     */
    public void kick(Aim.Session session) {
        Sessions sessions = groups.get(Sessions.PREFIX_BIND_USER_GROUP.concat(session.getUid()));

        if (sessions != null) {
            ChannelMatcher m = w -> !w.id().asShortText().equalsIgnoreCase(session.getShortId())
                    && w.attr(AimAttr.PLATFORM).get().equals(session.getPlatform());

            for (Channel ch : sessions) {
                if (m.matches(ch)) {

                    //踢出的消息
                    offline(ch, session);
                    break;
                }
            }
        }
    }

    private void offline(Channel old, Aim.Session session) {

        // With kick disabled in config, nothing is sent or closed.
        if (aimconfig.isKick()) {
            Aim.Packet r = AimUtil.getReceive()
                    .onKick(old, session);

            logger.warn("{} 通知用户ID【{}】旧连接下线", old, session.getUid());
            old.writeAndFlush(r);
            //由当前主动断开链接
            BaseServerHandler b = (BaseServerHandler) old.pipeline().get(AimConstant.PIPELINE_SOCKET);
            b.onClose(old, AimClose.KILL);
        }
    }

    public String getClientIP(Channel ch) {
        InetSocketAddress ip = (InetSocketAddress) ch.remoteAddress();
        return ip.getAddress().getHostAddress();
    }

    public String getUId(Channel ch) {
        return ch.attr(AimAttr.UID).get();
    }

    public Object getAttr(Channel ch, String key) {
        return ch.attr(AttributeKey.valueOf(key)).get();
    }

    public <T extends Class> void setAttr(Channel ch, String key, T val) {
        ch.attr(AttributeKey.valueOf(key)).set(val);
    }

    public void bindUid(Channel ch, String userId) {
        bindUser(ch, userId, ch.attr(AimAttr.PLATFORM).get(), "");
    }

    public void bindUser(Channel ch, String userId, String deviceId) {
        bindUser(ch, userId, ch.attr(AimAttr.PLATFORM).get(), deviceId);
    }

    public void bindUser(Channel ch, String userId, String platform, String device) {

        // A null platform counts as PC, both for matching and for the stored attribute.
        String form = platform == null ? "PC" : platform;

        // Looks in this group for a channel already bound to the same uid and platform. For
        // example, a second PC login for uid 42 finds the first one, while an iOS login for that
        // uid does not.
        Optional<Channel> old = super.stream()
                .filter(w -> userId.equals(w.attr(AimAttr.UID).get())
                        && form.equals(w.attr(AimAttr.PLATFORM).get()))
                .findFirst();

        Aim.Session session = Aim.Session.newBuilder()
                .setUid(userId)
                .setClientIp(getClientIP(ch))
                .setShortId(ch.id().asShortText())
                .setDevice(device == null ? "" : device)
                .setPlatform(form)
                .build();
        //有旧链接，通知旧连接断开
        if (old.isPresent()) {
            // A local duplicate is closed here. The cluster is asked to kick only when none is
            // found locally and the mode is not None.
            offline(old.get(), session);
        } else {
            //集群踢人
            if (clusterProperties.getMode() != ClusterProperties.Mode.None) {
                Objects.requireNonNull(ApplicationContextUtil.getBean(ClusterFactory.class))
                        .kick(session);
            }
        }

        //当前连接属性绑定
        ch.attr(AimAttr.UID).set(userId);
        ch.attr(AimAttr.PLATFORM).set(form);
        if (device != null)
            ch.attr(AimAttr.DEVICE).set(device);
        ch.attr(AimAttr.UIP).set(getClientIP(ch));
        //当前连接
        bind(ch, userId);
    }

    public ChannelGroupFuture sends(Aim.Packet p) {

        // Priority above zero reaches every open channel. Otherwise isWritable skips channels
        // whose outbound buffer has passed Netty's high water mark.
        return p.getPriority() > 0 ? sends(w -> w.isOpen(), p)
                : sends(w -> w.isWritable(), p);
    }

    public void send(String uid, Aim.Packet p) {

        // A null or empty uid is only logged. In cluster mode, delivery is left to ClusterFactory
        // under the AIM_USER_ key.
        if (uid != null && !uid.isEmpty()) {
            if (clusterProperties.getMode() != ClusterProperties.Mode.None) {
                Objects.requireNonNull(ApplicationContextUtil.getBean(ClusterFactory.class))
                        .push(Sessions.PREFIX_BIND_USER_GROUP.concat(uid), p);
            } else {
                groups.get(Sessions.PREFIX_BIND_USER_GROUP.concat(uid))
                        .sends(p);
            }
        } else
            logger.error("Channel未绑定uid={}，无法发送!", uid);
    }

    public ChannelGroupFuture sends(Channel ch, Aim.Packet p) {
        // Every open channel except ch, compared by id.
        return this.sends(w -> w.id() != ch.id() && w.isOpen(), p);
    }

    public ChannelGroupFuture sends(ChannelMatcher matcher, Aim.Packet p) {
        // The auth field is cleared on a rebuilt copy, so no recipient receives it.
        if (!p.getAuth().isEmpty()) {
            p = p.toBuilder()
                    .setAuth("")
                    .build();
        }

        ChannelGroupFuture f = super.write(p, matcher);
        // write only queues the packet; flushing with the same matcher sends it, and the returned
        // future tracks the write.
        super.flush(matcher);
        return f;
    }

}
