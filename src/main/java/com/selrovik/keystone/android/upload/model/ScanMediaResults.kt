/*
 * Data class bundling UploadItem values keyed by string, an ID list and two Int counts.
 */
package com.selrovik.keystone.android.upload.model

data class ScanMediaResults(val files: Map<String, UploadItem>, val fileIds: List<String>, val imagesCount: Int, val videosCount: Int)
