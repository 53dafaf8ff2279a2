package collection

import androidx.collection.LongSparseArray

/** Values by a long key (file size or date), as the device's folder search collects them. */
typealias LongMap<T> = LongSparseArray<T>

/** The same maps, read only. */
typealias LongKeyedMap<T> = LongSparseArray<out T>
