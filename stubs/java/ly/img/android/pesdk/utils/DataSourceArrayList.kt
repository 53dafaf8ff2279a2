// Stand-in for the editor SDK's DataSourceArrayList (the SDK is not served): a list that tells its
// callbacks when it changes and, if asked, links each ListInfo item to its neighbours.
package ly.img.android.pesdk.utils

open class DataSourceArrayList<T>(private val linked: Boolean = false) : ArrayList<T>() {
    private val callbacks = ArrayList<Callback>()

    fun addCallback(callback: Callback) {
        callbacks += callback
    }

    override fun add(element: T): Boolean = super.add(element).also { changed(); callbacks.forEach { it.listItemAdded(this, size - 1) } }

    override fun add(index: Int, element: T) {
        super.add(index, element)
        changed()
        callbacks.forEach { it.listItemAdded(this, index) }
    }

    override fun remove(element: T): Boolean {
        val index = indexOf(element)
        if (index < 0) return false
        callbacks.forEach { it.beforeListItemRemoved(this, index) }
        super.removeAt(index)
        changed()
        callbacks.forEach { it.listItemRemoved(this, index) }
        return true
    }

    fun swap(index: Int, with: Int) {
        this[index] = set(with, this[index])
        changed()
        callbacks.forEach { it.listInvalid(this) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun changed() {
        if (!linked) return
        forEachIndexed { i, item ->
            (item as ListInfo<T>).prevItem = getOrNull(i - 1)
            item.nextItem = getOrNull(i + 1)
        }
    }

    override fun addAll(elements: Collection<T>): Boolean {
        val start = size
        return super.addAll(elements).also { changed(); callbacks.forEach { it.listItemsAdded(this, start, elements.size) } }
    }

    override fun clear() {
        super.clear()
        changed()
        callbacks.forEach { it.listInvalid(this) }
    }

    /** Replaces the whole content. */
    fun set(list: List<T>) {
        super.clear()
        super.addAll(list)
        changed()
        callbacks.forEach { it.listInvalid(this) }
    }

    interface ListInfo<T> {
        var nextItem: T?
        var prevItem: T?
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
