/*
 * Lists track property names as string titles, camelCase for the two track-count entries and
 * single lowercase words for the rest.
 */
package com.selrovik.reactnative.audioplayer.models

enum class Props(val title: String) {
        ID("id"),
        SOURCE("source"),
        IMAGE("image"),
        METADATA("metadata"),
        DURATION("duration"),
        TITLE("title"),
        ALBUM("album"),
        ARTIST("artist"),
        GENRE("genre"),
        YEAR("year"),
        TRACK_NUM("trackNum"),
        TOTAL_TRACKS("totalTracks")
    }
