/*
 * Looks up the advertising id off the main thread, then passes it, or null, to the web view
 * manager on the main thread.
 */
package com.localytics.androidx;

import android.content.Context;
import android.os.AsyncTask;

final class WebViewUrlLoadTask extends AsyncTask<Context, Void, AdvertisingInfoFetcher.Info>
{
    private final MarketingWebViewManager webViewManager;

    WebViewUrlLoadTask(MarketingWebViewManager webViewManager)
    {
        this.webViewManager = webViewManager;
    }

    @Override
    protected AdvertisingInfoFetcher.Info doInBackground(Context... params)
    {
        // execute must be given a context; called with none, this index throws.
        final Context context = params[0];

        AdvertisingInfoFetcher.Info result = null;

        // When the privacy opt-out is set, no lookup happens and the result stays null.
        if (context != null && !LocalyticsManager.getInstance().isPrivacyOptedOut())
        {
            result = AdvertisingInfoFetcher.fetch(context);
        }

        return result;
    }

    @Override
    protected void onPostExecute(AdvertisingInfoFetcher.Info result)
    {
        // Limited ad tracking clears the id the same way as a failed or absent lookup.
        if (result == null || result.limitAdTracking || result.id == null)
        {
            webViewManager.setAdvertisingId(null);
        }
        else
        {
            webViewManager.setAdvertisingId(result.id);
        }
    }
}
