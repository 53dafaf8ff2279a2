// Stand-in for the editor SDK's ImglyEvents annotation (the SDK is not served): marks a model's
// event names.
package ly.img.android.pesdk.annotations

@Target(AnnotationTarget.CLASS)
annotation class ImglyEvents
