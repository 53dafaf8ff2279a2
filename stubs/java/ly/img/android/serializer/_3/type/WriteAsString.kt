// Stand-in for the editor SDK's WriteAsString annotation (the SDK is not served): marks a value
// written as text.
package ly.img.android.serializer._3.type

@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class WriteAsString
