package com.selrovik.mycloud.backgroundjob.upload.mycloud.connection;

import android.content.Context;

/**
 * Persist the route for manual upload mode
 */
public class ManualUploadRoutePersist extends RoutePersist {
    private static ManualUploadRoutePersist mInstance;

    private ManualUploadRoutePersist(Context applicationContext) {
        super(applicationContext, MANUAL_UPLOAD_SETTINGS);
    }

    /**
     * @param applicationContext application context
     * @return Get instance of the class.
     */
    public static ManualUploadRoutePersist getInstance(Context applicationContext) {
        // Each call takes the class lock. The first context passed is the one kept for the whole
        // process.
        synchronized (ManualUploadRoutePersist.class) {
            if (mInstance == null) {
                mInstance = new ManualUploadRoutePersist(applicationContext);
            }
        }
        return mInstance;
    }
}
