// Stand-in for the editor SDK's PhotoEditorSettingsList (the SDK is not served): the settings of a
// photo editor session.
package ly.img.android.pesdk

import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

class PhotoEditorSettingsList : SettingsList(IMGLYProduct.PESDK)
