// Stand-in for the Localytics SDK's manager (the SDK is not served): only the proxy setting the
// in-tree CreativePreviewTask reads, which is none (a direct connection).
package com.localytics.androidx;

import java.net.Proxy;

final class LocalyticsManager {

    private static final LocalyticsManager instance = new LocalyticsManager();

    static LocalyticsManager getInstance() {
        return instance;
    }

    Proxy getProxy() {
        return Proxy.NO_PROXY;
    }
}
