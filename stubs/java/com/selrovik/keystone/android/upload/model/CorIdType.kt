// TEMPORARY, for issue 8 only: the project's own CorIdType.kt (same package, issue 5) is kept out
// of the build while the UploadParams its fromParams takes is missing; the web image loader names
// CorIdType.CONTENT. This copy of its constants is to be deleted once CorIdType.kt is in the build.
package com.selrovik.keystone.android.upload.model

enum class CorIdType(var suffix: String) {
    AUTOBACKUP("ab"),
    MANUAL_UPLOAD("mu"),
    SHARED_EXTENSION("ex"),
    CONTENT("cn"),
}
