// Stand-in for the Localytics SDK's result callback of its upload threads (the SDK is not served).
package com.localytics.androidx;

interface Callback2<T> {
    void onResult(T result);
}
