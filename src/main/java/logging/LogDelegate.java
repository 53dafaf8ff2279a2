/*
 * Level filtering rests on isLoggable alone: setMinimumLoggingLevel ignores its argument, and
 * getMinimumLoggingLevel asks isLoggable level by level.
 */
package logging;

import android.util.Log;

import com.facebook.common.logging.LoggingDelegate;

/**
 * The app's logging delegate for React Native's and Fresco's log (FLog). An implementation gives
 * the tagged calls; the forms with a throwable at the verbose and info levels, the log by
 * priority and the minimum level are built on those.
 */
public interface LogDelegate extends LoggingDelegate {

    @Override
    default void v(String tag, String msg, Throwable tr) {
        // For a null throwable, getStackTraceString gives an empty string, so only the newline is
        // added.
        v(tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    @Override
    default void i(String tag, String msg, Throwable tr) {
        i(tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    @Override
    default void log(int priority, String tag, String msg) {
        switch (priority) {
            case Log.VERBOSE: v(tag, msg); break;
            case Log.DEBUG: d(tag, msg); break;
            case Log.INFO: i(tag, msg); break;
            case Log.WARN: w(tag, msg); break;
            // ERROR, ASSERT and any unknown priority all go to e.
            default: e(tag, msg);
        }
    }

    /** The implementation keeps its own level. */
    @Override
    default void setMinimumLoggingLevel(int level) {
    }

    @Override
    default int getMinimumLoggingLevel() {
        // Walks up from VERBOSE (2): if isLoggable accepts only ERROR and above, levels 2 to 5 are
        // refused and 6 is returned; if none is accepted, it stops at ASSERT (7) without asking.
        int level = Log.VERBOSE;
        while (level < Log.ASSERT && !isLoggable(level)) {
            level++;
        }
        return level;
    }
}
