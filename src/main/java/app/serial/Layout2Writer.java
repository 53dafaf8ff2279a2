/*
 * Static helpers that build one FlatBuffers table: call startObject, then the add methods, then
 * endObject for the finished table's offset. A field equal to its default of 0 is left out unless
 * forceDefaults is set on the builder.
 */
package app.serial;

import io.objectbox.flatbuffers.FlatBufferBuilder;
import io.objectbox.flatbuffers.Table;

/**
 * Layout2Writer builds Layout2 tables.
 */
public final class Layout2Writer extends Table {

  public static void addField0(FlatBufferBuilder builder, int value) {
    // The struct must be the last thing written into the builder before this call, or addStruct
    // throws.
    builder.addStruct(0, value, 0);
  }

  public static void addField1(FlatBufferBuilder builder, int value) {
    builder.addOffset(1, value, 0);
  }

  public static void addField2(FlatBufferBuilder builder, int value) {
    builder.addOffset(2, value, 0);
  }

  public static void addField3(FlatBufferBuilder builder, int value) {
    builder.addStruct(3, value, 0);
  }

  public static void addField4(FlatBufferBuilder builder, int value) {
    builder.addOffset(4, value, 0);
  }

  public static void addField5Long(FlatBufferBuilder builder, long value) {
    // Narrowed to int, so values above 32 bits lose their high bits.
    builder.addInt(5, (int) value, 0);
  }

  public static void startObject(FlatBufferBuilder builder) {
    // Opens a table with eight field slots, 0 to 7.
    builder.startTable(8);
  }

  public static int endObject(FlatBufferBuilder builder) {
    return builder.endTable();
  }
}
