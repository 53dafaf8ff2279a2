/*
 * Sends each LogDelegate call both to Android logcat and to the Crashlytics log through one shared
 * instance. Calls that carry a Throwable print the message and its stack trace to logcat, but
 * Crashlytics gets only the message. wtf calls are logged at ERROR priority. isLoggable checks a
 * fixed WARN floor, but the logging methods do not consult it, so any filtering is left to
 * callers.
 */
package com.solreno.wdt

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import logging.LogDelegate

class CrashlyticsLogger private constructor() : LogDelegate {

  companion object {
    @JvmStatic
    val instance: CrashlyticsLogger = CrashlyticsLogger()

    /**
     * trimIndent strips the shared leading indentation of the raw string, leaving the message on
     * the first line and the stack trace below it.
     */
    private fun buildStackTraceMessage(message: String, tr: Throwable): String {
      return """
                   $message
                   ${Log.getStackTraceString(tr)}
                   """.trimIndent()
    }
  }

  /**
   * This is only read by isLoggable and is never reassigned here.
   */
  private var minPriority = Log.WARN
  private val priorityPrefix: String = "Priority: "
  private val tagPrefix: String = "Tag: "
  private val messagePrefix: String = "Message: "


  private fun logToCrashlytics(priority: Int, tag: String, message: String) {
    Log.println(priority, tag, message)
    val crashlytics = FirebaseCrashlytics.getInstance()
    // The parts are joined with no separators: priority 5, tag "Net" and message "x" give
    // "Priority: 5Tag: NetMessage: x".
    crashlytics.log("$priorityPrefix$priority$tagPrefix$tag$messagePrefix$message")
  }

  private fun logWithThrowable(priority: Int, tag: String, message: String, tr: Throwable) {
    // The stack trace reaches logcat only, because the Crashlytics line below uses the bare
    // message.
    Log.println(priority, tag, buildStackTraceMessage(message, tr))
    val crashlytics = FirebaseCrashlytics.getInstance()
    crashlytics.log("$priorityPrefix$priority$tagPrefix$tag$messagePrefix$message")
  }


  override fun e(tag: String, message: String, tr: Throwable) {
    logWithThrowable(Log.ERROR, tag, message, tr)
  }

  override fun w(tag: String, message: String) {
    logToCrashlytics(Log.WARN, tag, message)
  }

  override fun w(tag: String, message: String, tr: Throwable) {
    logWithThrowable(Log.WARN, tag, message, tr)
  }

  override fun e(tag: String, message: String) {
    logToCrashlytics(Log.ERROR, tag, message)
  }

  override fun v(tag: String, message: String) {
    logToCrashlytics(Log.VERBOSE, tag, message)
  }

  override fun wtf(tag: String, message: String) {
    logToCrashlytics(Log.ERROR, tag, message)
  }

  override fun wtf(tag: String, message: String, tr: Throwable) {
    logWithThrowable(Log.ERROR, tag, message, tr)
  }

  override fun d(tag: String, message: String) {
    logToCrashlytics(Log.DEBUG, tag, message)
  }

  override fun d(tag: String, message: String, tr: Throwable) {
    logWithThrowable(Log.DEBUG, tag, message, tr)
  }

  override fun isLoggable(priority: Int): Boolean {
    // With WARN (5) as the floor, WARN, ERROR and ASSERT return true, while DEBUG (3) returns
    // false.
    return minPriority <= priority
  }

  override fun i(tag: String, message: String) {
    logToCrashlytics(Log.INFO, tag, message)
  }

}
