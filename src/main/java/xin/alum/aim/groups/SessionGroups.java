/*
 * Maps group names to Sessions channel groups for lookup, binding and broadcast. The all-sessions
 * name always resolves to the Spring-managed Sessions bean. sends routes through ClusterFactory
 * whenever the cluster mode is not None, and otherwise writes to the local group.
 */
package xin.alum.aim.groups;

import io.netty.channel.Channel;
import io.netty.channel.group.ChannelGroupFuture;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

import xin.alum.aim.model.Aim;
import xin.alum.aim.util.ApplicationContextUtil;

/**
 * 在线连接分组管理
 *
 **/
@Component
public class SessionGroups extends ConcurrentHashMap<String, Sessions> {

    private final ClusterProperties clusterProperties;

    public SessionGroups(ClusterProperties clusterProperties) {

        this.clusterProperties = clusterProperties;
    }

    /**
     * An absent group is created and stored at once, so channels that bind together share it.
     */
    public Sessions bind(Channel ch, String key) {
        // The all-sessions name skips computeIfAbsent and takes the bean from get. After a
        // successful add the group is put under key, and it is returned either way.
        Sessions nSessions = key.equalsIgnoreCase(Sessions.ALL_SESSIONS) ? this.get(key) : super.computeIfAbsent(key, Sessions::new);
        if (nSessions.add(ch))
            super.put(key, nSessions);
        return nSessions;
    }

    public void unbind(Channel ch, String key) {
        // If key is absent, get yields a fresh group that is not stored. A group left empty after
        // removal is dropped from the map.
        Sessions group = this.get(key);
        group.remove(ch);
        if (group.isEmpty())
            super.remove(key);
    }

    public Sessions exit(String userId, String key) {
        Sessions users = this.get(Sessions.PREFIX_BIND_USER_GROUP.concat(userId));
        Sessions group = this.get(key);
        // Removes each channel bound to the user from group key; the group stays in the map even
        // when emptied.
        users.forEach(group::remove);

        return group;
    }

    public Sessions get(String key) {
        if (key.equalsIgnoreCase(Sessions.ALL_SESSIONS)) return ApplicationContextUtil.getBean(Sessions.class);
        return super.getOrDefault(key, new Sessions(key));
    }

    public void alls(Aim.Packet p) {
        sends(Sessions.ALL_SESSIONS, p);
    }

    public ChannelGroupFuture all(Aim.Packet p) {
        return this.get(Sessions.ALL_SESSIONS).sends(p);
    }

    //todo 集群\单机逻辑转发
    public void sends(String key, Aim.Packet p) {
        if (clusterProperties.getMode() != ClusterProperties.Mode.None) {
            Objects.requireNonNull(ApplicationContextUtil.getBean(ClusterFactory.class)).push(key, p);
        } else get(key).sends(p);
    }

}
