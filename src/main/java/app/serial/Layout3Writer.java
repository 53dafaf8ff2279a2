/*
 * Static helpers that build one FlatBuffers table in the order startObject, add calls, then
 * endObject, which returns the table's offset. Offset fields take offsets of objects already
 * written into the builder, and struct fields need their struct written right before the add call.
 * Values equal to the default 0 are skipped unless the builder forces defaults.
 */
package app.serial;

import io.objectbox.flatbuffers.FlatBufferBuilder;
import io.objectbox.flatbuffers.Table;

/**
 * Layout3Writer builds Layout3 tables.
 */
public final class Layout3Writer extends Table {

  public static void addField0(FlatBufferBuilder builder, int value) {
    // FlatBuffers throws unless the struct was serialized inline just before this call.
    builder.addStruct(0, value, 0);
  }

  public static void addField1(FlatBufferBuilder builder, int value) {
    builder.addOffset(1, value, 0);
  }

  public static void addField2Short(FlatBufferBuilder builder, int value) {
    // The cast keeps the low 16 bits; 70000 is stored as 4464.
    builder.addShort(2, (short) value, 0);
  }

  public static void addField3Long(FlatBufferBuilder builder, long value) {
    // The long is cast to int, so 4294967301 is stored as 5.
    builder.addInt(3, (int) value, 0);
  }

  public static void addField4(FlatBufferBuilder builder, int value) {
    builder.addStruct(4, value, 0);
  }

  public static void addField5(FlatBufferBuilder builder, int value) {
    builder.addOffset(5, value, 0);
  }

  public static void addField6(FlatBufferBuilder builder, int value) {
    builder.addOffset(6, value, 0);
  }

  public static void addField7(FlatBufferBuilder builder, int value) {
    builder.addOffset(7, value, 0);
  }

  public static void addField8Long(FlatBufferBuilder builder, long value) {
    // Same 32-bit truncation as field 3.
    builder.addInt(8, (int) value, 0);
  }

  public static void addField9(FlatBufferBuilder builder, int value) {
    builder.addOffset(9, value, 0);
  }

  public static void addField10Short(FlatBufferBuilder builder, int value) {
    // Same 16-bit truncation as field 2.
    builder.addShort(10, (short) value, 0);
  }

  public static void startObject(FlatBufferBuilder builder) {
    // Reserves twelve field slots, 0 to 11.
    builder.startTable(12);
  }

  public static int endObject(FlatBufferBuilder builder) {
    return builder.endTable();
  }
}
