/*
 * Displays an in-app campaign as a dialog, downloading its creative first when it is not already
 * stored locally. createBackgroundQueue starts a dedicated background-priority thread whose looper
 * drives a CreativeDownloadQueue. showInAppCampaign derives local and remote paths from the
 * campaign and rule ids, converts the campaign into an InAppCampaign, and wraps dialog creation in
 * a runnable. That runnable either runs at once or is handed to the queue to run after the
 * download. Errors in either stage are logged and nothing is shown.
 */
package com.localytics.androidx;

import android.app.FragmentManager;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

class InAppMessageDisplay
{
    /**
     * Creates a background queue for processing in app messages
     *
     * @return a new queue instance
     */
    static CreativeDownloadQueue createBackgroundQueue(String tag)
    {
        // Each call starts a new thread named by tag. The Handler built on its looper makes queued
        // work run on that thread rather than on the caller's.
        final HandlerThread queueThread = new HandlerThread(tag, Process.THREAD_PRIORITY_BACKGROUND);
        queueThread.start();
        final Handler handler = new Handler(queueThread.getLooper());
        return new CreativeDownloadQueue(LocalyticsManager.getInstance(), handler, SessionLogger.forDelegate(LocalyticsManager.getInstance()));
    }

    /**
     * Shows an in app campaign
     *
     * @param campaign the campaign to display
     * @param queue the background queue for doing work
     * @param fragmentManagerCallable a function that returns the fragment manager that the dialog should be attached to
     * @param dismissListener a listener that is handed to the dialog
     */
    static void showInAppCampaign(final InAppCampaignData campaign, final CreativeDownloadQueue queue, final Callable<FragmentManager> fragmentManagerCallable, final InAppDismissListener dismissListener)
    {
        final LocalyticsDelegate localyticsSession = LocalyticsManager.getInstance();
        final SessionLogger locallyticsListener = SessionLogger.forDelegate(localyticsSession);
        
        try
        {
            final int adId = campaign.getCampaignId();
            // The rule id is turned into a string for the path helpers, so rule 42 becomes "42".
            // It is parsed back to an int when the download entry is built.
            final String ruleIdString = Integer.toString(campaign.getRuleId());
            final String filename = CreativeFiles.getFilename(campaign.getCreativeUrl(), campaign);
            // Whether the creative filename ends in .zip selects the form of the local download
            // path.
            final String localZipFilePath = CreativePaths.getLocalZipPath(adId, ruleIdString, filename.endsWith(".zip"), localyticsSession);
            final String url = CreativePaths.getRemoteUrl(adId, ruleIdString);
            final String localLoadPath = "file://" + CreativePaths.getLocalHtmlPath(adId, ruleIdString, localyticsSession);
            final String localBaseUrlPath = CreativePaths.getLocalBasePath(adId, ruleIdString, localyticsSession);
            final Point dimensions = campaign.getDisplaySize();

            // These values travel with the campaign into its display: where the creative HTML and
            // its base directory live, and the display width and height as decimal strings.
            final Map<String, String> remoteData = new HashMap<>();
            remoteData.put("html_url", localLoadPath);
            remoteData.put("base_path", localBaseUrlPath);
            remoteData.put("display_width", Integer.toString(dimensions.x));
            remoteData.put("display_height", Integer.toString(dimensions.y));

            final InAppCampaign inApp = campaign.toInAppCampaign(localLoadPath, remoteData, localyticsSession.getCustomerId(), localyticsSession.getInstallationId());

            // Display work sits in this runnable because it may run later, after the download
            // finishes. For that reason it has its own catch instead of relying on the outer try.
            final Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        final InAppConfiguration inAppInitialConfiguration = new InAppConfiguration(inApp, localyticsSession.getCurrentActivity(), localyticsSession, locallyticsListener);
                        // The dialog is built with the configuration the hub returns, not with the
                        // initial one.
                        final InAppConfiguration configuration = InAppListenerHub.getInstance().applyConfiguration(inApp, inAppInitialConfiguration);
                        final InAppDialogFragment dialog = InAppDialogFragment.newInstance(inApp, configuration);

                        dialog.setDismissListener(dismissListener);
                        // The fragment manager is fetched only at show time, so the callable
                        // yields whichever manager is current when the dialog actually appears.
                        dialog.show(fragmentManagerCallable.call(), "marketing_dialog");
                    }
                    catch (Exception e)
                    {
                        locallyticsListener.log(Logger.LogLevel.ERROR, "Exception while displaying in app", e);
                    }
                }
            };

            // When the creative is already on disk, the dialog is shown synchronously on the
            // calling thread.
            if (queue.isCreativeDownloaded(adId, ruleIdString))
            {
                runnable.run();
            }
            else
            {
                if (ApiEndpoints.isDevelopmentMode())
                {
                    // In development mode, a short toast explains the delay before the campaign
                    // appears.
                    Toast.makeText(localyticsSession.getAppContext(), "Downloading the campaign...\nIt'll be shown in a few seconds.", Toast.LENGTH_SHORT).show();
                }
                List<CreativeDownload> callables = new ArrayList<CreativeDownload>(1);
                CreativeDownload inAppEntry = new CreativeDownload(Integer.valueOf(ruleIdString), filename, localZipFilePath, filename, localBaseUrlPath, url);
                // The runnable is attached to the single download entry and is also passed to the
                // queue as the completion action for the batch.
                inAppEntry.setOnComplete(runnable);
                callables.add(inAppEntry);
                queue.downloadCreatives(callables, runnable);
            }
        }
        catch (Exception e)
        {
            // Failures while computing paths or converting the campaign end here, so neither the
            // download nor the display happens.
            locallyticsListener.log(Logger.LogLevel.ERROR, "Exception while displaying in app", e);
        }
    }
}
