// Stand-in for the editor SDK's NumberRange annotation (the SDK is not served): marks a number's
// allowed range.
package ly.img.android.serializer._3.type

@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class NumberRange(val from: Double, val to: Double)
