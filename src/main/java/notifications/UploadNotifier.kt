/*
 * showNotification makes sure the channel exists, builds a PendingIntent for activityClass with
 * the optional extras, and posts the notice under one fixed id, so each call replaces the last
 * notice; dismiss cancels that id.
 */
package notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.selrovik.keystone.android.upload.model.AutoSettingsStore

/**
 * The WorkManager uploads' status notice (backup stopped, root folder not found): a tap opens the
 * given activity with the given extras.
 */
object UploadNotifier {
    private const val CHANNEL_ID = "my_cloud"
    /**
     * AutoBackupController's foreground notice uses id 1 on the same channel id, so the two
     * notices never replace each other.
     */
    private const val NOTIFICATION_ID_BACKUP = 2

    fun showNotification(
        context: Context,
        activityClass: Class<*>,
        appIcon: Int,
        notificationBody: String?,
        notificationTitle: String?,
        bundle: Bundle?
    ) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Named from AutoSettingsStore's title, or empty when it has none; creating an existing
        // channel only updates its name.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, AutoSettingsStore.getNotificationTitleName(context) ?: "", NotificationManager.IMPORTANCE_LOW)
        )
        val intent = Intent(context, activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        bundle?.let { intent.putExtras(it) }
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(notificationTitle ?: AutoSettingsStore.getNotificationTitleName(context))
            .setContentText(notificationBody)
            .setSmallIcon(appIcon)
            .setContentIntent(pendingIntent)
            .build()
        // FLAG_AUTO_CANCEL makes a tap remove the notice.
        notification.flags = Notification.FLAG_AUTO_CANCEL
        manager.notify(NOTIFICATION_ID_BACKUP, notification)
    }

    fun dismiss(context: Context) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID_BACKUP)
    }
}
