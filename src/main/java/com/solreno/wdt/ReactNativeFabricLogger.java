/*
 * Sends React Native log calls to logcat and, once Fabric is initialized, to the Crashlytics log
 * as well. One shared instance holds the minimum level that isLoggable checks. The print methods
 * never check that level and write whatever they receive. Every level method funnels into one of
 * the two println overloads.
 */
package com.solreno.wdt;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.common.logging.LoggingDelegate;

import io.fabric.sdk.android.Fabric;

class ReactNativeFabricLogger implements LoggingDelegate {
  private static final ReactNativeFabricLogger instance = new ReactNativeFabricLogger();

  /**
   * Starts at WARN and changes only through setMinimumLoggingLevel.
   */
  private int level = Log.WARN;

  private ReactNativeFabricLogger() {
  }

  public static ReactNativeFabricLogger getInstance() {
    return instance;
  }

  @Override
  public void setMinimumLoggingLevel(int level) {
    this.level = level;
  }

  @Override
  public int getMinimumLoggingLevel() {
    return level;
  }

  @Override
  public boolean isLoggable(int level) {
    // Compares Android priorities: with the default WARN (5), DEBUG (3) is not loggable and ERROR
    // (6) is.
    return this.level <= level;
  }

  @Override
  public void v(String tag, String msg) {
    println(Log.VERBOSE, tag, msg);
  }

  @Override
  public void v(String tag, String msg, Throwable tr) {
    println(Log.VERBOSE, tag, msg, tr);
  }

  @Override
  public void d(String tag, String msg) {
    println(Log.DEBUG, tag, msg);
  }

  @Override
  public void d(String tag, String msg, Throwable tr) {
    println(Log.DEBUG, tag, msg, tr);
  }

  @Override
  public void i(String tag, String msg) {
    println(Log.INFO, tag, msg);
  }

  @Override
  public void i(String tag, String msg, Throwable tr) {
    println(Log.INFO, tag, msg, tr);
  }

  @Override
  public void w(String tag, String msg) {
    println(Log.WARN, tag, msg);
  }

  @Override
  public void w(String tag, String msg, Throwable tr) {
    println(Log.WARN, tag, msg, tr);
  }

  @Override
  public void e(String tag, String msg) {
    println(Log.ERROR, tag, msg);
  }

  @Override
  public void e(String tag, String msg, Throwable tr) {
    println(Log.ERROR, tag, msg, tr);
  }

  @Override
  public void wtf(String tag, String msg) {
    // wtf is written at ERROR priority, not ASSERT.
    println(Log.ERROR, tag, msg);
  }

  @Override
  public void wtf(String tag, String msg, Throwable tr) {
    println(Log.ERROR, tag, msg, tr);
  }

  @Override
  public void log(int priority, String tag, String msg) {
    println(priority, tag, msg);
  }

  private static String getMsg(String msg, Throwable tr) {
    return msg + "\n" + Log.getStackTraceString(tr);
  }

  private void println(int priority, String tag, String msg) {
    Log.println(priority, tag, msg);
    // Crashlytics is called only after Fabric is initialized, so earlier messages reach logcat
    // alone.
    if (Fabric.isInitialized()) {
      Crashlytics.log(priority, tag, msg);
    }
  }

  private void println(int priority, String tag, String msg, Throwable tr) {
    Log.println(priority, tag, getMsg(msg, tr));
    if (Fabric.isInitialized()) {
      // Crashlytics gets the bare message; only logcat receives the stack trace.
      Crashlytics.log(priority, tag, msg);
    }
  }
}
