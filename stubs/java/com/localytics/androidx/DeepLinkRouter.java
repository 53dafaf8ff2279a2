// Stand-in for the Localytics SDK's deep-link router (the SDK is not served): only its quiet
// stream helpers, which the in-tree SDK copy calls.
package com.localytics.androidx;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

final class DeepLinkRouter {

    private DeepLinkRouter() {
    }

    static void closeQuietly(Closeable closeable, Logger logger) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            logger.logException(Logger.LogLevel.WARN, "Failed to close stream", e);
        }
    }

    static void flushQuietly(Flushable flushable, Logger logger) {
        try {
            if (flushable != null) {
                flushable.flush();
            }
        } catch (IOException e) {
            logger.logException(Logger.LogLevel.WARN, "Failed to flush stream", e);
        }
    }
}
