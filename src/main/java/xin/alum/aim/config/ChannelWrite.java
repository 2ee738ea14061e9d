package xin.alum.aim.config;

import lombok.Data;

/** Netty channel配置 */
@Data
public class ChannelWrite {

    /* 低水位线 */
    private int low = 32;
    /* 高水位线 */
    private int high = 64;
    /* 检测channel是否堵塞最大次数 */
    private int count = 16;
    /* 检测channel是否堵塞循环超时时间，毫秒 */
    private int timeOut = 0;
    /* 设置socket接收缓冲区大小 */
    private int rcvbuf = 128;
    /* 设置Socket发送缓冲区大小 */
    private int sndbuf = 256;
}
