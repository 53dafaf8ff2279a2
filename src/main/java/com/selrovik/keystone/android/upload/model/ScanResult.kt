package com.selrovik.keystone.android.upload.model

/**
 * One auto-backup scan: photos and videos found, jobs queued for the device, local files, and the
 * task that carries the device details.
 */
data class ScanResult(
    val countImages: Int,
    val countVideoFiles: Int,
    val batchCount: Int,
    val existingFilesSize: Int,
    val task: UploadTask
)
