/*
 * Starts a Spring Boot application that runs the AIM server through auto-configuration. It
 * supplies its own receiver bean, which replaces the default one; its socket handshake stores the
 * auth string as the channel's user id and accepts every connection.
 */
package xin.alum.aim.example;

import io.netty.channel.Channel;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

import xin.alum.aim.constant.AimAttr;
import xin.alum.aim.handler.AimReceive;
import xin.alum.aim.handler.AimReceiver;

/**
 * 示例应用：引入AIM依赖即可启动服务
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 应用自己的接收器：Socket握手报文的auth即用户标识
     */
    @Bean
    public AimReceive aimReceive() {
        return new AimReceiver() {
            @Override
            public Boolean onHandShake(Channel channel, String auth) {
                channel.attr(AimAttr.UID).set(auth);
                return true;
            }
        };
    }
}
