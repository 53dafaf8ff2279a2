/*
 * Singleton implementation of the c_2 logging interface that writes every message both to Android
 * logcat and to the Crashlytics log. Each interface method fixes a priority (ERROR, WARN, INFO,
 * DEBUG or VERBOSE) and delegates to logMessage or logThrowable. j answers whether a priority
 * reaches minLogLevel, which starts at WARN.
 */
package com.solreno.wdt;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import k4.c_2;

class AppLogger implements c_2 {

  private int minLogLevel = Log.WARN;
  /**
   * Created eagerly; because the constructor is private, getInstance is the only way to obtain it.
   */
  private static final AppLogger INSTANCE = new AppLogger();
  private String priorityPrefix = "Priority: ";
  private String tagPrefix = "Tag: ";
  private String messagePrefix = "Message: ";

  private AppLogger() {
    // Prevent initialization
  }

  @Override
  public void a(final String tag, final String msg, final Throwable throwable) {
    logThrowable(Log.ERROR, tag, msg, throwable);
  }

  @Override
  public void b(final String tag, final String msg) {
    logMessage(Log.WARN, tag, msg);
  }

  @Override
  public void c(final String tag, final String msg, final Throwable throwable) {
    logThrowable(Log.WARN, tag, msg, throwable);
  }

  @Override
  public void d(final String tag, final String msg) {
    logMessage(Log.ERROR, tag, msg);
  }

  @Override
  public void e(final String tag, final String msg) {
    logMessage(Log.VERBOSE, tag, msg);
  }

  @Override
  public void f(final String tag, final String msg) {
    logMessage(Log.ERROR, tag, msg);
  }

  @Override
  public void g(final String tag, final String msg, final Throwable throwable) {
    logThrowable(Log.ERROR, tag, msg, throwable);
  }

  @Override
  public void h(final String tag, final String msg) {
    logMessage(Log.DEBUG, tag, msg);
  }

  @Override
  public void i(final String tag, final String msg, final Throwable throwable) {
    logThrowable(Log.DEBUG, tag, msg, throwable);
  }

  @Override
  public boolean j(final int priority) {
    // Example with the Android constants: minLogLevel WARN is 5, so j(Log.ERROR = 6) is true and
    // j(Log.DEBUG = 3) is false.
    return minLogLevel <= priority;
  }

  @Override
  public void k(final String tag, final String msg) {
    logMessage(Log.INFO, tag, msg);
  }

  private static String appendStackTrace(String s, final Throwable throwable) {
    return s + "\n" + Log.getStackTraceString(throwable);
  }

  private void logMessage(int priority, String tag, String message) {
    Log.println(priority, tag, message);
    // The parts are joined without separators, so priority 5, tag "Net" and message "x" give
    // "Priority: 5Tag: NetMessage: x".
    FirebaseCrashlytics.getInstance().log(priorityPrefix + priority + tagPrefix + tag + messagePrefix + message);
  }

  private void logThrowable(int priority, String tag, String message, Throwable tr) {
    // Only logcat gets the stack trace; the Crashlytics line carries the message alone.
    Log.println(priority, tag, appendStackTrace(message, tr));
    FirebaseCrashlytics.getInstance().log(priorityPrefix + priority + tagPrefix + tag + messagePrefix + message);
  }

  public static AppLogger getInstance() {
    return INSTANCE;
  }
}
