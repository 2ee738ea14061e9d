/*
 * Spreads kicks and pushes across server nodes through Redis publish/subscribe. kick and push only
 * publish. Every subscribed node, the sender included, gets the message in onMessage, which picks
 * the action by the deserialized type and acts on its local Sessions or SessionGroups. The
 * template and listener container are built and started in the constructor, and the container is
 * stopped in destroy.
 */
package xin.alum.aim.groups;

import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.protobuf.GeneratedMessage;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.PatternTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;

import xin.alum.aim.constant.AimConstant;
import xin.alum.aim.model.Aim;
import xin.alum.aim.util.ProtoDeserializer;
import xin.alum.aim.util.ProtoSerializer;

/**
 * Redis集群：推送与踢人经Redis发布,每个节点(含发送者)订阅后在本地投递
 */
@ConditionalOnProperty(prefix = AimConstant.CLUSTER_PROPERTIES_PREFIX, name = AimConstant.CLUSTER_PROPERTIES_MODE, havingValue = "Redis")
public class RedisClusterFactory implements ClusterFactory, MessageListener, DisposableBean {

    /**
     * A push goes to this prefix plus the target key, so the key travels in the channel name
     * rather than in the body.
     */
    private static final String TOPIC_PUSH = "AIM_CLUSTER_PUSH:";
    private static final String TOPIC_KICK = "AIM_CLUSTER_KICK";

    private final RedisTemplate<String, Object> template = new RedisTemplate<>();
    private final RedisMessageListenerContainer container = new RedisMessageListenerContainer();
    private final SessionGroups groups;
    private final Sessions sessions;

    public RedisClusterFactory(RedisConnectionFactory factory, SessionGroups groups, Sessions sessions) {
        this.groups = groups;
        this.sessions = sessions;
        template.setConnectionFactory(factory);
        template.setKeySerializer(RedisSerializer.string());
        // The Jackson serializer stores type info with each value, which lets onMessage get back
        // an Aim.Session or Aim.Packet; the module adds protobuf (de)serializers because generated
        // messages are not plain beans.
        template.setValueSerializer(new GenericJackson2JsonRedisSerializer().configure(m -> m.registerModule(new SimpleModule()
                .addSerializer(GeneratedMessage.class, new ProtoSerializer())
                .addDeserializer(GeneratedMessage.class, new ProtoDeserializer()))));
        // Both objects are made with new rather than as beans, so their init calls happen here,
        // and the container listens only after start.
        template.afterPropertiesSet();
        container.setConnectionFactory(factory);
        // The pattern catches every push channel, whatever key follows the prefix.
        container.addMessageListener(this, List.of(new PatternTopic(TOPIC_PUSH + "*"), new ChannelTopic(TOPIC_KICK)));
        container.afterPropertiesSet();
        container.start();
    }

    @Override
    public void kick(Aim.Session session) {
        template.convertAndSend(TOPIC_KICK, session);
    }

    @Override
    public void push(String to, Aim.Packet p) {
        template.convertAndSend(TOPIC_PUSH + to, p);
    }

    @Override
    public void onMessage(Message message, byte[] pattern) {
        Object body = template.getValueSerializer().deserialize(message.getBody());
        if (body instanceof Aim.Session session) {
            sessions.kick(session);
        } else if (body instanceof Aim.Packet packet) {
            String channel = new String(message.getChannel(), StandardCharsets.UTF_8);
            // Stripping the 17-character prefix gives back the key: channel
            // AIM_CLUSTER_PUSH:AIM_USER_u1 yields AIM_USER_u1, and the packet goes to that group
            // on this node.
            groups.get(channel.substring(TOPIC_PUSH.length())).sends(packet);
        }
    }

    @Override
    public void destroy() throws Exception {
        container.destroy();
    }
}
