package com.selrovik.keystone.android.upload.model

import s.d_2

/**
 * Only hashMap may be null; every other lookup is always supplied.
 */
data class ExistingFiles(val nameMap: Map<String, String>, val hashMap: Map<String, List<String>>?, val sizeMap: d_2<List<String>>, val dateMap: d_2<List<String>>, val isHashSupported: Boolean)
