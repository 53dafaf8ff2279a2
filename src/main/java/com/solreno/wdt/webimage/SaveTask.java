/*
 * Task run by ImageEtagCache.save. invoke stores the whole map as JSON and then returns Unit.
 */
package com.solreno.wdt.webimage;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

// writes the etag entries to the shared preferences
final class SaveTask extends Lambda<Object> implements Function0<Object> {
    final Context context;

    SaveTask(Context context) {
        super(0);
        this.context = context;
    }

    @Override
    public Object invoke() {
        this.persist();
        return Unit.INSTANCE;
    }


    private void persist()
    {
        // apply() updates memory at once and writes to disk in the background, so a failed write
        // is not reported here. LoadTask reads this same key back with CacheTypeToken.
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("IMAGE_ETAG_PREFERENCE_KEY", (new Gson()).toJson(ImageEtagCache.getEntries())).apply();
    }
}
