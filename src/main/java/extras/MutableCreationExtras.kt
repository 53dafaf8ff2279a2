package extras

import extras.a_2

/**
 * MutableCreationExtras extends [a_2] and
 * copies the members of [initialExtras] in the new extras data.
 *
 * @param [initialExtras] the initial extras to initialize this instance of
 * [MutableCreationExtras] with. Defaults to [a_2.a_3.b].
 */
class MutableCreationExtras(
    initialExtras: a_2 = a_2.a_3.b as a_2
) : a_2() {
    init {
        // Entries of initialExtras are copied in at construction.
        b().putAll(initialExtras.b())
    }

    /**
     * The cast is unchecked. set keeps each stored value's type tied to its key's T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> a(key: a_2.b_2<T>): T? {
        return b()[key] as T?
    }

    /**
     * Introduces the value corresponding to key [key] into the
     * [MutableCreationExtras]. This value can be retrieved using
     * [MutableCreationExtras.a]. If a value was
     * previously introduced with the same key, the value will be replaced with
     * [element].
     *
     * @param [key] the [a_2.b_2] to store the value under.
     * @param [element] the object to store mapped to [key].
     */
    operator fun <T> set(key: a_2.b_2<T>, element: T) {
        // Replaces any value already stored under key.
        b()[key] = element
    }
}
