package xin.alum.aim.config;

import lombok.Data;

/** 线程池配置 */
@Data
public class ThreadPool {

    /** 父线程容量 */
    private int parent = 0;
    /** 子线程容量 */
    private int child = 0;
}
