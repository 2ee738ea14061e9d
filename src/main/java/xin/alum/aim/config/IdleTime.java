package xin.alum.aim.config;

import lombok.Data;

/**
 * 连接池检测时间设置
 *
 **/
@Data
public class IdleTime {

    /**
     * 检测读空闲时间
     */
    private int reader = 60;

    /**
     * 检测写空闲时间
     */
    private int writer = 120;

    /**
     * 检测全部空闲时间
     */
    private int all = 240;
    /**
     * 重许尝试次数
     */
    private int attempts = 5;
}
