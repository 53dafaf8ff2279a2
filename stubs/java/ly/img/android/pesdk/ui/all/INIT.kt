// Stand-in for the editor SDK's ly.img.android.pesdk.ui.all module registration (the SDK is not
// served): it loads the module's event map, which joins the editor activity to its events.
package ly.img.android.pesdk.ui.all

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface
import ly.img.android.pesdk.ui.all.events.`$EventAccessorMap`

class INIT(settingsHolder: SettingsHolderInterface) {
    init {
        `$EventAccessorMap`.classAccessorsMap.size
    }
}
