/*
 * Writes each report file's stream as a gzip-compressed file in a destination directory, named by
 * that file's d() value. b walks the list, opens each stream through c() and passes it to a, which
 * copies it in 8 KB chunks and finishes the gzip trailer, while b closes the source stream.
 */
package com.google.firebase.crashlytics.internal.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

class x_2 {

  private static final int BUFFER_SIZE = 8 * 1024; // 8K

  private static void a(InputStream data, File outputFile) throws IOException {
    if (data == null) {
      return;
    }

    GZIPOutputStream dataStream = null;
    final byte[] buffer = new byte[BUFFER_SIZE];
    int bufferLength;

    try {
      dataStream = new GZIPOutputStream(new FileOutputStream(outputFile));
      // Reads until read returns -1 at end of stream; each chunk is written with its actual
      // length, so a short final read adds no stray bytes.
      while ((bufferLength = data.read(buffer)) > 0) {
        dataStream.write(buffer, 0, bufferLength);
      }

      dataStream.finish();
    } finally {
      CommonUtils.closeQuietly(dataStream); // this may be null
    }
  }

  static void b(File destination, List<w_2> reportFiles) {
    for (w_2 file : reportFiles) {
      InputStream reportFileStream = null;

      try {
        reportFileStream = file.c();
        if (reportFileStream != null) {
          final File gzipDestinationFile = new File(destination, file.d());
          a(reportFileStream, gzipDestinationFile);
        }
      } catch (IOException ex) {
      } finally {
        CommonUtils.closeQuietly(reportFileStream); // this may be null
      }
    }
  }
}
