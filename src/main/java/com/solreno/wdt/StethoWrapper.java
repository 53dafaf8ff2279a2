/*
 * Offers an initialize hook that only writes one info log line and ignores the context.
 */
package com.solreno.wdt;

import android.content.Context;
import android.util.Log;

public class StethoWrapper {
  public static final String TAG = "StethoWrapper";

  public static void initialize(Context context) {
    Log.i(TAG, "Not using Stetho");
  }
}
