/*
 * Each overload forwards to Timber at a fixed level, and paired names such as d and debug or warn
 * and warning make the same call; @JvmStatic lets Java call them as static methods.
 */
package logging

import timber.log.Timber

/**
 * The app's log: every message goes to Timber, so the trees that MainApplication plants decide
 * what reaches logcat.
 */
object Logger {

    @JvmStatic
    fun d(message: String?) = Timber.d(message)

    @JvmStatic
    fun d(tag: String?, message: String?) = Timber.tag(tag ?: "").d(message)

    @JvmStatic
    fun debug(message: String?) = Timber.d(message)

    @JvmStatic
    fun info(message: String?) = Timber.i(message)

    @JvmStatic
    fun log(message: String?) = Timber.i(message)

    @JvmStatic
    fun warn(message: String?) = Timber.w(message)

    @JvmStatic
    fun warning(message: String?) = Timber.w(message)

    @JvmStatic
    fun e(message: String?) = Timber.e(message)

    /**
     * The two strings are joined with nothing between, so "Upload failed: " and "timeout" log as
     * "Upload failed: timeout".
     */
    @JvmStatic
    fun e(message: String?, detail: String?) = Timber.e("%s%s", message, detail)

    @JvmStatic
    fun e(message: String?, throwable: Throwable?) = Timber.e(throwable, message)

    @JvmStatic
    fun error(message: String?) = Timber.e(message)

    @JvmStatic
    fun error(message: String?, detail: String?) = Timber.e("%s%s", message, detail)

    @JvmStatic
    fun error(message: String?, throwable: Throwable?) = Timber.e(throwable, message)

    @JvmStatic
    fun logException(throwable: Throwable?) = Timber.e(throwable)

    /**
     * %s renders a null id or result as "null".
     */
    @JvmStatic
    fun logResult(taskId: String?, result: Any?) = Timber.i("upload %s finished: %s", taskId, result)
}
