/*
 * Captures the full generic map type so that Gson in LoadTask can rebuild the ETag entries with
 * their Pair values.
 */
package com.solreno.wdt.webimage;

import android.util.Pair;

import java.util.concurrent.ConcurrentHashMap;

public final class CacheTypeToken extends com.google.gson.reflect.TypeToken<ConcurrentHashMap<String,Pair<String,Long>>> {
    CacheTypeToken() {
    }
}
