/*
 * Declares a single no-argument action that callers run through execute().
 */
package com.localytics.androidx;

interface Callback {
    void execute();
}
