/*
 * Holds two thread counts, parent and child, both defaulting to zero.
 */
package xin.alum.aim.config;

import lombok.Data;

/**
 * 工作线程池
 *
 **/
@Data
public class AimPool {

    private int parent = 0;
    private int child = 0;
}
