/*
 * Declares callbacks for recorded events with attributes and a customer value increase, for
 * session opens and closes, and for flushes.
 */
package com.localytics.androidx;

import java.util.Map;

public interface AnalyticsListener {
    void recordEvent(String eventName, Map<String, String> attributes, long customerValueIncrease);

    void onSessionOpened(boolean isResume, boolean isFirstSession, boolean isFirstOccurrenceOfApp);

    void onSessionClosed(boolean isResume, boolean isFirstSession, boolean isFirstOccurrenceOfApp);

    void flush();
}
