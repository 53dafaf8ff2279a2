/*
 * Enumerates attribute names for player actions, each holding a snake_case string in title; the
 * repeat and shuffle strings also appear among PlayerAction titles.
 */
package com.selrovik.reactnative.audioplayer.models

enum class PlayerActionAttributes(val title: String) {
        COUNT("count"),
        INIT_PLAYBACK("init_playback"),
        NEW_PLAYBACK("new_playback"),
        NEXT("next"),
        DURATION("duration"),
        PLAYBACK("playback"),
        REPEAT("repeat"),
        REPEAT_TRACK("repeat_track"),
        SHUFFLE("shuffle")
    }
