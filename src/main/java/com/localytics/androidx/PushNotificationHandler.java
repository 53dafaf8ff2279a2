package com.localytics.androidx;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Class for handling push received logic. After a push is received, this class handles how a user will actually see/interact with the
 * push. This also gives subclasses a central point to override the functionality for push received
 *
 */
class PushNotificationHandler extends CampaignHandlerBase {
    protected final CampaignStore store;
    /**
     * A CampaignTracker used for both log output and campaign tagging.
     */
    protected CampaignTracker logger;

    public PushNotificationHandler(final LocalyticsStorage localyticsStorage, final CampaignStore store, CampaignTracker logger) {
        super(localyticsStorage);
        this.store = store;
        this.logger = logger;
    }

    // Android allows you to use raw resources such as sounds in your notifications through the "android.resource" scheme.
    private Uri buildRawResourceUri(String rawResourceName) {
        if (TextUtils.isEmpty(rawResourceName)) {
            return null;
        }
        String sourceName = rawResourceName.contains(".") ? rawResourceName.substring(0, rawResourceName.indexOf(".")) : rawResourceName;
        return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE).authority(storage.getContext().getPackageName())
                .appendPath("raw").appendPath(sourceName).build();
    }

    /**
     * The campaign id serves both as the notification id and as the content intent's request code.
     * A later push with the same id replaces the notification and its intent extras.
     */
    private void showNotification(NotificationCampaign campaign, Bundle extras, Bitmap richPushIcon) {
        Context context = storage.getContext();

        CharSequence applicationName = PackageHelper.getApplicationName(context, logger);
        int drawable = AppResources.getNotificationSmallIcon(context);
        String title = campaign.getTitle();
        if (!TextUtils.isEmpty(title)) {
            applicationName = title;
        }
        // The cast keeps only the low 32 bits, so ids that differ only above them collide.
        PendingIntent contentIntent = createContentIntent(context, extras, (int) campaign.getCampaignId());
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 the channel must exist before notify, or the notification is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(notificationManager, campaign);
        }

        // Build notification
        NotificationCompat.Builder n = new NotificationCompat.Builder(context, campaign.getChannelId())
                .setSmallIcon(drawable)
                .setContentTitle(applicationName)
                .setContentIntent(contentIntent).setAutoCancel(true);

        // Create action buttons for a push with actions
        for (int i = 0; i < campaign.getActions().size(); ++i) {
            NotificationAction a = campaign.getActions().get(i);
            n.addAction(a.buildAction(context, extras, i + 1));
        }

        // Custom Sound = custom sound if specified
        // else = default notification sound
        // NOTE : this is only applied SDK < 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Uri soundUri = buildRawResourceUri(campaign.getSoundFilename());
            if (soundUri != null) {
                n.setSound(soundUri);
                // Default = lights and vibrate are default, sound is set
                n.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            } else {
                // Default = everything is DEFAULT
                n.setDefaults(Notification.DEFAULT_ALL);
            }
        }

        String publicMessage = extras.getString("ll_public_message");

        if (!TextUtils.isEmpty(publicMessage)) {
            // The public version is built from the builder at this point and carries the public
            // message. It must be built before the summary below overwrites the text and style.
            n.setPublicVersion(n.setContentText(publicMessage).setStyle(new NotificationCompat.BigTextStyle().bigText(publicMessage)).build());
        }
        String summary = campaign.getMessage();
        // A null message becomes "", which also suppresses the summary text on the picture style.
        if (summary == null) {
            summary = "";
        }
        n.setContentText(summary)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(summary));

        if (richPushIcon != null) {
            NotificationCompat.BigPictureStyle richPushStyle = new NotificationCompat.BigPictureStyle()
                    .bigPicture(richPushIcon)
                    .bigLargeIcon((Bitmap) null);
            if (!TextUtils.isEmpty(summary)) {
                richPushStyle.setSummaryText(summary);
            }
            n.setLargeIcon(richPushIcon).setStyle(richPushStyle);
        }
        // The customizer may return a different builder, and whatever it returns is built as is.
        if (campaign instanceof PlacesCampaign) {
            PlacesCampaign placesCampaign = (PlacesCampaign) campaign;
            n = NotificationCustomizer.getInstance().customizePlacesNotification(n, placesCampaign);
        } else if (campaign instanceof PushCampaign) {
            PushCampaign pushCampaign = (PushCampaign) campaign;
            n = NotificationCustomizer.getInstance().customizePushNotification(n, pushCampaign);
        }

        Notification notification = n.build();
        logger.tagNotificationShown(campaign);
        // Logs whether the customizer kept the content intent created above.
        logNotification(notification, contentIntent);
        notificationManager.notify((int) campaign.getCampaignId(), notification);
    }

    @TargetApi(26)
    private void createChannel(NotificationManager notificationManager, final NotificationCampaign campaign) {
        final String channelId = campaign.getChannelId();
        // An existing channel is left as it is unless the campaign customizes it. Customized
        // campaigns always call createNotificationChannel again.
        if (notificationManager.getNotificationChannel(channelId) != null && !campaign.isChannelCustomized()) {
            return;
        }

        // An uncustomized channel uses its id as the visible name.
        final String channelName = campaign.isChannelCustomized() ? campaign.getChannelName(storage) : channelId;

        final NotificationChannel channel = new NotificationChannel(channelId,
                channelName,
                campaign.getChannelImportance(storage));

        final String description = campaign.getChannelDescription(storage);
        if (campaign.isChannelCustomized() && !TextUtils.isEmpty(description)) {
            channel.setDescription(description);
        }

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * FLAG_UPDATE_CURRENT with the same request code reuses the existing PendingIntent and
     * replaces its extras.
     */
    static PendingIntent createContentIntent(Context context, Bundle extras, int notificationId) {
        Intent intent = new Intent(context, PushTrackingActivity.class);
        intent.putExtras(extras);

        return PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void logNotification(Notification notification, PendingIntent contentIntent) {
        boolean isSameIntent = contentIntent.equals(notification.contentIntent);
        logger.log(Logger.LogLevel.VERBOSE,
                String.format("The notification returned by the user contains %s content intent",
                        isSameIntent ? "the same" : "a different"));
        logger.log(Logger.LogLevel.VERBOSE, notification.toString());
    }

    /**
     * Downloads the image associated with this push and generates a notification with it
     *
     * @param campaign    Push which has the rich push info
     * @param extras      bundle containing all the other information from your broadcast receiver
     */
    void handleRichPush(NotificationCampaign campaign, Bundle extras) {
        // The image is read over the network on the calling thread. Any failure falls back to a
        // notification without the image.
        Bitmap richPushBitmap = null;

        if (!TextUtils.isEmpty(campaign.getAttachmentUrl())) {
            try {
                logger.tagRichPushDownloadStarted(campaign);
                URL richPushUrl = new URL(campaign.getAttachmentUrl());
                URLConnection conn = UploadThread.createConnection(richPushUrl, storage.getProxy(), logger);
                InputStream in = conn.getInputStream();
                // decodeStream returns null for data it cannot decode, without throwing. The check
                // below handles that null.
                richPushBitmap = BitmapFactory.decodeStream(in);
                logger.tagRichPushDownloadSucceeded(campaign);
            } catch (Exception e) {
                // Something prevented us from being able to show the attached image.
                // Fall back to showing normal push.
                logger.logException(Logger.LogLevel.ERROR, "Exception while handling rich push. Falling back to showing normal push.", e);
                logger.tagRichPushDownloadFailed(campaign, e);
            }
        }

        // A push with neither text nor a usable image is dropped.
        if (!campaign.hasText() && richPushBitmap == null) {
            logger.log(Logger.LogLevel.ERROR, "Unable to show notification - must have text or an image.");
        } else {
            showNotification(campaign, extras, richPushBitmap);
        }
    }

    /**
     * Handle any intent that the push message is sending.
     * Will be triggered when the user takes action on push notification.
     *
     * @param intent   Received from PushTrackingActivity
     * @param campaign The received push notification
     */
    void handleIntent(Intent intent, NotificationCampaign campaign) {
        // Order of handling: a wallet id opens the deep link, a micro-intent is tried with the
        // deep link as fallback, and otherwise the deep link is opened. The app is launched only
        // when that deep link fails to open.
        String fallback = intent.getStringExtra("ll_deep_link_url");
        String walletID = intent.getStringExtra("ll_wallet");
        String microIntent = intent.getStringExtra("ll_mi_deep_link_url");
        if (!TextUtils.isEmpty(walletID)) {
            DeepLinkRouter.openDeepLink(storage.getContext(), fallback, Intent.FLAG_ACTIVITY_NEW_TASK, campaign, intent.getExtras(), logger);
        } else if (!TextUtils.isEmpty(microIntent)) {
            //Micro-intent exists, try to load it directly and fallback to the fallback url if an error occurs
            DeepLinkRouter.openMicroIntent(storage, microIntent, fallback, intent, Intent.FLAG_ACTIVITY_NEW_TASK, campaign, intent.getExtras(), logger);
        } else if (!DeepLinkRouter.openDeepLink(storage.getContext(), fallback, Intent.FLAG_ACTIVITY_NEW_TASK, campaign, intent.getExtras(), logger)) {
            DeepLinkRouter.launchApp(storage, intent, campaign, logger);
        }
    }
}
