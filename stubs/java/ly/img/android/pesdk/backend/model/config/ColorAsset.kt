// Stand-in for the editor SDK's ColorAsset (the SDK is not served): one ARGB colour.
package ly.img.android.pesdk.backend.model.config

class ColorAsset(val color: Int)
