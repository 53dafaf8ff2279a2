// Stand-in for the editor SDK's PhotoEditorSaveSettings (the SDK is not served).
package ly.img.android.pesdk.backend.model.state

class PhotoEditorSaveSettings : SaveSettings()
