// Stand-in for the editor SDK's Settings (the SDK is not served): a settings model with undo; no
// undo history is kept here.
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel

abstract class Settings<E> @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {
    class SaveState

    open fun revertState() {}

    open fun revertState(saveState: SaveState) {}
}
