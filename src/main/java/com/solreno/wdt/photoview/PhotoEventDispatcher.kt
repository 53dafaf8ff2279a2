/*
 * Sends ImageEvent objects through React Native's event dispatcher, each tagged with the one view
 * id last stored here.
 */
package com.solreno.wdt.photoview

import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.EventDispatcherImpl

class PhotoEventDispatcher(context: Context) : EventDispatcherImpl(context as ReactApplicationContext) {

    /**
     * Starts at 0, so events dispatched before setViewId carry id 0.
     */
    private var viewId = 0

    fun dispatchPhotoEvent(type: Int, payload: WritableMap? = null) {
        val event = ImageEvent(viewId, type)
        // A null payload leaves the event without data.
        payload?.let { event.setEventData(it) }
        dispatchEvent(event)
    }

    fun setViewId(viewId: Int) {
        this.viewId = viewId
    }
}
