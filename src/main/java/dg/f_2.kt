/*
 * Copies a collection into an array the way toArray does, and copes with a collection that yields
 * more or fewer elements than its size reported. a returns a new Array<Any?>, or the shared empty
 * array when nothing is found. b fills the caller's array when it is big enough and otherwise
 * makes a new array with the same component type.
 */
@file:JvmName("f_2")

package dg

/**
 * Shared zero-length result that a returns for every empty collection.
 */
private val a = arrayOfNulls<Any>(0)

private const val MAX_ARRAY_SIZE = Int.MAX_VALUE - 2

fun a(collection: Collection<*>): Array<Any?> {
    val currentSize = collection.size
    if (currentSize != 0) {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            var objects = arrayOfNulls<Any>(currentSize)
            var index = 0
            while (true) {
                objects[index++] = iterator.next()
                if (index >= objects.size) {
                    if (!iterator.hasNext()) return objects
                    // grow by about half when the collection yields more elements than its size
                    var newSize = (index * 3 + 1).ushr(1)
                    // For example, index 10 gives (31 ushr 1) = 15. A result no larger than index
                    // means the multiplication overflowed. The size is then capped at
                    // MAX_ARRAY_SIZE, and OutOfMemoryError is thrown if it is already that large.
                    if (newSize <= index) {
                        if (index >= MAX_ARRAY_SIZE) throw OutOfMemoryError()
                        newSize = MAX_ARRAY_SIZE
                    }
                    objects = objects.copyOf(newSize)
                } else if (!iterator.hasNext()) {
                    // The iterator ran out before size was reached, so the array is cut down to
                    // the elements read.
                    return objects.copyOf(index)
                }
            }
        }
    }
    return a
}

@Suppress("UNCHECKED_CAST")
fun b(collection: Collection<*>, target: Array<Any?>): Array<Any?> {
    val currentSize = collection.size
    if (currentSize == 0) {
        // A null in slot 0 tells a caller reading target that no elements follow.
        if (target.isNotEmpty()) target[0] = null
        return target
    }
    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (target.isNotEmpty()) target[0] = null
        return target
    }
    var array: Array<Any?> = if (currentSize <= target.size) {
        target
    } else {
        java.lang.reflect.Array.newInstance(target.javaClass.componentType, currentSize) as Array<Any?>
    }
    var index = 0
    while (true) {
        array[index++] = iterator.next()
        if (index >= array.size) {
            if (!iterator.hasNext()) return array
            // grow by about half when the collection yields more elements than its size
            var newSize = (index * 3 + 1).ushr(1)
            if (newSize <= index) {
                if (index >= MAX_ARRAY_SIZE) throw OutOfMemoryError()
                newSize = MAX_ARRAY_SIZE
            }
            array = array.copyOf(newSize)
        } else if (!iterator.hasNext()) {
            // When the caller's array has room left over, a null after the last element marks the
            // end instead of trimming.
            if (array === target) {
                target[index] = null
                return target
            }
            return array.copyOf(index)
        }
    }
}
