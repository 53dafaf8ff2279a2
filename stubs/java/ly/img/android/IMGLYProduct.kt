// Stand-in for the editor SDK's IMGLYProduct (the SDK is not served): photo or video editor.
package ly.img.android

enum class IMGLYProduct { PESDK, VESDK }
