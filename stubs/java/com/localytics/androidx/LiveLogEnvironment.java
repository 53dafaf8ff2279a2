// Stand-in for the Localytics SDK's live-logging environment data (the SDK is not served): it
// keeps the values it is given. Only the member the in-tree SDK copy calls.
package com.localytics.androidx;

import java.util.HashMap;
import java.util.Map;

final class LiveLogEnvironment {

    private static final Map<String, Object> data = new HashMap<>();

    private LiveLogEnvironment() {
    }

    static synchronized void update(Map<String, Object> values) {
        data.putAll(values);
    }
}
