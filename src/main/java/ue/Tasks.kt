/*
 * Exposes one shared Runner to Java as a static field (through @JvmField), and its periodic run
 * only delegates to CameraBackupScanner.checkAutoBackup.
 */
package ue

import android.content.Context
import app.media.CameraBackupScanner

/**
 * The app's periodic work: the automatic backup's camera-roll check, the same one the backup
 * alarm and a connected charger start.
 */
object Tasks {
    class Runner {
        fun runPeriodicTasks(context: Context) = CameraBackupScanner.checkAutoBackup(context)
    }

    @JvmField
    val runner = Runner()
}
