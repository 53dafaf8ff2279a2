// Stand-in for the editor SDK's DataSourceArrayList (the SDK is not served): a list that tells its
// callbacks when it changes.
package ly.img.android.pesdk.utils

open class DataSourceArrayList<T> : ArrayList<T>() {
    private val callbacks = ArrayList<Callback>()

    fun addCallback(callback: Callback) {
        callbacks += callback
    }

    override fun add(element: T): Boolean = super.add(element).also { callbacks.forEach { it.listItemAdded(this, size - 1) } }

    override fun addAll(elements: Collection<T>): Boolean {
        val start = size
        return super.addAll(elements).also { callbacks.forEach { it.listItemsAdded(this, start, elements.size) } }
    }

    override fun clear() {
        super.clear()
        callbacks.forEach { it.listInvalid(this) }
    }

    /** Replaces the whole content. */
    fun set(list: List<T>) {
        super.clear()
        super.addAll(list)
        callbacks.forEach { it.listInvalid(this) }
    }

    interface Callback {
        fun listInvalid(data: MutableList<*>)
        fun listItemRemoved(data: MutableList<*>, index: Int)
        fun listItemChanged(data: MutableList<*>, index: Int)
        fun listItemAdded(data: MutableList<*>, index: Int)
        fun listItemsRemoved(data: MutableList<*>, index: Int, length: Int)
        fun listItemsAdded(data: MutableList<*>, index: Int, length: Int)
        fun beforeListItemRemoved(data: MutableList<*>, index: Int)
        fun beforeListItemsRemoved(data: MutableList<*>, startIndex: Int, length: Int)
    }
}
