/*
 * Exposes updatePlaylist to JavaScript. The call converts the array of track maps into Track
 * objects and stores them in a companion-level list shared across the process, which other code
 * reads through getItemsArray. It then asks the music service, on the main thread, to apply the
 * update command, retrying every 300 ms until sendCommand reports success.
 */
package com.selrovik.reactnative.audioplayer.react

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.selrovik.reactnative.audioplayer.common.MusicServiceConnection
import com.selrovik.reactnative.audioplayer.models.Props
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.media.track.Track

class ReactNativeAudioPlayerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    var reactContext = reactContext

    companion object {
        /**
         * Until the first storeItems call, getItemsArray throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var itemsArray: List<Track>

        fun getItemsArray() = itemsArray

        fun updateFromData(data: ArrayList<Any?>) {
            storeItems(parseItems(data))
        }

        private fun parseItems(items: ArrayList<Any?>): List<Track> {
            return items.map {
                // Each element must be a map with string ID, SOURCE and IMAGE entries, or the cast
                // throws; a title in metadata wins over the top-level title.
                val map = it as HashMap<*, *>
                val metadata = map[Props.METADATA.title] as HashMap<*, *>?
                val duration = metadata?.get(Props.DURATION.title) as Double? ?: 0.0
                Track(
                    map[Props.ID.title] as String,
                    map[Props.SOURCE.title] as String,
                    map[Props.IMAGE.title] as String,
                    duration.times(1000).toLong(),
                    metadata?.get(Props.TITLE.title) as String? ?: map[Props.TITLE.title] as String,
                    metadata?.get(Props.ALBUM.title) as String? ?: "",
                    metadata?.get(Props.ARTIST.title) as String? ?: "",
                    metadata?.get(Props.GENRE.title) as String? ?: "",
                    (metadata?.get(Props.YEAR.title) as Double?)?.toInt() ?: 0,
                    (metadata?.get(Props.TRACK_NUM.title) as Double?)?.toLong() ?: 0,
                    (metadata?.get(Props.TOTAL_TRACKS.title) as Double?)?.toLong() ?: 0
                )
            }
        }

        @Synchronized
        fun storeItems(values: List<Track>) {
            itemsArray = values
        }
    }

    private val REACT_CLASS = "ReactNativeAudioPlayerModule"
    /**
     * Pause in milliseconds between retries of the update command.
     */
    private val COMMAND_SEND_DELAY = 300L

    override fun getName(): String {
        return REACT_CLASS
    }

    @ReactMethod
    fun updatePlaylist(items: ReadableArray) {
        updateFromData(items.toArrayList())

        // Launched in GlobalScope, so the retry loop is not tied to this module and has no attempt
        // limit.
        GlobalScope.launch(Dispatchers.Main) {
            val musicServiceConnection = MusicServiceConnection.getOrCreate(reactContext)
            // The result callback is empty; only the Boolean returned by sendCommand decides
            // whether to retry.
            var result =
                musicServiceConnection.sendCommand("com.selrovik.reactnative.audioplayer.COMMAND.UPDATE", null) { _, _ -> }

            // Retry until the service accepts the command
            while (!result) {
                delay(COMMAND_SEND_DELAY)

                result =
                    musicServiceConnection.sendCommand("com.selrovik.reactnative.audioplayer.COMMAND.UPDATE", null) { _, _ -> }
            }
        }
    }
}
