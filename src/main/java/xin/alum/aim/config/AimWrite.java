package xin.alum.aim.config;

import lombok.Data;

/**
 * 发送缓冲区
 *
 **/
@Data
public class AimWrite {
    /**
     * 写缓冲区低位
     */
    private int low = 32;
    /**
     * 写缓冲区高位
     */
    private int high = 64;

    /**
     * 最大重发次数
     */
    private int count = 16;
    /**
     * 单次重发超时时间ms
     */
    private int timeOut = 0;

    //连接连接的接收和发送数据的数据大小
    /**
     * rcv缓冲区尺寸
     */
    private int rcvbuf = 16;
    /**
     * snd缓冲区尺寸
     */
    private int sndbuf = 64;


}
