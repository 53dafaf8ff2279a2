// Stand-in for the Localytics SDK's logger (the SDK is not served): it writes to the Android log
// and keeps the live-logging messages added to it. Only the members the in-tree SDK copy calls.
package com.localytics.androidx;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class Logger {

    enum LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR }

    private static Logger instance;

    private final List<String> liveMessages = new ArrayList<>();

    Logger(LocalyticsStorage storage, boolean liveLogging) {
    }

    static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger(null, false);
        }
        return instance;
    }

    void log(LogLevel level, String message) {
        Log.println(Log.VERBOSE + level.ordinal(), "Localytics", message);
    }

    void log(LogLevel level, String message, Throwable throwable) {
        log(level, message + '\n' + Log.getStackTraceString(throwable));
    }

    void logException(LogLevel level, String message, Throwable throwable) {
        log(level, message, throwable);
    }

    synchronized void addLogMessage(String message) {
        liveMessages.add(message);
    }
}
