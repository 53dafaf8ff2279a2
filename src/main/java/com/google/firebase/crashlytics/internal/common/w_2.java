package com.google.firebase.crashlytics.internal.common;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

import java.io.InputStream;

/**
 * A file that can be opened as a stream and written, gzipped, under its file name.
 */
interface w_2 {

  /**
   * Implementations may return null from c(); x_2.b then skips the entry and writes nothing for
   * it.
   */
  String d();

  CrashlyticsReport.FilesPayload.File e();

  InputStream c();
}
