/*
 * Names three player events, whose titles are camelCase with an on prefix.
 */
package com.selrovik.reactnative.audioplayer.models

enum class PlayerEvent(val title: String) {
    ON_CLIENT_ACTION("onClientAction"),
    ON_CLOSE("onClose"),
    ON_ERROR("onError")
}
