/*
 * Streams geofence definitions from a URL and reports each one to a callback as soon as it is
 * parsed, without holding the whole list in memory. readUrl opens the connection, chooses gzip or
 * plain decoding, runs a ReaderCallback on the reader and then closes it. fetchGeofences supplies
 * a callback that walks the tokens of a document shaped as {"geofences": [ {...}, ... ] and hands
 * each object to parseGeofence, which builds a GeofenceRegion. The boolean result reports whether
 * the array was well formed, and geofences emitted before a problem stay delivered.
 */
package com.localytics.androidx;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

class GeofenceDownloader
{
    private interface ReaderCallback
    {
        public void read(InputStreamReader inputStreamReader) throws IOException;
    }

    // Try to read in the geofences
    // If there is an unexpected error, returns false.
    static boolean fetchGeofences(String url, final ResultCallback<GeofenceRegion> callback, final Logger logger) throws IOException
    {
        // The anonymous callback can only capture final locals, so this holder carries the parse
        // outcome out. readUrl calls the callback synchronously, so the value is set before it is
        // read at the end.
        final AtomicBoolean success = new AtomicBoolean(true);

        readUrl(url, logger, new ReaderCallback()
        {
            @Override
            public void read(InputStreamReader inputStreamReader) throws IOException
            {
                // The header check below requires "geofences" to be the first key of the top-level
                // object; any other key order gives result false and delivers no geofences.
                final JsonTokenizer tokenizer = new JsonTokenizer(inputStreamReader);

                // Read in the start of a json response, up to the opening of the "geofences" array
                boolean result = tokenizer.next()
                                 && tokenizer.isType(JsonTokenizer.TokenType.START_OBJECT)
                                 && tokenizer.next()
                                 && tokenizer.isTypeWithValue(JsonTokenizer.TokenType.STRING, "geofences")
                                 && tokenizer.next()
                                 && tokenizer.isType(JsonTokenizer.TokenType.COLON)
                                 && tokenizer.next()
                                 && tokenizer.isType(JsonTokenizer.TokenType.START_ARRAY);

                // While we aren't at the end of the array try to decode each json geofence.
                // If we mark that a geofence was malformed break from the loop
                boolean foundMoreGeofences = true;

                // An empty array passes: the token after START_ARRAY is END_ARRAY, the loop body
                // never runs, and result stays true. The loop also stops, without changing result,
                // on an element that is not an object.
                while (result && foundMoreGeofences && tokenizer.next() && tokenizer.isType(JsonTokenizer.TokenType.START_OBJECT))
                {
                    final Map<String, Object> map = tokenizer.readObject();

                    if (map != null)
                    {
                        // The geofence is reported before the separator is checked, so it is
                        // delivered even if the token after it proves invalid.
                        parseGeofence(map, callback);
                        result &= tokenizer.next();
                        // A comma means another element follows. Otherwise the token must close
                        // the array, or result becomes false and the loop ends.
                        foundMoreGeofences = tokenizer.isComma();
                        result &= (foundMoreGeofences || tokenizer.isType(JsonTokenizer.TokenType.END_ARRAY));
                    }
                    else
                    {
                        result = false;
                    }
                }

                success.set(result);
            }
        });

        // Reports only whether the token structure was valid; exceptions thrown while building a
        // geofence propagate to the caller instead.
        return success.get();
    }

    /**
     * A missing place_id or radius, or any field of another type than the casts expect, throws out
     * through fetchGeofences. Numbers must arrive as Double, and place_id and radius are
     * truncated, so a radius of 150.7 becomes 150.
     */
    private static void parseGeofence(Map<String, Object> map, ResultCallback<GeofenceRegion> callback)
    {
        final GeofenceRegion.Builder geofenceBuilder = new GeofenceRegion.Builder();

        geofenceBuilder.setPlaceId(((Double)map.get("place_id")).longValue())
                       .setUniqueId((String)map.get("identifier"))
                       .setLatitude((Double)map.get("latitude"))
                       .setLongitude((Double)map.get("longitude"))
                       .setRadius(((Double)map.get("radius")).intValue())
                       .setName((String)map.get("name"))
                       .setEnterAnalyticsEnabled((Boolean)map.get("enter_analytics_enabled"))
                       .setExitAnalyticsEnabled((Boolean)map.get("exit_analytics_enabled"))
                       .setAttributes((Map)map.get("attributes"));
        GeofenceRegion geofence = geofenceBuilder.build();

        // build may return null, and such an entry is skipped without notice.
        if (geofence != null)
        {
            callback.onResult(geofence);
        }
    }

    private static void readUrl(String url, Logger logger, ReaderCallback callback) throws IOException
    {
        final URL urlToMake = new URL(url);
        // The cast assumes an http or https URL; another scheme fails the cast with
        // ClassCastException.
        final HttpURLConnection connection = (HttpURLConnection)urlToMake.openConnection();

        connection.setRequestProperty("Accept-Encoding", "gzip");
        InputStreamReader inputStreamReader = null;

        try
        {
            // Only the exact gzip encoding is decompressed, and it is read as UTF-8. Any other
            // response is read with the platform default charset.
            if ("gzip".equals(connection.getContentEncoding()))
            {
                final GZIPInputStream inputStream = new GZIPInputStream(connection.getInputStream());
                inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            }
            else
            {
                inputStreamReader = new InputStreamReader(connection.getInputStream());
            }

            callback.read(inputStreamReader);
        }
        finally
        {
            // The reader is null if obtaining the stream threw. Otherwise closing it also closes
            // the underlying decompression and connection streams.
            DeepLinkRouter.closeQuietly(inputStreamReader, logger);
        }
    }
}
