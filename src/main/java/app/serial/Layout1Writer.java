/*
 * Static helpers that fill one FlatBuffers table: call startObject, then the add methods, then
 * endObject, which returns the table's offset. Every field defaults to 0, and FlatBuffers skips
 * writing a value equal to its default unless forceDefaults is set.
 */
package app.serial;

import io.objectbox.flatbuffers.FlatBufferBuilder;
import io.objectbox.flatbuffers.Table;

/**
 * Layout1Writer builds Layout1 tables.
 */
public final class Layout1Writer extends Table {

  public static void addField0Long(FlatBufferBuilder builder, long value) {
    // The long is cast to int, so only the low 32 bits are kept; 4294967301 is stored as 5.
    builder.addInt(0, (int) value, 0);
  }

  public static void addField1(FlatBufferBuilder builder, int value) {
    builder.addOffset(1, value, 0);
  }

  public static void addField2Long(FlatBufferBuilder builder, long value) {
    builder.addLong(2, value, 0L);
  }

  public static void addField3(FlatBufferBuilder builder, int value) {
    builder.addOffset(3, value, 0);
  }

  public static void addField4(FlatBufferBuilder builder, int value) {
    // addStruct needs the struct written into the builder just before this call, for example with
    // StructWriter.writeStruct, or FlatBuffers throws.
    builder.addStruct(4, value, 0);
  }

  public static void addField5(FlatBufferBuilder builder, int value) {
    builder.addStruct(5, value, 0);
  }

  public static void addField7(FlatBufferBuilder builder, int value) {
    builder.addStruct(7, value, 0);
  }

  public static void startObject(FlatBufferBuilder builder) {
    // Reserves nine field slots, 0 to 8, for the add calls that follow.
    builder.startTable(9);
  }

  public static int endObject(FlatBufferBuilder builder) {
    return builder.endTable();
  }
}
