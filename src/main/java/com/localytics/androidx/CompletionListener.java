package com.localytics.androidx;

/**
 * Listener for callback on completion
 */
public interface CompletionListener {
    /**
     * Called when the execution has completed.
     */
    void onComplete();
}
