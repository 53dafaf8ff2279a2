// Stand-in for the editor SDK's AbsLayerSettings (the SDK is not served): the settings of one layer
// of the preview. No preview holds layers here, so attaching one does nothing.
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.state.manager.Settings
import java.util.concurrent.locks.ReentrantLock

abstract class AbsLayerSettings @JvmOverloads constructor(parcel: Parcel? = null) : Settings<Any>(parcel) {
    @JvmField
    protected val layerCreationLock = ReentrantLock()

    abstract fun createLayer(): LayerI

    abstract fun isSingleton(): Boolean

    abstract fun layerCanvasMode(): Int?

    abstract fun getLayerToolId(): String?

    fun onAttached() {}

    fun onDetached() {}

    fun resetLayer() {}
}
