// Stand-in for the editor SDK's TextDesign (the SDK is not served): a text design layout; the text
// design tool is not licensed, so only the type is named.
package ly.img.android.pesdk.backend.text_design.layout

class TextDesign
