/*
 * Data class holding a string map, an optional map of string lists, two LongKeyedMap tables and a
 * flag; only hashMap may be null.
 */
package com.selrovik.keystone.android.upload.model

import collection.LongKeyedMap

data class ExistingFiles(val nameMap: Map<String, String>, val hashMap: Map<String, List<String>>?, val sizeMap: LongKeyedMap<List<String>>, val dateMap: LongKeyedMap<List<String>>, val isHashSupported: Boolean)
