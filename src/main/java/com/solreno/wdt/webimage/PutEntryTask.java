/*
 * Task run by ImageEtagCache.put that records an ETag together with the current time in seconds.
 */
package com.solreno.wdt.webimage;

import android.util.Pair;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PutEntryTask extends Lambda<Object> implements Function0<Object> {
    final String key;
    final String value;

    PutEntryTask(String key, String value) {
        super(0);
        this.key = key;
        this.value = value;
    }

    @Override
    public Object invoke() {
        this.storeEntry();
        return Unit.INSTANCE;
    }

    private void storeEntry() {
        // An empty key or value leaves the map untouched, and null for either throws
        // NullPointerException. An existing key is overwritten, which also resets its age.
        if(key.length() > 0 && value.length() > 0) {
            Pair<String, Long> entry = new Pair<String, Long>(value, System.currentTimeMillis() / 1000);
            ImageEtagCache.getEntries().put(key, entry);
        }
    }
}
