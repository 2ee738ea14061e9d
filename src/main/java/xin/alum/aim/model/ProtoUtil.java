/*
 * Converts protobuf messages to and from JSON with JsonFormat. The type registry holds the message
 * types of the given descriptor's file, so Any fields can be resolved.
 */
package xin.alum.aim.model;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;

import lombok.SneakyThrows;

/**
 * Protobuf与JSON互转,类型表取自描述符所在的文件
 */
public class ProtoUtil {

    private final JsonFormat.TypeRegistry registry;

    public ProtoUtil(Descriptors.Descriptor descriptor) {
        registry = JsonFormat.TypeRegistry.newBuilder().add(descriptor.getFile().getMessageTypes()).build();
    }

    @SneakyThrows
    public Message toProto(Message.Builder builder, String json) {
        // Merges into the caller's builder, so fields it already holds stay unless the JSON sets
        // them; parse errors are rethrown unchecked through SneakyThrows.
        JsonFormat.parser().usingTypeRegistry(registry).merge(json, builder);
        return builder.build();
    }

    @SneakyThrows
    public String toJson(MessageOrBuilder message) {
        return JsonFormat.printer().usingTypeRegistry(registry).omittingInsignificantWhitespace().print(message);
    }
}
