package xin.alum.aim.config;

import lombok.Data;

/**
 * 写入水位
 */
@Data
public class WriteWaterMark {

    /**
     * 低水位
     */
    private int low = 32;

    /**
     * 高水位
     */
    private int high = 64;
}
