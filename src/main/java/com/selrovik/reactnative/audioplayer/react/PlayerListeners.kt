/*
 * Two callbacks through which MediaControls hands the user's repeat and shuffle choices to
 * whatever code registers for them.
 */
package com.selrovik.reactnative.audioplayer.react

/** Told by [MediaControls] of the repeat mode the user asked for: (on, one track only). */
interface RepeatListener {
    fun onRepeatChanged(repeat: Boolean, repeatTrack: Boolean)
}

/** Told by [MediaControls] of the shuffle mode the user asked for. */
interface ShuffleListener {
    fun onShuffleChanged(shuffle: Boolean)
}
