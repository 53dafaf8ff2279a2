package com.selrovik.keystone.android.upload.model

import androidx.collection.LongSparseArray

/**
 * Only hashMap may be null; every other lookup is always supplied.
 */
data class ExistingFiles(val nameMap: Map<String, String>, val hashMap: Map<String, List<String>>?, val sizeMap: LongSparseArray<List<String>>, val dateMap: LongSparseArray<List<String>>, val isHashSupported: Boolean)
