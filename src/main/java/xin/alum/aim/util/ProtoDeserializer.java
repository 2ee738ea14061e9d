/*
 * Reads a protobuf message from JSON written as a class name followed by the message bytes, either
 * bare or wrapped in an array. It rebuilds the message by reflection through the class's static
 * parseFrom(byte[]). A name that is not a GeneratedMessage subclass is reported as an input
 * mismatch.
 */
package xin.alum.aim.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.google.protobuf.GeneratedMessage;

import lombok.SneakyThrows;

/**
 * 类：Proto Buff 解码器
 */
public class ProtoDeserializer extends StdScalarDeserializer<GeneratedMessage> {
  public ProtoDeserializer() {
    super(GeneratedMessage.class);
  }

  @SneakyThrows
  @Override
  public GeneratedMessage deserialize(JsonParser parser, DeserializationContext ctxt) {
    boolean isArray = parser.currentToken() == JsonToken.START_ARRAY;
    if (isArray) {
      // 数组
      parser.nextToken();
    }
    String className = parser.getText();
    // Loads the class without initializing it and checks its type before parseFrom is invoked.
    Class<?> clazz = Class.forName(className, false, ProtoDeserializer.class.getClassLoader());
    if (!GeneratedMessage.class.isAssignableFrom(clazz)) {
      return ctxt.reportInputMismatch(this, "不支持的类型：%s", className);
    }
    parser.nextToken();
    Object parsed = clazz.getMethod("parseFrom", byte[].class).invoke(null, parser.getBinaryValue());
    // Advances to END_ARRAY so the wrapping array is fully consumed.
    if (isArray) {
      // 数组
      parser.nextToken();
    }
    return (GeneratedMessage) parsed;
  }
}
