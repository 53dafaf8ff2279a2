/*
 * Enumerates player actions; each constant carries a snake_case string in title.
 */
package com.selrovik.reactnative.audioplayer.models

enum class PlayerAction(val title: String) {
    PLAYER_CLOSED("player_closed"),
    PLAYLIST_OPEN("playlist_open"),
    REPEAT("repeat"),
    SEEK("seek"),
    SHUTTLE("shuffle"),
    SKIP("skip")
}
