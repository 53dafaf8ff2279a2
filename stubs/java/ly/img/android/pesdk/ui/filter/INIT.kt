// Stand-in for the editor SDK's ly.img.android.pesdk.ui.filter module registration (the SDK is not
// served): the module's assets are not here, so it registers none.
package ly.img.android.pesdk.ui.filter

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface

class INIT(settingsHolder: SettingsHolderInterface)
