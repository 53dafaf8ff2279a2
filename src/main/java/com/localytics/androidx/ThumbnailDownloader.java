/*
 * Downloads campaign thumbnails through the inherited BaseDownloader logic. When a download
 * completes, it builds a THUMBNAIL_DOWNLOADED intent carrying the campaign id.
 */
package com.localytics.androidx;

import android.content.Intent;
import android.os.Handler;

import java.util.List;
import java.util.Map;

class ThumbnailDownloader extends BaseDownloader {

    ThumbnailDownloader(final LocalyticsStorage storage, final Handler mainHandler,
            final CampaignTracker campaignTracker) {
        // Convenience constructor that supplies a new DownloadClient.
        this(storage, mainHandler, new DownloadClient(),
                campaignTracker);
    }

    ThumbnailDownloader(final LocalyticsStorage storage, final Handler mainHandler,
            final DownloadClient picasso, final CampaignTracker campaignTracker) {
        super(storage, mainHandler, picasso, campaignTracker);
    }

    @Override
    protected void onDownloadComplete(final UploadParams uploadParams) {

        long campaignId = uploadParams.getCampaignId();

        Intent intent = new Intent("com.localytics.intent.action.THUMBNAIL_DOWNLOADED");
        // The campaign id goes into the campaign_id extra as a long.
        intent.putExtra("campaign_id", campaignId);
        w0.a_2.b(storage.getAppContext()).d(intent);
    }

    void dispatchMessages(final List<Map<String, Object>> campaignsToThumbnailUrls) {
        // The campaign-to-URL maps go straight to download, with null as the second argument.
        super.download(campaignsToThumbnailUrls, null);
    }

}
