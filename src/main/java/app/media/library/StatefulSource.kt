package app.media.library

import android.provider.MediaStore
import android.support.v4.media.MediaMetadataCompat

/**
 * Represents source of [MediaMetadataCompat] which can change it's state.
 *
 * States: 1 - created, 2 - initializing, 3 - initialized, 4 - error.
 */
abstract class StatefulSource : Playable {

    /**
     * Starts in state 1; a newly built source queues callbacks until it reaches state 3 or 4.
     */
    private var state: Int = 1

    private val genreKey = MediaStore.EXTRA_MEDIA_GENRE

    private val pendingActions: MutableList<(Boolean) -> Unit> = mutableListOf()

    /**
     * Registers a callback that will be invoked once the source is initialized
     * or has failed, or right away when it already is.
     *
     * @return Whether [performAction] was invoked immediately.
     */
    override fun whenReady(performAction: (successful: Boolean) -> Unit) =
        when (state) {
            // States 1 and 2 queue the callback and return false; states 3 and 4 run it at once.
            1, 2 ->
                pendingActions.add(performAction).let { false }
            else ->
                performAction(
                    state != 4,
                ).let { true }
        }

    /**
     * Updates the state and invokes all the registered callbacks.
     */
    fun setState(
        newState: Int,
    ) {
        when (newState) {
            // States 3 and 4 are final; queued callbacks get true only for 3.
            3, 4 ->
                synchronized(pendingActions) {
                    // The state changes before callbacks run, so a callback calling whenReady runs
                    // at once instead of adding to the list being iterated.
                    state = newState
                    pendingActions.forEach { callback ->
                        callback(state == 3)
                    }
                }
            else -> state = newState
        }
    }
}
