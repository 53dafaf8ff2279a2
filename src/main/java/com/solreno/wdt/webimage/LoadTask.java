/*
 * Kotlin Function0 task that ImageEtagCache.load passes to Util.runBlockingOperation. invoke
 * rebuilds the cache from the JSON string that SaveTask wrote, then returns Unit.
 */
package com.solreno.wdt.webimage;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

// reads the etag entries back from the shared preferences
final class LoadTask extends Lambda<Object> implements Function0<Object> {
    final Context context;

    LoadTask(Context context) {
        super(0);
        this.context = context;
    }

    @Override
    public Object invoke() {
        this.restore();
        return Unit.INSTANCE;
    }

    private void restore() {
        // A missing preference yields an empty string, which Gson turns into null. That skips the
        // loop and leaves the fresh map empty.
        String entries = PreferenceManager.getDefaultSharedPreferences(context).getString("IMAGE_ETAG_PREFERENCE_KEY", "");
        Type entryToken = (new CacheTypeToken()).getType();
        ConcurrentHashMap<String, Pair<String, Long>>  hashMap = (ConcurrentHashMap)(new Gson()).fromJson(entries, entryToken);
        ImageEtagCache.setEntries(new ConcurrentHashMap());

        if (hashMap != null) {
            for(String key : hashMap.keySet()) {
                Pair<String,Long> entry = hashMap.get(key);
                // keep only entries from the last 30 days
                if (entry != null && entry.second > System.currentTimeMillis() / 1000 - 2592000) {
                    // Example in seconds: at now 3000000 the cutoff is 408000, so an entry stored
                    // at 500000 is kept and one stored at 400000 is dropped.
                    ImageEtagCache.getEntries().put(key, entry);
                }
            }
        }
    }
}
