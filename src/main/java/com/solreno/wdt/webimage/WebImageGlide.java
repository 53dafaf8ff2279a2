/*
 * Entry points that return Glide's request manager cast to WebImageRequestManager; each cast
 * throws ClassCastException unless Glide has been set up to create that subclass.
 */
package com.solreno.wdt.webimage;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bumptech.glide.Glide;

public final class WebImageGlide {

    public static WebImageRequestManager with(View view) {
        return (WebImageRequestManager) Glide.with(view);
    }

    public static WebImageRequestManager with(Activity activity) {
        return (WebImageRequestManager) Glide.with(activity);
    }

    public static WebImageRequestManager with(Context context) {
        return (WebImageRequestManager) Glide.with(context);
    }
}
