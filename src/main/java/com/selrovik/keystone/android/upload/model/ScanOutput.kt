package com.selrovik.keystone.android.upload.model

/**
 * The local files a camera-roll scan found: a task by key, the keys in scan order, and the photo
 * and video counts.
 */
data class ScanOutput(
    val items: Map<String, UploadTask>,
    val keys: List<String>,
    val photoCount: Int,
    val videoCount: Int
)
