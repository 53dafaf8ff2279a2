/*
 * Registers ReactNativeAudioPlayerView as the React component of that name. The manager creates
 * one view per themed context and passes the src prop's id and items to it. It calls connect after
 * each batch of prop updates and releases the view when React drops it. Three direct events are
 * declared, each registered under its own name.
 */
package com.selrovik.reactnative.audioplayer.react

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.selrovik.reactnative.audioplayer.models.PlayerEvent

class ReactNativeAudioPlayerViewManager : SimpleViewManager<ReactNativeAudioPlayerView>() {
    /**
     * Keys read from the src map in setSrc; both must be present.
     */
    private val PROP_SRC_ID = "id"
    private val PROP_SRC_ITEMS = "items"

    private val REACT_CLASS = "ReactNativeAudioPlayerView"

    override fun getName(): String {
        return REACT_CLASS
    }

    override fun createViewInstance(themedReactContext: ThemedReactContext): ReactNativeAudioPlayerView {
        return ReactNativeAudioPlayerView(themedReactContext)
    }

    /** The view is unmounted: its observers, position poller and host listener are released. */
    override fun onDropViewInstance(view: ReactNativeAudioPlayerView) {
        super.onDropViewInstance(view)
        // The context is the ThemedReactContext given to createViewInstance, which lets the cast
        // below succeed, and unregistering stops host callbacks reaching a dropped view.
        view.onHostDestroy()
        (view.context as ThemedReactContext).removeLifecycleEventListener(view)
    }

    override fun onAfterUpdateTransaction(view: ReactNativeAudioPlayerView) {
        super.onAfterUpdateTransaction(view)
        // Runs after every prop batch, not only the first, so connect sees data already set by
        // setSrc in the same transaction.
        view.connect()
    }

    @ReactProp(name = "src")
    fun setSrc(view: ReactNativeAudioPlayerView?, src: ReadableMap?) {
        if (view != null) {
            // A null src, or one lacking id or items, throws NullPointerException through the
            // non-null assertions.
            val id = src!!.getString(PROP_SRC_ID)!!

            val items = src.getArray(PROP_SRC_ITEMS)!!

            view.setMediaData(id, items);
        }
    }

    /**
     * Each registrationName equals the event name, so JavaScript handlers use the same prop names.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
        return MapBuilder.of(
            PlayerEvent.ON_CLIENT_ACTION.title, MapBuilder.of("registrationName", PlayerEvent.ON_CLIENT_ACTION.title),
            PlayerEvent.ON_CLOSE.title, MapBuilder.of("registrationName", PlayerEvent.ON_CLOSE.title),
            PlayerEvent.ON_ERROR.title, MapBuilder.of("registrationName", PlayerEvent.ON_ERROR.title),
        )
    }
}
