// Stand-in for the Localytics SDK's constants (the SDK is not served): the base database size
// the in-tree SqliteStorage scales.
package com.localytics.androidx;

final class Constants {

    static final long BASE_DATABASE_SIZE = 1024L * 1024L;

    private Constants() {
    }
}
