/*
 * Reasons given when a channel is closed; Sessions.offline passes KILL.
 */
package xin.alum.aim.constant;

/**
 * AIM关闭通道事件
 *
 **/
public enum AimClose {
    /**
     * AimHandler
     */
    HANDSHAKE,
    /**
     * 长时间未收到心跳数据包
     */
    HEARTBEAT,
    EXCEPTION,
    KILL, //强制踢将
    CLOSE,
    CLIENT_CLOSE,
    KICK

}
