package xin.alum.aim.groups;

import xin.alum.aim.model.Aim;

/**
 * 集群模块接口
 *
 **/
public interface ClusterFactory {

    /**
     * 发送缓冲区队列长度
     */
    int QUEUE_CAPACITY = 1024;

    /**
     * 集群踢人
     *
     * @param session
     */

    void kick(Aim.Session session);

    /**
     * 消息推送
     *
     * @param to
     * @param p
     */

    void push(String to, Aim.Packet p);


}
