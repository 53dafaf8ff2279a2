// Stand-in for the Localytics SDK's function type of its configuration converters (the SDK is not
// served).
package com.localytics.androidx;

interface LocalyticsFunction<T, R> {
    R apply(T value);
}
