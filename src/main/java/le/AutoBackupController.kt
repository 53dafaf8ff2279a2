/*
 * start makes sure the channel exists, builds an ongoing notice and promotes the service with it,
 * and stop takes the notice down. Java reaches the shared controller through the static instance
 * field.
 */
package le

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.selrovik.keystone.android.upload.model.AppData

/**
 * Keeps the upload service in the foreground while the automatic backup runs, with a notice that
 * opens the app.
 */
class AutoBackupController {

    fun start(service: Service, appData: AppData) {
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists only updates its name, so repeated starts are
        // harmless; the channel must exist before the notice is posted.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, appData.appName, NotificationManager.IMPORTANCE_LOW))
        // FLAG_IMMUTABLE fits because the intent never changes, and Android 12 and later require a
        // mutability flag.
        val intent = PendingIntent.getActivity(
            service, 0, Intent(service, appData.activityClass), PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(service, CHANNEL_ID)
            .setContentTitle(appData.appName)
            .setSmallIcon(appData.appIcon)
            .setContentIntent(intent)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOngoing(true)
            .build()
        // Id 1 on the same channel id that UploadNotifier uses with id 2, so the two notices never
        // replace each other.
        service.startForeground(NOTIFICATION_ID, notification)
    }

    fun stop(service: Service) {
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    }

    companion object {
        private const val CHANNEL_ID = "my_cloud"
        private const val NOTIFICATION_ID = 1

        @JvmField
        val instance = AutoBackupController()
    }
}
