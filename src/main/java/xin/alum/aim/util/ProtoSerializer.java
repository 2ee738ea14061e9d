/*
 * Writes a protobuf message to JSON as an array holding its runtime class name and then its bytes
 * as binary, the form ProtoDeserializer reads. With polymorphic typing, the type id is computed
 * for GeneratedMessage with a string value shape and wraps the same array.
 */
package xin.alum.aim.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.WritableTypeId;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;
import com.google.protobuf.GeneratedMessage;

import java.io.IOException;

/**
 * 类：Proto Buff 序列化
 */
public class ProtoSerializer extends StdScalarSerializer<GeneratedMessage> {
  public ProtoSerializer() {
    super(GeneratedMessage.class);
  }

  @Override
  public void serialize(GeneratedMessage value, JsonGenerator gen, SerializerProvider provider) throws IOException {
    serialize(value, gen, provider, false);
  }

  /**
   * The isProperty flag does not change the output, so both entry points write the same array.
   */
  public void serialize(GeneratedMessage value, JsonGenerator gen, SerializerProvider provider, boolean isProperty) throws IOException {
    gen.writeStartArray();
    gen.writeString(value.getClass().getName());
    // In textual JSON, writeBinary emits the bytes as a Base64 string.
    gen.writeBinary(value.toByteArray());
    gen.writeEndArray();
  }

  @Override
  public void serializeWithType(GeneratedMessage value, JsonGenerator gen, SerializerProvider provider, TypeSerializer typeSer) throws IOException {
    WritableTypeId typeId = typeSer.typeId(value, GeneratedMessage.class, JsonToken.VALUE_STRING);
    WritableTypeId typeIdDef = typeSer.writeTypePrefix(gen, typeId);
    serialize(value, gen, provider, true);
    typeSer.writeTypeSuffix(gen, typeIdDef);
  }
}
