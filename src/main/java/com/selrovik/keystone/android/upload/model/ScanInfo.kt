package com.selrovik.keystone.android.upload.model

import androidx.collection.LongSparseArray

/**
 * What the device holds in the backup folder: id by file name, names by content hash (null when
 * the device cannot search by hash), names by size and by date, and whether dates need no update.
 */
data class ScanInfo(
    val remoteNameMap: Map<String, String>,
    val remoteFolders: Map<String, List<String>>?,
    val sizeMap: LongSparseArray<MutableList<String>>,
    val dateMap: LongSparseArray<MutableList<String>>,
    val skipDateUpdate: Boolean
)
