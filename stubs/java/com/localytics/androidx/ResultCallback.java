// Stand-in for the Localytics SDK's result callback of its download tasks (the SDK is not served).
package com.localytics.androidx;

interface ResultCallback<T> {
    void onResult(T result);
}
