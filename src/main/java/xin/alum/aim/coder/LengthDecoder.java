/*
 * Reads a 4-byte length, then emits that many following bytes without the length: a length of 10
 * followed by 10 bytes yields those 10 bytes.
 */
package xin.alum.aim.coder;

import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

/**
 * @description Tlv解码：去掉4字节长度,留下报文体
 */
public class LengthDecoder extends LengthFieldBasedFrameDecoder {

    public LengthDecoder() {
        super(Integer.MAX_VALUE, 0, 4, 0, 4);
    }
}
