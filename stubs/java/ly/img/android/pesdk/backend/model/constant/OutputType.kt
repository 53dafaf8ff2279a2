// Stand-in for the editor SDK's OutputType (the SDK is not served): where the export is written.
package ly.img.android.pesdk.backend.model.constant

enum class OutputType { TEMP, USER_URI, GALLERY_URI }
