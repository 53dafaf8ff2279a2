/*
 * Holds image ETags per key, each with the time in seconds when it was stored, as one static map
 * shared by the load, save, put and remove tasks. Those four go through Util.runBlockingOperation
 * with the single shared mutex, while getEtag, isExpired and clear touch the map without it. load
 * replaces the map from preferences, so entries put since the last save are discarded by a later
 * load.
 */
package com.solreno.wdt.webimage;

import android.content.Context;
import android.util.Pair;

import java.util.concurrent.ConcurrentHashMap;

import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

import app.media.Util;

public final class ImageEtagCache {
    public static final ImageEtagCache INSTANCE = new ImageEtagCache();
    private static Mutex mutex = MutexKt.Mutex(false);

    private ImageEtagCache() {}

    private static ConcurrentHashMap<String, Pair<String,Long>> entries = new ConcurrentHashMap<String, Pair<String, Long>>();

    public static void remove(String url){
        Util.INSTANCE.runBlockingOperation(mutex, new RemoveEntryTask(url));
   }

    public static void clear() {
            entries = new ConcurrentHashMap<String, Pair<String, Long>>();
    }

    /**
     * Returns null when no entry exists. A stored empty ETag cannot occur, because PutEntryTask
     * skips empty values.
     */
    public static String getEtag(String url){
        Pair<String,Long> entry = ImageEtagCache.entries.get(url);
        String etag = null;
        if (entry == null){
            etag = null;
        } else {
            etag = entry.first;
        }

        return etag;
    }

    // entries older than ten minutes count as expired
    public static boolean isExpired(String url){
        Pair<String,Long> entry = ImageEtagCache.entries.get(url);

        boolean expired;
        if (entry != null) {
            // Times are in seconds. An entry stored at 1000 is expired at now 1700 (1000 < 1100),
            // but not at 1500 (1000 < 900 fails).
            expired = ((Number)entry.second).longValue() < System.currentTimeMillis() / (long)1000 - (long)600;
            return expired;
        }

        // A key with no entry counts as expired, so callers see it the same way as a stale one.
        expired = true;
        return expired;
    }

    public static void load(Context context) {
        Util.INSTANCE.runBlockingOperation(mutex, new LoadTask(context));
    }

    public static void put(String url, String etag) {
        Util.INSTANCE.runBlockingOperation(mutex, new PutEntryTask(url, etag));
    }

    public static void save(Context context) {
        Util.INSTANCE.runBlockingOperation(mutex, new SaveTask(context));
    }
    // region Properties

    public static final ConcurrentHashMap getEntries() {
        return ImageEtagCache.entries;
    }

    public static final void setEntries(ConcurrentHashMap map) {
        ImageEtagCache.entries = map;
    }

    // endregion
}
