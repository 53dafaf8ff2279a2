/*
 * Names four error fields, each constant holding a snake_case string title.
 */
package com.selrovik.reactnative.audioplayer.models

enum class ErrorProps(val title: String) {
    TYPE("type"),
    IS_RECOVERABLE("is_recoverable"),
    MESSAGE("message"),
    POSITION("position")
}
