// Stand-in for the editor SDK's Feature (the SDK is not served): the licensed parts of the editor.
package ly.img.android

enum class Feature { ADJUSTMENTS, AUDIO, BRUSH, COMPOSITION, FILTER, FOCUS, FRAME, OVERLAY, STICKER, TEXT, TEXT_DESIGN, TRANSFORM, TRIM }
