// Stand-in for the editor SDK's SettingsList (the SDK is not served): the models of one editor
// session, created on first use and handed to the editor activity inside its intent.
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.IMGLYProduct

open class SettingsList(val product: IMGLYProduct) : SettingsHolderInterface, Parcelable {
    private val models = LinkedHashMap<Class<*>, ImglyState>()

    /** A model is found by its class or by a subclass already held, e.g. SaveSettings. */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    override fun <T : ImglyState> getSettingsModel(type: Class<T>): T =
        (models[type] ?: models.values.firstOrNull { type.isInstance(it) }
            ?: type.getDeclaredConstructor().newInstance().also {
                models[type] = it
                it.bind(this, null)
            }) as T

    /** No licence is held, so the SDK's licensed features are all off. */
    override fun hasFeature(feature: Feature): Boolean = false

    fun hasChanges(): Boolean = models.values.any { it is ImglySettings && it.hasChanges() }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val settings = models.values.filterIsInstance<ImglySettings>()
        dest.writeString(product.name)
        dest.writeInt(settings.size)
        settings.forEach { dest.writeString(it.javaClass.name); it.writeToParcel(dest, flags) }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SettingsList> {
            override fun createFromParcel(source: Parcel) = SettingsList(IMGLYProduct.valueOf(source.readString()!!)).also { list ->
                repeat(source.readInt()) {
                    val type = Class.forName(source.readString()!!).asSubclass(ImglySettings::class.java)
                    list.getSettingsModel(type).restore(source.readArrayList(type.classLoader))
                }
            }

            override fun newArray(size: Int) = arrayOfNulls<SettingsList>(size)
        }
    }
}
