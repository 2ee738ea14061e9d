/*
 * Builds a socket pipeline: agreement-specific handlers go in first, then the outbound
 * SocksEncoder, then a new SocksServerHandler registered under the socket pipeline name.
 */
package xin.alum.aim.socks;

import io.netty.channel.ChannelPipeline;

import lombok.experimental.UtilityClass;

import xin.alum.aim.coder.SocksEncoder;
import xin.alum.aim.constant.AimConstant;
import xin.alum.aim.model.Aim;
import xin.alum.aim.server.ServerInitializer;

/**
 * 类：SOCKS服务端初始化
 */
@UtilityClass
public final class SocksServerInitializer {
  /**
   * 初始化通道
   * @param pipeline 通道管理
   */
  public void InitSocket(final ChannelPipeline pipeline, final Aim.Agreement agreement) {
    ServerInitializer.InitAgreement(pipeline, agreement);
    // 出站
    pipeline.addLast(new SocksEncoder());
    // 入站
    pipeline.addLast(AimConstant.PIPELINE_SOCKET, new SocksServerHandler());
  }
}
