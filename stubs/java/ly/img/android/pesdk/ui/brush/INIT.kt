// Stand-in for the editor SDK's ly.img.android.pesdk.ui.brush module registration (the SDK is not
// served): the module's assets are not here, so it registers none.
package ly.img.android.pesdk.ui.brush

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface

class INIT(settingsHolder: SettingsHolderInterface)
