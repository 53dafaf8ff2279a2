package com.solreno.wdt.webimage;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import collections.m_2;

import rf.u_2;

// writes the etag entries to the shared preferences
final class SaveTask extends m_2 implements cg.a_2 {
    final Context context;

    SaveTask(Context context) {
        super(0);
        this.context = context;
    }

    @Override
    public Object invoke() {
        this.persist();
        return u_2.a;
    }


    /**
     * Writes the whole current map under the same key LoadTask reads. apply() writes
     * asynchronously.
     */
    private void persist()
    {
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("IMAGE_ETAG_PREFERENCE_KEY", (new Gson()).toJson(ImageEtagCache.getEntries())).apply();
    }
}
