/*
 * Declares callbacks for session start and end, tracked events, and finished uploads.
 */
package com.localytics.androidx;

interface SessionEventListener {
    void onSessionStarted();

    void onSessionEnded();

    void onEventTracked();

    void onUploadComplete();
}
