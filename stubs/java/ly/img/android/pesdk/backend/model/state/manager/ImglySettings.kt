// Stand-in for the editor SDK's ImglySettings (the SDK is not served): a settings model whose
// values are ValueImp delegates; they travel in a parcel in the order they are declared.
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import kotlin.reflect.KProperty

open class ImglySettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglyState(), Parcelable {
    private val values = ArrayList<ValueImp<*>>()
    private val restored: List<*>? = parcel?.readArrayList(javaClass.classLoader)
    private var changed = false

    /** A model that needs a licensed feature checks it here. */
    open fun isAllowedWithLicensed(): Boolean = true

    /** True once a value is set inside the editor. */
    open fun hasChanges(): Boolean = changed

    open fun hasNonDefaults(): Boolean = values.any { it.value != it.default }

    internal fun restore(from: List<*>?) = from?.forEachIndexed { i, v -> values.getOrNull(i)?.restore(v) }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeList(values.filter { it.serialize }.map { it.value })
    }

    class ValueImp<T>(
        internal var value: T,
        type: Class<*>?,
        revertStrategy: RevertStrategy,
        enableCopy: Boolean,
        copyParameter: Array<String>,
        event: String?,
        beginTransaction: (() -> Unit)?,
        commitTransaction: (() -> Unit)?,
        acquireWriteLock: (() -> Unit)?,
        releaseWriteLock: (() -> Unit)?
    ) {
        internal val default = value
        internal var serialize = true

        constructor(value: T, revertStrategy: RevertStrategy = RevertStrategy.NONE, serialize: Boolean = true) :
            this(value, null, revertStrategy, true, arrayOf(), null, null, null, null, null) {
            this.serialize = serialize
        }

        @Suppress("UNCHECKED_CAST")
        internal fun restore(v: Any?) {
            val current = value
            if (current is MutableCollection<*> && v is Collection<*>) {
                (current as MutableCollection<Any?>).run { clear(); addAll(v) }
            } else {
                value = v as T
            }
        }

        operator fun provideDelegate(thisRef: ImglySettings, property: KProperty<*>): ValueImp<T> {
            thisRef.values += this
            if (serialize) thisRef.restored?.getOrNull(thisRef.values.count { it.serialize } - 1)?.let { restore(it) }
            return this
        }

        operator fun getValue(thisRef: ImglySettings, property: KProperty<*>): T = value

        operator fun setValue(thisRef: ImglySettings, property: KProperty<*>, value: T) {
            this.value = value
            // Only the changed flag is set here, so no event goes out when a value changes. The
            // event, transaction and lock arguments of the primary constructor are kept nowhere.
            // The SDK's settings models, by contrast, report their value changes as events.
            if (thisRef.settingsHandler != null) thisRef.changed = true
        }
    }
}
