/*
 * Builds a new RestSdkWrapper on each call and exposes it only through the UploadService
 * interface.
 */
package app.providers;

import app.upload.UploadService;
import app.upload.data.RestSdkWrapper;

/**
 * Provides the device's upload service (the REST wrapper) to the dependency graph.
 */
public final class UploadSettingsFactory {
    public static UploadService create() {
        return new RestSdkWrapper();
    }
}
