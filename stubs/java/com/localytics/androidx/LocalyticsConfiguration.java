// Stand-in for the Localytics SDK's configuration (the SDK is not served): the hosts the in-tree
// upload threads send to, all one host, which the system property localytics.host sets
// (localhost by default). Called members only.
package com.localytics.androidx;

final class LocalyticsConfiguration {

    private static final LocalyticsConfiguration instance = new LocalyticsConfiguration();

    private final String host = System.getProperty("localytics.host", "localhost");

    static LocalyticsConfiguration getInstance() {
        return instance;
    }

    String getAnalyticsHost() {
        return host;
    }

    String getManifestHost() {
        return host;
    }

    String getMarketingHost() {
        return host;
    }

    String getLiveLoggingHost() {
        return host;
    }
}
