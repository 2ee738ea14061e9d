package xin.alum.aim.constant;

import io.netty.util.AttributeKey;

import xin.alum.aim.model.Aim;

/**
 * channel的额外属性
 *
 **/

public interface AimAttr {

    /**
     * 鉴权结果
     */
    AttributeKey<String> AUTH = AttributeKey.valueOf("auth");

    /**
     * 用户平台
     */
    AttributeKey<String> PLATFORM = AttributeKey.valueOf("platform");

    /**
     * 用户设备ID
     */
    AttributeKey<String> DEVICE = AttributeKey.valueOf("device");

    /**
     * 未收到心跳次数
     */
    AttributeKey<Integer> PING_COUNT = AttributeKey.valueOf("aim_ping_count");

    /**
     * 用户唯一标识
     */
    AttributeKey<String> UID = AttributeKey.valueOf("userid");

    /**
     * 用户IP地址
     */
    AttributeKey<String> UIP = AttributeKey.valueOf("aim_user_ip");
    /**
     * channel使用的编码协议
     */
    AttributeKey<Aim.Agreement> AGREEMENT = AttributeKey.valueOf("aim_channel_agreement");


}
