// Stand-in for the editor SDK's LegacyEvent annotation (the SDK is not served): the event's former
// name.
package ly.img.android.pesdk.annotations

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class LegacyEvent(val original: String)
