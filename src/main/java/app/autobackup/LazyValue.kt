package app.autobackup

/**
 * LazyValue can be used to lazy load a object with one parameter and safely inside of its own instance.
 *
 * @param creator(A) -> T parameterized lambda function which creates the lazy value.
 */
open class LazyValue<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var value: Any? = null

    fun getOrCreate(i: A): T {
        // The fast path reads the volatile field without taking the lock. The lock is only taken
        // before the first value is stored.
        val v1 = value
        if (v1 != null) {
            @Suppress("UNCHECKED_CAST")
            return v1 as T
        }
        return synchronized(this) {
            val v2 = value
            if (v2 == null) {
                val c2 = creator!!
                val newV = c2(i)
                value = newV
                // Dropping creator after the value is stored lets the lambda be collected. Later
                // calls take the cached branch.
                creator = null
                newV
            } else {
                @Suppress("UNCHECKED_CAST")
                v2 as T
            }
        }
    }

    fun getInstance(i: A): T = getOrCreate(i)

    /**
     * Throws if getOrCreate has not yet stored a value.
     */
    fun get(): T {
        @Suppress("UNCHECKED_CAST")
        return value!! as T
    }
}
