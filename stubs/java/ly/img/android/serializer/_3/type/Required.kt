// Stand-in for the editor SDK's Required annotation (the SDK is not served): marks a value a
// settings file must give.
package ly.img.android.serializer._3.type

@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class Required
