/*
 * Declares a pair of callbacks, onStart and onStop, for implementers.
 */
package com.localytics.androidx;

interface LogLifecycleListener {
    void onStart();

    void onStop();
}
