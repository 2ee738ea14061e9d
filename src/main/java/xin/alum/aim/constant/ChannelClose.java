/*
 * Enumerates the reasons a channel goes offline, each with a name and numeric code; the names for
 * KILL and CLOSE differ from their constant identifiers.
 */
package xin.alum.aim.constant;

public enum ChannelClose {

    /* 握手超时离线 */
    HANDSHAKE("HANDSHAKE", 0),

    /* 心跳超时 / 丢包离线 */
    HEARTBEAT("HEARTBEAT", 1),

    /* 异常掉线 */
    EXCEPTION("EXCEPTION", 2),

    /* 账号被踢离线 */
    KILL("ON_KILL", 3),

    /* 手动关闭 */
    CLOSE("SERVER_CLOSE", 4),

    /* 客户端主动断开 */
    CLIENT_CLOSE("CLIENT_CLOSE", 5);

    private String name;
    private int value;
    ChannelClose(String name, int value){
        this.name = name;
        this.value = value;
    }
}
