/*
 * Adds the decoders for one wire agreement to a pipeline and records that agreement on the
 * channel, using the configured default when none is given.
 */
package xin.alum.aim.server;

import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;

import java.util.Objects;

import lombok.experimental.UtilityClass;

import xin.alum.aim.coder.JsonDecoder;
import xin.alum.aim.coder.LengthDecoder;
import xin.alum.aim.coder.ProtoDecoder;
import xin.alum.aim.coder.TagDecoder;
import xin.alum.aim.coder.TextDecoder;
import xin.alum.aim.config.AimConfig;
import xin.alum.aim.constant.AimAttr;
import xin.alum.aim.constant.AimConstant;
import xin.alum.aim.model.Aim;
import xin.alum.aim.util.ApplicationContextUtil;

@UtilityClass
public class ServerInitializer {
    /**
     * 初始化协议
     *
     * @param coderPipeline 管道
     * @param agreement     协议
     */
    public static void InitAgreement(ChannelPipeline coderPipeline, Aim.Agreement agreement) {
        // A null agreement is replaced by the one in AimConfig from the Spring context;
        // requireNonNull throws NullPointerException when no such bean is found.
        if (Objects.isNull(agreement)) {
            agreement = Objects.requireNonNull(ApplicationContextUtil.getBean(AimConfig.class)).getAgreement();
        }
        switch (agreement) {
            case Json:
                coderPipeline.addLast(new JsonDecoder());
                break;
            case Text: {
                // Text is split at "\n" or "\r\n" before TextDecoder sees it; a frame longer than
                // TEXT_FRAME_MAX_LENGTH fails with TooLongFrameException.
                coderPipeline.addLast(new DelimiterBasedFrameDecoder(AimConstant.TEXT_FRAME_MAX_LENGTH, Delimiters.lineDelimiter()));
                coderPipeline.addLast(new TextDecoder());
                break;
            }
            // Binary and ProtoBuf get the same decoder; AimReceiver.onByte later drops data on
            // channels marked Binary.
            case Binary:
            case ProtoBuf: {
                coderPipeline.addLast(new ProtoDecoder());
                break;
            }
            case Tlv: {
                // addLast appends, so inbound bytes pass TagDecoder, then LengthDecoder, then
                // ProtoDecoder in that order.
                coderPipeline.addLast(new TagDecoder());
                coderPipeline.addLast(new LengthDecoder());
                coderPipeline.addLast(new ProtoDecoder());
                break;
            }
            default:
                // An unmatched agreement only prints a message and adds no decoder.
                System.err.println("未知协议类型");
        }
        // Set on every path, including the default one; AimReceiver.onByte reads this attribute.
        coderPipeline.channel().attr(AimAttr.AGREEMENT).set(agreement);
    }
}
