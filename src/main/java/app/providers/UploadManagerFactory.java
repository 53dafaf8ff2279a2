/*
 * Hands out AutoBackupUploadManager through its companion's getInstance rather than a constructor,
 * which lets Java callers use the Kotlin class.
 */
package app.providers;

import android.content.Context;

import app.upload.AutoBackupUploadManager;

/**
 * Provides the automatic-backup upload queue to the dependency graph.
 */
public final class UploadManagerFactory {
    public static AutoBackupUploadManager create(Context context) {
        return AutoBackupUploadManager.Companion.getInstance(context);
    }
}
