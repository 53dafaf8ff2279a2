/*
 * Posts, replaces and removes the app's backup status notification. sendNotification does its work
 * on a new thread: with auto-backup off it removes the notification, with files pending it shows a
 * count, and at zero pending it shows a completion notice (a first-time variant once) and logs an
 * analytics event. Every notice is posted under the same ID, so each replaces the one before, and
 * each is built by createMyCloudBuilder, which sets up the channel on Android 8 and later. A
 * single shared instance is created lazily by getInstance.
 */
package com.selrovik.mycloud.backgroundjob.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.solreno.wdt.MainActivity;
import com.selrovik.mycloud.R;
import com.selrovik.mycloud.backgroundjob.analytics.AnalyticsUtil;
import com.selrovik.mycloud.backgroundjob.model.BackupSettings;
import com.selrovik.mycloud.backgroundjob.upload.NasType;

import timber.log.Timber;

public class LocalNotification {

    /**
     * One ID for progress, completed and interrupted notices alike; posting under it replaces
     * whatever is shown, and cancelling it removes any of them.
     */
    private int NOTIFICATION_ID = 10;
    private static final String CHANNEL_ID = "my_cloud";
    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed instance.
     */
    private static volatile LocalNotification instance = null;

    protected LocalNotification() {
    }

    public static LocalNotification getInstance() {
        // The outer check avoids taking the lock once the instance exists; the inner one stops two
        // threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (LocalNotification.class) {
                if (instance == null) {
                    instance = new LocalNotification();
                }
            }
        }
        return instance;
    }

    public void sendNotification(final Context context, final int pendingCount,
                                 final String session, final int sessionCount, final NasType nasType) {
        // Each call starts its own thread, so settings reads and posting happen off the caller's
        // thread, and two quick calls may finish in either order.
        Thread notifyThread = new Thread(new Runnable() {
            public void run() {
                try {
                    LocalNotification localNotification = LocalNotification.getInstance();
                    if (!BackupSettings.isEnableAutoBackup(context)) {
                        localNotification.removeNotification(context);
                    } else {
                        // The count is prefixed to the configured text, e.g. pendingCount 3 gives
                        // "3 " followed by that text.
                        String message = pendingCount + " " + BackupSettings.getNotificationText(context);
                        Timber.d("*************************");
                        Timber.d(message);
                        Timber.d("#########################");

                        if (pendingCount == 0) {
                            boolean firstBackupCompleted = BackupSettings.getAutoBackupFirstTimeCompleted(context);
                            // The first-time flag is stored before the notice is posted, so every
                            // later completion takes the plain branch.
                            if (!firstBackupCompleted) {
                                // First completion callout
                                BackupSettings.setAutoBackupFirstTimeCompleted(true, context);
                                completedNotification(context, true);
                            } else {
                                completedNotification(context, false);
                            }
                            // Send Analytics
                            AnalyticsUtil.sendAnalyticsLog(context, "ANDROID_A: UPLOAD_END", "Auto Backup Completed", "", session, sessionCount, true, nasType);
                        } else {
                            localNotification.createNotification(context, message);
                        }
                    }
                } catch (Exception e) {
                    // Logging ends the worker thread; an uncaught exception would end the app.
                    Timber.e("notifyUser.onRun() " + e.getMessage());
                }
            }
        });
        notifyThread.start();
    }

    public void createNotification(Context context, String message) {
        // The PROGRESS extra tells MainActivity which notice was tapped; request code 0 keeps this
        // PendingIntent separate from the code 1 used by the completed and interrupted notices.
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("LOCAL_NOTIFICATION_TYPE", "PROGRESS");
        PendingIntent activity = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = createMyCloudBuilder(context);
        builder.setContentText(message);
        builder.setContentIntent(activity);
        Notification myNotification = builder.build();
        // Assigning rather than OR-ing replaces any flags build() set, leaving only auto-cancel so
        // a tap dismisses the notice.
        myNotification.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mManager.notify(NOTIFICATION_ID, myNotification);
    }

    public void completedNotification(Context context, boolean firstTime) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("LOCAL_NOTIFICATION_TYPE", "COMPLETED");
        // Completed and interrupted notices share request code 1 with the same target activity, so
        // they resolve to one PendingIntent; FLAG_UPDATE_CURRENT makes the newest notice's type
        // extra replace the older one.
        PendingIntent activity = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = createMyCloudBuilder(context);
        // The first completion gets its own title and BigTextStyle, so the longer text can be
        // expanded rather than cut to one line.
        if (firstTime) {
            builder.setContentTitle(BackupSettings.getNotificationFirstCompletedTitle(context));
            String message = BackupSettings.getNotificationFirstCompletedText(context);
            builder.setStyle(new Notification.BigTextStyle()
                    .bigText(message));
            builder.setContentText(message);
        } else {
            builder.setContentText(BackupSettings.getNotificationCompletedText(context));
        }
        builder.setContentIntent(activity);
        Notification myNotification = builder.build();
        myNotification.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mManager.notify(NOTIFICATION_ID, myNotification);
    }

    public void interruptedNotification(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("LOCAL_NOTIFICATION_TYPE", "INTERRUPTED");
        PendingIntent activity = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = createMyCloudBuilder(context);
        builder.setContentTitle(BackupSettings.getNotificationInterruptedTitle(context));
        builder.setContentText(BackupSettings.getNotificationInterruptedText(context));
        builder.setContentIntent(activity);
        Notification myNotification = builder.build();
        myNotification.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mManager.notify(NOTIFICATION_ID, myNotification);
    }

    /**
     * Since all notices share one ID, this clears whichever is currently shown.
     */
    public void removeNotification(Context context) {
        NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mManager.cancel(NOTIFICATION_ID);
    }

    private Notification.Builder createMyCloudBuilder(Context context) {
        Notification.Builder builder;
        // From Android 8 on, a notification is shown only on a channel: the app's one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Called on every build; creating a channel whose ID already exists keeps its
            // user-visible settings such as importance, so this is not a reset.
            mManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, BackupSettings.getNotificationTitleName(context), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setContentTitle(BackupSettings.getNotificationTitleName(context));
        builder.setSmallIcon(R.drawable.ic_stat_onesignal_default);
        // Auto-cancel set on the builder; callers also force the same flag after build().
        builder.setAutoCancel(true);
        return builder;
    }
}
