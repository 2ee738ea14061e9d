package xin.alum.aim.constant;

import io.netty.util.AttributeKey;

import xin.alum.aim.model.Aim;

/**
 * AttributeKey.valueOf gives one shared key per name, so the aim_ prefix keeps these apart from
 * other keys. Each value is per channel, and get() returns null until it is set.
 */
public interface ChannelAttr {

    /** {Integer} - ChannelHandler PingHandler - 连续 ping 次数 */
    public static final AttributeKey<Integer> PING_COUNT = AttributeKey.valueOf("aim_ping_count");

    /** {String} - ChannelHandler HandShakeHandler  - 用户UserID */
    public static final AttributeKey<String> UID = AttributeKey.valueOf("aim_user_id");

    /** {String} - ChannelHandler HandShakeHandler  - 用户Ip */
    public static final AttributeKey<String> UIP = AttributeKey.valueOf("aim_user_ip");

    /** {String} - ChannelHandler HandShakeHandler  - 平台标识 */
    public static final AttributeKey<String> PLATFORM = AttributeKey.valueOf("aim_platform");

    /** {String} - ChannelHandler HandShakeHandler  - 设备ID */
    public static final AttributeKey<String> DEVICE_ID = AttributeKey.valueOf("aim_device_id");

    /** {Agreement} - ChannelHandler HandShakeHandler  - 解析协议 */
    public static final AttributeKey<Aim.Agreement> AGREEMENT = AttributeKey.valueOf("aim_channel_agreement");
}
