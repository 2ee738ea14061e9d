/*
 * Declares the callbacks a server implements to react to one Netty channel's life: finished
 * handshakes, heartbeats, text, byte and packet messages, kicks and closing.
 */
package xin.alum.aim.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.io.IOException;

import xin.alum.aim.constant.ChannelClose;
import xin.alum.aim.model.Aim;
import xin.alum.aim.socks.SocksHandShake;
import xin.alum.aim.websocks.WebSocketHandShake;

/**
 * Implementations must also provide both inherited handshake interfaces; onKick alone returns a
 * packet, and onText and onByte may throw checked exceptions.
 */
public interface AimServerReceiver extends WebSocketHandShake,SocksHandShake{
	//已经握手
	public void onHandShaked(Channel channel);
	//心跳
	public void onPing(Channel channel);
	//字符串消息
	public void onText(Channel channel,String message) throws InterruptedException;
	//字节消息
	public void onByte(Channel channel,ByteBuf byteBuf) throws IOException;
	//接收消息
	public void onRecive(Channel channel,Aim.Packet sent);
	//踢人
	public Aim.Packet onKick(Channel channel,Aim.Session session);
	//channel关闭
	public void onClose(Channel channel,ChannelClose channelClose);
}
