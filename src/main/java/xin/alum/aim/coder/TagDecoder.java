/*
 * Finds the length field after a 4-byte tag, counts only the bytes after that field, and strips
 * the tag, so output starts at the length field.
 */
package xin.alum.aim.coder;

import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import xin.alum.aim.constant.AimConstant;

/**
 * @description Tlv解码：按头部长度切出一帧,去掉4字节类型
 */
public class TagDecoder extends LengthFieldBasedFrameDecoder {

    public TagDecoder() {
        super(Integer.MAX_VALUE, 4, AimConstant.DATA_HEADER_LENGTH - 4, 0, 4);
    }
}
