package com.selrovik.mycloud.backgroundjob.upload.mycloud.connection;

/**
 * Enum that represent which route is chosen to access the MyCloud device
 */

public enum RouteType {
    NO_ROUTE(""),
    /**
     * These names are also the keys of the route map that RouteSelection reads.
     */
    LOCAL("internalURL"),
    PF("portForwardURL"),
    RELAY("proxyURL");


    private final String mName;

    RouteType(String s) {
        mName = s;
    }

    public String getName() {
        return mName;
    }

    /**
     * Matching ignores case. Returns null when nothing matches, and an empty string maps to
     * NO_ROUTE.
     */
    public static RouteType fromString(String text) {
        for (RouteType t : RouteType.values()) {
            if (t.mName.equalsIgnoreCase(text)) {
                return t;
            }
        }
        return null;
    }
}
