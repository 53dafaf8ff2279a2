/*
 * Each constant carries a two-letter suffix; fromTask maps an upload task to one of them, checking
 * auto upload before extension upload and never yielding CONTENT.
 */
package com.selrovik.keystone.android.upload.model

enum class CorIdType(var suffix: String) {
    AUTOBACKUP("ab"),
    MANUAL_UPLOAD("mu"),
    SHARED_EXTENSION("ex"),
    CONTENT("cn");

    companion object {
        fun fromTask(params: UploadTask): CorIdType {
            return when {
                params.isAutoUpload -> AUTOBACKUP
                params.isMyCloudExtensionUpload -> SHARED_EXTENSION
                else -> MANUAL_UPLOAD
            }
        }
    }
}
