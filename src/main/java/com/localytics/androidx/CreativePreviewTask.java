/*
 * Downloads a creative preview description as JSON on a background thread and hands it to a
 * callback on the main thread. The constructor builds the request URL once. doInBackground opens
 * the connection, decompresses the body when the server sends it gzip-encoded, and parses the text
 * that readStream returns. onPostExecute then delivers the parsed object, or null when any step
 * failed.
 */
package com.localytics.androidx;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

class CreativePreviewTask extends AsyncTask<Void, Void, JSONObject>
{
    private final String previewUrl;
    private final ResultCallback<JSONObject> callback;
    private           Logger       logger;


    CreativePreviewTask(String appSha, String campaignId, String creativeId, Logger logger,
                        ResultCallback<JSONObject> callback)
    {
        this.logger = logger;
        this.callback = callback;

        // The host prefix from ApiEndpoints goes directly before the dashboard host. The ids are
        // inserted without encoding, in the order campaign, creative, app sha.
        previewUrl = String.format("%sdashboard.localytics.com/interact/creative_preview?campaign_id=%s&creative_id=%s&app_sha=%s",
                                   ApiEndpoints.getHostPrefix(), campaignId, creativeId, appSha);
    }

    /**
     * Reads the whole stream as UTF-8 line by line. readLine strips line terminators, so the lines
     * are joined with no separator; JSON whose breaks fall between tokens still parses the same.
     */
    private String readStream(InputStream is) throws IOException
    {
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            final StringBuilder sb = new StringBuilder();
            for (String line; (line = reader.readLine()) != null;)
            {
                sb.append(line);
            }

            return sb.toString();
        }
        finally
        {
            // The reader wraps the given stream, so closing it here also closes that stream,
            // including after a read failure.
            DeepLinkRouter.closeQuietly(reader, logger);
        }
    }

    @Override
    protected JSONObject doInBackground(Void... params)
    {
        HttpURLConnection connection = null;

        try
        {
            final Proxy proxy = LocalyticsManager.getInstance().getProxy();
            connection = UploadThread.createConnection(new URL(previewUrl), proxy, logger);

            // Both timeouts are 60000 ms, one minute each: one for connecting and one for waiting
            // on data.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(false);
            connection.setUseCaches(false);
            connection.addRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Accept-Encoding", "gzip");

            final InputStream inputStream = connection.getInputStream();
            final String json;
            // The gzip and x-gzip content encodings are both decompressed; any other encoding, or
            // none, is read as plain text.
            if (!"gzip".equals(connection.getHeaderField("Content-Encoding")) && !"x-gzip".equals(connection.getHeaderField("Content-Encoding")))
            {
                json = readStream(inputStream);
            }
            else
            {
                final GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
                json = readStream(gzipInputStream);
            }

            return new JSONObject(json);
        }
        catch (Exception e)
        {
            // Any failure ends up here and yields null rather than an exception, whether it comes
            // from building the URL, from the network or from malformed JSON.
            logger.log(Logger.LogLevel.ERROR, "An error occurred while downloading In-App meta data. Failing to show campaign.", e);

            return null;
        }
        finally
        {
            // connection stays null when creating it threw, so disconnect is only called on a
            // connection that exists.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject json)
    {
        // Runs on the main thread. The callback receives null on failure and must handle that
        // case.
        callback.onResult(json);
    }
}
