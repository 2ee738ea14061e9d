/*
 * Holds the server settings bound from aim.* properties; Lombok's setters let Spring Boot fill
 * each field, and the nested objects take aim.write.*, aim.threads.*, aim.idle.* and
 * aim.cluster.*.
 */
package xin.alum.aim.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

import xin.alum.aim.groups.ClusterProperties;
import xin.alum.aim.model.Aim;
import xin.alum.aim.util.GZipUtil;

/**
 * AIM配置(aim.*)
 */
@Data
@ConfigurationProperties("aim")
public class AimConfig {

    /**
     * 是否启用服务
     */
    private boolean enable = true;

    /**
     * 服务端口
     */
    private int port = 9000;

    /**
     * 是否启用SSL(自签名证书)
     */
    private boolean ssl = false;

    /**
     * 重复登录时是否踢掉旧连接
     */
    private boolean kick = true;

    /**
     * Socket连接的通信协议
     */
    private Aim.Agreement agreement = Aim.Agreement.Json;

    /**
     * 入站数据的压缩方式
     */
    private GZipUtil.GZip gzip = GZipUtil.GZip.NONE;

    private AimWrite write = new AimWrite();

    private AimPool threads = new AimPool();

    private IdleTime idle = new IdleTime();

    /**
     * Also bound on its own as the ClusterProperties bean, while the Redis cluster condition reads
     * the property value directly rather than this default.
     */
    private ClusterProperties cluster = new ClusterProperties();
}
