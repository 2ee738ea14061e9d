/*
 * Registers the AIM beans once the library is present. It binds the aim.* and cluster properties,
 * imports the session stores and the starter, and supplies a receiver only as a fallback. It also
 * imports the Redis cluster factory, whose own condition keeps it out unless the cluster mode is
 * Redis.
 */
package xin.alum.aim;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

import xin.alum.aim.config.AimConfig;
import xin.alum.aim.groups.ClusterProperties;
import xin.alum.aim.groups.RedisClusterFactory;
import xin.alum.aim.groups.SessionGroups;
import xin.alum.aim.groups.Sessions;
import xin.alum.aim.handler.AimReceive;
import xin.alum.aim.handler.AimReceiver;
import xin.alum.aim.util.ApplicationContextUtil;

/**
 * AIM自动配置：应用只需引入依赖
 */
@AutoConfiguration
@EnableConfigurationProperties({AimConfig.class, ClusterProperties.class})
@Import({ApplicationContextUtil.class, Sessions.class, SessionGroups.class, RedisClusterFactory.class, AimStarter.class})
public class AimAutoConfiguration {

    /**
     * 应用未提供接收器时使用默认接收器
     */
    @Bean
    @ConditionalOnMissingBean(AimReceive.class)
    public AimReceive aimReceive() {
        // Any application bean of type AimReceive, such as the ones in ExampleApplication or
        // TestApp, makes this condition fail, so only one receiver is present.
        return new AimReceiver();
    }
}
