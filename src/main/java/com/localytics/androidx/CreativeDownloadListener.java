package com.localytics.androidx;

/**
 * Receives callbacks from creative download tasks.
 */
interface CreativeDownloadListener
{
    /**
     * Callback for when a creative asset has downloaded.
     * @param creativeDownloadTask The ICreativeDownloadTask which completed downloading the creative asset.
     */
    void onDownloadCompleted(ICreativeDownloadTask creativeDownloadTask);

    /**
     * Callback for when a creative asset has failed to download.
     * @param creativeDownloadTask The ICreativeDownloadTask which failed to download the creative asset.
     */
    void onDownloadFailed(ICreativeDownloadTask creativeDownloadTask);
}
