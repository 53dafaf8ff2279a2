package app.serial;

import io.objectbox.flatbuffers.FlatBufferBuilder;
import io.objectbox.flatbuffers.Struct;

/**
 * StructWriter writes a fixed-size struct holding an int and a long into a {@link FlatBufferBuilder}.
 */
public final class StructWriter extends Struct {
  // [ fixed-size struct data | padding bytes ]
  // [ x +  0 - 15: Struct ]

  public static int writeStruct(FlatBufferBuilder builder, long field0, long field1) {
    // Reserves 16 bytes aligned to 8 for the long.
    builder.prep(8, 16);

    builder.putLong(field1);
    builder.pad(4);
    // Only the low 32 bits of field0 are stored.
    builder.putInt((int) field0);

    return builder.offset();
  }
}
