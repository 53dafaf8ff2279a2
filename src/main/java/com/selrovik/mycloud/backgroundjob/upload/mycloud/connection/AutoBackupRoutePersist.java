package com.selrovik.mycloud.backgroundjob.upload.mycloud.connection;

import android.content.Context;

/**
 * Persist the route for auto backup mode
 */
public class AutoBackupRoutePersist extends RoutePersist {
    private static AutoBackupRoutePersist mInstance;

    private AutoBackupRoutePersist(Context applicationContext) {
        super(applicationContext, AUTO_BACKUP_SETTINGS);
    }

    /**
     * @param applicationContext application context
     * @return Get instance of the class.
     */
    public static AutoBackupRoutePersist getInstance(Context applicationContext) {
        // Each call takes the class lock. The first context passed is the one kept for the whole
        // process.
        synchronized (AutoBackupRoutePersist.class) {
            if (mInstance == null) {
                mInstance = new AutoBackupRoutePersist(applicationContext);
            }
        }
        return mInstance;
    }
}
