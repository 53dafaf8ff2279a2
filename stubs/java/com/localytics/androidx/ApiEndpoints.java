// Stand-in for the Localytics SDK's endpoint settings (the SDK is not served): the scheme the
// in-tree requests are built with and the client version they send. Called members only.
package com.localytics.androidx;

final class ApiEndpoints {

    static final String CLIENT_VERSION = "androidx-stand-in";

    private ApiEndpoints() {
    }

    static String getProtocol() {
        return "https://";
    }

    static String getHostPrefix() {
        return getProtocol();
    }
}
