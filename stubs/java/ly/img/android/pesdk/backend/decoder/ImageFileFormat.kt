// Stand-in for the editor SDK's ImageFileFormat (the SDK is not served).
package ly.img.android.pesdk.backend.decoder

enum class ImageFileFormat { JPEG, PNG, GIF, UNSUPPORTED }
