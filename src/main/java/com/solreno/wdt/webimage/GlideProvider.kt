/*
 * Both overloads forward to WebImageGlide.with and return its request manager, one for a view and
 * one for an activity.
 */
package com.solreno.wdt.webimage

import android.app.Activity
import android.view.View

/** The app's Glide request managers (WebImageGlide's), for the photo view. */
object GlideProvider {
    fun get(view: View): WebImageRequestManager = WebImageGlide.with(view)

    fun get(activity: Activity): WebImageRequestManager = WebImageGlide.with(activity)
}
