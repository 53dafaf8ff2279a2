// Stand-in for the editor SDK's DelegateList (the SDK is not served): a read-only list whose size
// and items are asked of its owner.
package ly.img.android.pesdk.backend.model

class DelegateList<T>(private val sizeOf: () -> Int, private val itemAt: (Int) -> T) : AbstractList<T>() {
    override val size get() = sizeOf()

    override fun get(index: Int) = itemAt(index)
}
