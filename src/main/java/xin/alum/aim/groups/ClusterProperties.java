/*
 * Carries the cluster mode; None keeps the Redis cluster factory out, because that bean's
 * condition matches only the property value Redis.
 */
package xin.alum.aim.groups;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

import xin.alum.aim.constant.AimConstant;

/**
 * 集群配置
 */
@Data
@ConfigurationProperties(prefix = AimConstant.CLUSTER_PROPERTIES_PREFIX)
public class ClusterProperties {

    /**
     * 集群模式
     */
    private Mode mode = Mode.None;

    public enum Mode {
        None, Redis
    }
}
