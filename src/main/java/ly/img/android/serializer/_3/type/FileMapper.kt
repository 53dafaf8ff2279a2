/*
 * Converts between loosely typed maps, lists and scalars (as a config parser would produce) and
 * typed objects, using reflection over public getter/setter pairs and public mutable fields.
 * FileMapper keeps one cached ObjectReader per class, and readers call back into that cache to
 * handle nested values of other classes. Reading a PESDKFile walks the map keys into setters,
 * which convert each value and recurse for nested objects, arrays and enums. Writing walks the
 * getters in discovery order and leaves out values equal to those of a freshly constructed
 * instance. parseUri resolves bare names to app resources.
 */
package ly.img.android.serializer._3.type

import android.net.Uri
import android.util.Log
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Locale
import ly.img.android.AppContextHolder
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.utils.Trace
import ly.img.android.serializer._3._0._0.PESDKFile
import kotlin.UninitializedPropertyAccessException

/**
 * Process-wide singleton whose reader cache is shared by every conversion, including the nested
 * ones triggered from inside ObjectReader.
 */
@Suppress("LocalVariableName")
object FileMapper {

    private val mapper = ObjectMapper()
    /**
     * Reader cache keyed by the exact runtime class; each entry is built once and pays the full
     * reflection scan in ObjectReader.init only on first use.
     */
    private val reader = LinkedHashMap<Class<*>, ObjectReader<*>>()

    /**
     * Lazily fills the cache, then reads it back; the cast is unchecked because the map value type
     * is ObjectReader<*>.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getReader(clazz: Class<T>): ObjectReader<T> {
        reader[clazz] ?: run {
            reader[clazz] = mapper.reader(clazz)
        }
        return reader[clazz] as ObjectReader<T>
    }

    /**
     * Values containing "://" are parsed directly as URIs; anything else is first tried as a
     * resource name of the app's own package.
     */
    fun parseUri(value: String): Uri {

        val uri: Uri

        if (!value.contains("://")) {
            // value is not an url
            val context = AppContextHolder.getAppContext()

            val resources = context.resources
            // getIdentifier returns 0 when nothing matches, which is why each lookup below checks
            // for 0 before falling through.
            val drawableResId = resources.getIdentifier(value, "drawable", context.packageName)
            // Lookup order is drawable, then raw, then a lookup with no default type; for example
            // "sticker_star" found as a drawable never reaches the raw lookup.
            val resource = if (drawableResId != 0)
                drawableResId
            else
                resources.getIdentifier(value, "raw", context.packageName)
                        .takeIf { it != 0 }
                        ?: resources.getIdentifier(value, null, context.packageName)
                            .takeIf { it != 0 }

            // A null here means all three lookups returned 0, so the bare name is handed to
            // Uri.parse unchanged.
            uri = if (resource != null) {
                Decoder.resourceToUri(resources, resource)
            } else {
                Uri.parse(value)
            }
        } else {
            uri = Uri.parse(value)
        }
        return uri

    }

    /**
     * Entry point for reading; a static fromValue(Map) on PESDKFile takes priority, otherwise a
     * new instance is filled key by key.
     */
    fun readFrom(map: Map<String, Any>): PESDKFile {
        return getReader(PESDKFile::class.java).readObjectMap(map)
    }

    /**
     * The cast holds only when the PESDKFile reader produces a map, meaning it has no writeRaw and
     * is not written as a string.
     */
    @Suppress("UNCHECKED_CAST")
    fun writeFrom(obj: PESDKFile): Map<String, Any?> {
        return getReader(PESDKFile::class.java).writeObject(obj) as Map<String, Any?>
    }


    /**
     * Thin factory that getReader uses to build new readers.
     */
    class ObjectMapper {
        fun <T> reader(c: Class<T>): ObjectReader<T> = ObjectReader(c)
    }

    /**
     * Per-class converter: the init scan builds name-keyed closures once, then
     * readObjectMap/setValue use the setters and writeObject uses the getters and defaults.
     */
    @Suppress("LocalVariableName")
    class ObjectReader<T>(private val c: Class<T>) {
        /**
         * Property name to the value a fresh instance holds; writeObject omits properties whose
         * current value equals this.
         */
        private val valueDefaultMap = LinkedHashMap<String, Any?>()
        /**
         * Unconverted getter results, used only for comparing against defaults and for calling
         * writeRaw.
         */
        private val valueRawGetMap = LinkedHashMap<String, ((targetObject: T) -> Any?)>()
        /**
         * Getters that already produce the written form, such as nested maps or strings.
         */
        private val valueGetMap = LinkedHashMap<String, ((targetObject: T) -> Any?)>()
        /**
         * Setters that convert an incoming raw value before assigning it.
         */
        private val valueSetMap = LinkedHashMap<String, ((targetObject: T, value: Any?) -> Unit)>()

        /**
         * Set as soon as any public method is named parseRaw or writeRaw, whatever its parameters.
         */
        private var hasParser = false
        private var hasWriter = false
        /**
         * Mutable context text that each setter overwrites before converting, so that error
         * messages name the property being read.
         */
        private var currentParseValueForErrors = "Unknown"

        /**
         * Primitive, boxed-number, array and enum classes skip the scan; readObject and
         * writeObject handle them directly.
         */
        init {
            val targetClassName = c.simpleName.lowercase()
            if (!PRIMITIVE_NAMES.contains(targetClassName) && !c.isArray && !c.isPrimitive && !c.isEnum) {
                init()
            }
        }

        /**
         * The target type is chosen by its lowercased simple name, so int and Integer both map to
         * an Int; for example 2.7 with target "int" gives 2 because toInt truncates.
         */
        fun convertNumberTo(obj: Any?, targetClass: Class<*>, from: Double = -Double.MAX_VALUE, to: Double = Double.MAX_VALUE): Any? {
            val targetClassName = targetClass.simpleName.lowercase()

            // A boolean target is cast straight away, so a non-Boolean value throws
            // ClassCastException rather than being converted.
            if (targetClassName == "boolean") {
                return obj as Boolean
            }
            // Both a real null and any value whose text is "null" count as missing.
            if (obj == null || obj.toString() == "null") {
                return null
            }

            if (obj !is Number) {
                if (obj is Boolean) {
                    throw IllegalArgumentException("Boolean given, but Number required")
                }

                throw IllegalArgumentException("$currentParseValueForErrors is not a NumberType it's $obj")
            }

            return when (targetClassName) {
                "double" -> obj.toDouble()
                "float" -> obj.toFloat()
                "int" -> obj.toInt()
                "integer" -> obj.toInt()
                "long" -> obj.toLong()
                "short" -> obj.toShort()
                "byte" -> obj.toByte()
                "char" -> obj.toInt().toChar()
                else -> throw IllegalArgumentException("$currentParseValueForErrors has a not supported Type $targetClassName")
            }
        }


        /**
         * Tries, in order: parse-style methods, primitive arrays, object arrays, enums, values
         * already of the right type, numbers, then a nested reader; it returns null when nothing
         * applies.
         */
        @Suppress("UNCHECKED_CAST")
        private fun readObject(it: Any?, targetClass: Class<*>): Any? {
            val obj = it
            val rClass = targetClass
            // A non-null result from a parse, forValue or parseRaw method on the target wins over
            // every structural conversion below.
            readParsableTypes(obj, rClass)?.let {
                return it
            }

            (obj)?.let {

                // Arrays must arrive as an ArrayList; primitive component types get unboxed arrays
                // such as IntArray.
                if (rClass.isArray && rClass.componentType!!.isPrimitive) {
                    return readPrimaryArray(obj, rClass)
                }
                if (rClass.isArray) {
                    return readObjectArray(obj, rClass)
                }

                if (List::class.java.isAssignableFrom(rClass)) {
                    throw RuntimeException("List<> type is unsupported, use Array instead. readObject: $obj, $rClass")
                }
                if (rClass.isEnum) {
                    // Enum text is upper-cased and has "-" and "/" turned into "_", so "top-left"
                    // matches TOP_LEFT; no match throws.
                    val checkFor = obj.toString().uppercase().replace("-", "_").replace("/", "_")
                    return rClass.enumConstants.firstOrNull {
                        (it as Enum<*>).name == checkFor
                    } ?: throw IllegalArgumentException("No enum constant ${rClass.canonicalName}.$checkFor")
                }
                // A value already assignable, for example a String read into a String property, is
                // returned as-is.
                if (rClass.isAssignableFrom(obj::class.java)) {
                    return obj
                }

                val rClassName = rClass.simpleName.lowercase()

                if (PRIMITIVE_NAMES.contains(rClassName)) {
                    return convertNumberTo(obj, rClass)
                } else {
                    (getReader(rClass)).apply {
                        // Nested classes with a parseRaw method take any raw value; otherwise only
                        // a Map can become a nested object.
                        if (this.hasParser) {
                            return this.readRaw(obj)
                        }
                        if (obj is Map<*, *>) {
                            return this.readObjectMap(obj as Map<String, Any?>)
                        }
                    }
                    // Unconvertible values are logged and read as null instead of failing the
                    // whole parse.
                    Log.e("ImglyConfigLoader", "$currentParseValueForErrors = $obj not convertible to $rClass, mapper not match.")
                }

            }
            return null
        }

        /**
         * The element type comes from the array class, so a String[] target yields a real String[]
         * rather than Object[].
         */
        @Suppress("UNCHECKED_CAST")
        private fun readObjectArray(it: Any?, rClass: Class<*>): Array<Any?> {
            val list = (it as ArrayList<*>)
            val componentType = rClass.componentType
                    ?: throw RuntimeException("Configuration try to read Array without componentType $it")
            val arr = java.lang.reflect.Array.newInstance(componentType, list.size) as Array<Any?>
            for (i in 0 until list.size) {
                currentParseValueForErrors = "A Array Value at index $i in $c of type $rClass"
                // Null elements are not allowed here; the non-null assertion throws on them.
                arr[i] = readObject(list[i]!!, componentType)
            }
            return arr
        }

        /**
         * Every element must already be a Number (or a Boolean for boolean arrays), for example
         * [1.0, 2.0] into an int array gives [1, 2].
         */
        private fun readPrimaryArray(it: Any?, rClass: Class<*>): Any? {
            val list = (it as ArrayList<*>)
            val componentType = rClass.componentType
                    ?: throw RuntimeException("$currentParseValueForErrors try to read Array without componentType $it")
            val listSize = list.size

            // componentType.name is the Java keyword for primitives ("int", "double"), which is
            // what these branches match.
            return when (componentType.name) {
                "double" -> DoubleArray(listSize) { (list[it] as Number).toDouble() }
                "float" -> FloatArray(listSize) { (list[it] as Number).toFloat() }
                "short" -> ShortArray(listSize) { (list[it] as Number).toShort() }
                "int" -> IntArray(listSize) { (list[it] as Number).toInt() }
                "char" -> CharArray(listSize) { (list[it] as Number).toInt().toChar() }
                "long" -> LongArray(listSize) { (list[it] as Number).toLong() }
                "boolean" -> BooleanArray(listSize) { list[it] as Boolean }
                "byte" -> ByteArray(listSize) { (list[it] as Number).toByte() }
                else -> {
                    throw RuntimeException("$currentParseValueForErrors can't convert native array of type: $rClass from value: $it")
                }
            }
        }

        /**
         * Scans public methods into setters and getters, prunes unpaired names, adds public
         * non-static non-final fields, and then records defaults; the maps are complete only after
         * this returns.
         */
        fun init() {

            c.methods.forEach { method: Method ->

                val methodName = method.name

                if (methodName == "parseRaw") {
                    this@ObjectReader.hasParser = true
                }
                if (methodName == "writeRaw") {
                    this@ObjectReader.hasWriter = true
                }
                val isSetterOrGetter = methodName.startsWith("set") || methodName.startsWith("get")
                // methodName was not optimize for getter and setter so we have to fix it bevor doing anything else
                val fixedGetterSetterName = if (isSetterOrGetter) {
                    // Drops the three-letter prefix and lowercases the next letter, so
                    // setFillColor and getFillColor both become fillColor.
                    methodName.substring(3).replaceFirstChar { it.lowercase(Locale.ROOT) }
                } else {
                    methodName
                }

                // Validating given setter and getter types
                when {
                    //Is a setter parse RAW
                    ((methodName.startsWith("set") || fixedGetterSetterName == "parseRaw") && method.parameterTypes.size == 1) -> {

                        val mTargetClass = method.parameterTypes[0]

                        // primitive or number setter
                        @Suppress("UNCHECKED_CAST")
                        if (mTargetClass.isPrimitive || (mTargetClass as Any) is Number || PRIMITIVE_NAMES.contains(mTargetClass.simpleName.lowercase())) {

                            // Primitive and boxed-number setters skip null input, leaving the
                            // property untouched.
                            valueSetMap[fixedGetterSetterName] = { t: T, any: Any? ->
                                currentParseValueForErrors = "Primitive value $fixedGetterSetterName in $c"
                                if (any != null) {
                                    // When NumberRange is present, conversion and invocation
                                    // errors propagate; without it they are printed and swallowed.
                                    val numberRange = method.getAnnotation(NumberRange::class.java)
                                    if (numberRange != null) {
                                        val invokeObj = convertNumberTo(any, mTargetClass, numberRange.from, numberRange.to)
                                        method.invoke(t, invokeObj)
                                    } else {
                                        try {
                                            val invokeObj = convertNumberTo(any, mTargetClass)
                                            method.invoke(t, invokeObj)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            }
                        } else if (java.lang.String::class.java.isAssignableFrom(mTargetClass)) {
                            // Any incoming value is stored as its text; a null value becomes the
                            // text "null" through Kotlin's nullable toString.
                            valueSetMap[fixedGetterSetterName] = { t: T, any: Any? ->
                                currentParseValueForErrors = "String value $fixedGetterSetterName in $c"
                                method.invoke(t, any.toString())
                            }
                        } else {
                            // Other setter types go through readObject, so nested maps, arrays and
                            // enums are converted recursively.
                            valueSetMap[fixedGetterSetterName] = { t: T, any: Any? ->
                                currentParseValueForErrors = "Value $fixedGetterSetterName in $c of type $mTargetClass"

                                val obj: Any? = readObject(any, mTargetClass)
                                if (obj != null && !mTargetClass.isAssignableFrom(obj::class.java)) {
                                    // A converted value of an incompatible type is logged and not
                                    // passed to the setter.
                                    Log.e("ImglyConfigLoader", "Converted value has type ${obj::class.java.name} but require incopatible type $mTargetClass")
                                } else {
                                    method.invoke(t, obj)
                                }
                            }
                        }
                    }
                    (methodName.startsWith("get") || fixedGetterSetterName == "writeRaw") -> {

                        // Only zero-argument getters are kept; getters with parameters never enter
                        // any map.
                        if (method.parameterTypes.isEmpty()) {
                            val mTargetClass = method.returnType

                            val writeAsString = method.getAnnotation(WriteAsString::class.java) != null

                            // The raw getter is always recorded, even when the written form below
                            // differs.
                            valueRawGetMap[fixedGetterSetterName] = { t ->
                                method.invoke(t)
                            }

                            // WriteAsString getters emit toString() of the value, or null when the
                            // value is null.
                            if (writeAsString) {
                                valueGetMap[fixedGetterSetterName] = { t: T ->
                                    val any = method.invoke(t)
                                    any?.toString()
                                }

                            } else {

                                @Suppress("UNCHECKED_CAST")
                                if (mTargetClass.isPrimitive || (mTargetClass as Any) is Number) {
                                    valueGetMap[fixedGetterSetterName] = { t: T ->
                                        method.invoke(t)
                                    }
                                } else {
                                    if (String::class.java.isAssignableFrom(mTargetClass)) {
                                        valueGetMap[fixedGetterSetterName] = { t: T ->
                                            method.invoke(t)
                                        }
                                    } else {
                                        // Object-valued getters are serialized with the reader for
                                        // the value's runtime class, which can be a subclass of
                                        // the declared return type.
                                        valueGetMap[fixedGetterSetterName] = { t: T ->
                                            val map = method.invoke(t)?.let {
                                                getReader(it::class.java).writeObject(it)
                                            }
                                            map
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // removing setter without getters and getter wihout setters

            LinkedHashMap(valueGetMap).filter { !valueSetMap.containsKey(it.key) }.let { missingSetter ->
                LinkedHashMap(valueSetMap).filter { !valueGetMap.containsKey(it.key) }.let { missingGetter ->
                    missingSetter.keys.plus(missingGetter.keys).forEach {
                        // Keeps only names that have both a getter and a setter, so read-only ones
                        // like getClass never reach the written map; raw getters are not pruned.
                        valueGetMap.remove(it)
                        valueSetMap.remove(it)
                    }
                }
            }

            // Only public fields that are neither static nor final are considered; a field already
            // covered by an accessor pair is skipped.
            c.fields.filterNot {
                it.modifiers.let {
                    it and Modifier.STATIC == Modifier.STATIC || it and Modifier.FINAL == Modifier.FINAL
                }
            }.forEach { field: Field ->
                val fieldName = field.name

                if (!valueSetMap.containsKey(fieldName) && !valueGetMap.containsKey(fieldName)) {

                    // Field raw getters feed the default-value comparison just as method raw
                    // getters do.
                    valueRawGetMap[fieldName] = { t -> field[t] }

                    val writeAsString = field.getAnnotation(WriteAsString::class.java) != null

                    val mTargetClass = field.type

                    // For WriteAsString fields the string getter is registered here, and the type
                    // branches below do not replace it.
                    if (writeAsString) {
                        valueGetMap[fieldName] = { t: T ->
                            field[t].toString()
                        }
                    }

                    // Field setters mirror the method setters, except that conversion errors are
                    // not caught here.
                    @Suppress("UNCHECKED_CAST")
                    if (mTargetClass.isPrimitive || (mTargetClass as Any) is Number) {
                        valueSetMap[fieldName] = { t: T, any: Any? ->
                            currentParseValueForErrors = "Primitive field value $fieldName in $c"

                            if (any != null) {
                                val numberRange = field.getAnnotation(NumberRange::class.java)
                                if (numberRange != null) {
                                    field[t] = convertNumberTo(any, mTargetClass, numberRange.from, numberRange.to)
                                } else {
                                    field[t] = convertNumberTo(any, mTargetClass)
                                }
                            }
                        }

                        if (!writeAsString) {
                            valueGetMap[fieldName] = { t: T ->
                                field.get(t)
                            }
                        }
                    } else {
                        if (String::class.java.isAssignableFrom(mTargetClass)) {
                            valueSetMap[fieldName] = { t: T, any: Any? ->
                                currentParseValueForErrors = "String value $fieldName in $c"
                                field.set(t, any.toString())
                            }
                            if (!writeAsString) {
                                valueGetMap[fieldName] = { t: T ->
                                    field.get(t)
                                }
                            }
                        } else {
                            // Non-string object fields receive whatever readObject returns,
                            // including null for unconvertible input.
                            valueSetMap[fieldName] = { t: T, any: Any? ->
                                currentParseValueForErrors = "Value $fieldName in $c of type $mTargetClass"
                                field.set(t, readObject(any, mTargetClass))
                            }
                            if (!writeAsString) {
                                valueGetMap[fieldName] = { t: T ->
                                    val map = field[t]?.let {
                                        getReader(it::class.java).writeObject(it)
                                    }
                                    map
                                }
                            }
                        }
                    }
                }
            }


            // Defaults need an instantiable class, so abstract classes keep every property in the
            // written output.
            if (!Modifier.isAbstract(c.modifiers)) {
                valueRawGetMap.toMap().forEach {
                    var key = it.key
                    // Field names in the raw map can still carry a get prefix, which is stripped
                    // the same way as method names.
                    if (key.startsWith("get")) {
                        key = key.substring(3).replaceFirstChar { it.lowercase(Locale.ROOT) }
                    }

                    val annotations = ArrayList<Annotation>()
                    c.methods.forEach {
                        var meName = it.name
                        if (meName.startsWith("get") || meName.startsWith("set")) {
                            // Cutting at "$" maps accessor names with a suffix, such as
                            // getFoo$annotations, onto the property foo so their annotations are
                            // collected.
                            meName = meName.substring(3).substringBefore("$").replaceFirstChar { it.lowercase(Locale.ROOT) }
                        }
                        if (key == meName) {
                            annotations.addAll(it.annotations)
                        }
                    }
                    val field = c.fields.firstOrNull {
                        it.name == key
                    }
                    field?.let {
                        annotations.addAll(it.annotations)
                    }


                    // Properties marked Required get no default and so are always written.
                    if (annotations.firstOrNull { it is Required } == null) {
                        val obj = try {
                            c.newInstance()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // This return leaves init entirely, so a class without a usable
                            // no-argument constructor gets no defaults at all.
                            return
                        }

                        try {
                            // A new instance is made for every property, so each default reflects
                            // the constructor's initial state.
                            valueDefaultMap[key] = it.value(obj)

                        } catch (e: InvocationTargetException) {
                            // A lateinit property not set yet is ignored silently; any other failure is printed;
                            // either way the property has no default and is always written.
                            if (e.targetException::class.java != UninitializedPropertyAccessException::class.java) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }

        }

        /**
         * A declared static fromValue(Map) bypasses the setters entirely; without one, a
         * no-argument instance is filled from the map.
         */
        @Suppress("UNCHECKED_CAST")
        fun readObjectMap(hashMap: Map<String, Any?>): T {

            try {
                // invoke(null, …) works only for a static method, which is why the factory must be
                // static.
                val invokeObj = c.getDeclaredMethod("fromValue", Map::class.java).invoke(null, hashMap)
                return invokeObj as T
            } catch (e: NoSuchMethodException) {
                // no static factory, fill a new instance instead
            }

            try {
                // Keys run in map order, so a setter with side effects sees earlier keys already
                // applied.
                val instance = c.newInstance()
                hashMap.forEach {
                    setValue(instance, it.key, it.value)
                }
                return instance
            } catch (e: Exception) {
                e.printStackTrace()
                throw RuntimeException()
            }
        }


        /**
         * Finds a public method named parse, forValue or parseRaw on the type and uses it to build
         * a value; it returns null when none exists.
         */
        fun readParsableTypes(any: Any?, type: Class<*>): Any? {

            var result: Any? = null
            try {

                var method: Method? = null
                type.methods.forEach { v ->
                    val current = method
                    // prefer the parse method of the most derived declaring class
                    if (v.name in PARSE_METHODS && (current == null || current.declaringClass.isAssignableFrom(v.declaringClass))) {
                        // A candidate replaces the current one only if it is declared in the same
                        // class or a subclass, so the most derived declaration is used.
                        method = v
                    }
                }

                if (method != null) {

                    var fieldObj: Any? = any

                    val parameterType = method?.parameterTypes?.get(0)!!
                    // When the type is not a subtype of the parameter type, the value is passed as
                    // text for String parameters and as null otherwise.
                    if (!parameterType.isAssignableFrom(type)) {
                        if (java.lang.String::class.java.isAssignableFrom(parameterType)) {
                            fieldObj = any.toString()
                        } else {
                            fieldObj = null
                            // Will reject String values for non String Parse methods
                        }
                    }

                    // Static parse methods return the result; instance ones are called on a new
                    // instance, and that instance is the result.
                    result = if (Modifier.isStatic(method?.modifiers!!)) {
                        val invoke = method?.invoke(null, fieldObj)
                        invoke
                    } else {
                        val ins = type.newInstance()
                        method?.invoke(ins, fieldObj)
                        ins
                    }

                }

            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            }

            return result
        }

        /**
         * Builds a new instance and feeds the raw value to the setter registered under parseRaw.
         */
        fun readRaw(obj: Any?): Any? {
            if (obj != null) {
                return try {
                    val instance = c.newInstance()
                    valueSetMap["parseRaw"]!!(instance, obj)
                    instance
                } catch (e: Exception) {
                    Log.i("Tag", e.message + " " + e.stackTrace)
                }

            }
            return null
        }

        /**
         * Keys with no setter are logged with a stack trace and ignored, so extra map entries do
         * not stop parsing.
         */
        fun setValue(obj: T, id: String, it: Any?) {
            valueSetMap[id]?.invoke(obj, it) ?: run {
                Log.e("ImglyConfigLoader", "Configuration contains unsupported value $id in $obj: \n${Trace.stackAll()}")
            }
        }

        /**
         * Picks the written form by the reader's class: string form, writeRaw result, list,
         * converted number, primitive as-is, or a map of property values.
         */
        @Suppress("UNCHECKED_CAST")
        fun writeObject(obj: Any?): Any? {
            if (obj == null) {
                return null
            }

            // String classes and classes annotated WriteAsString are always written as their text.
            if ((String::class.java.isAssignableFrom(c) || c.getAnnotation(WriteAsString::class.java) != null)) {
                return obj.toString()
            }

            // A writeRaw method takes over the whole output of this class.
            if (hasWriter) {
                return writeRaw(obj as T)
            }

            // Arrays and lists become a List whose elements are each written by the reader of
            // their own runtime class; null elements stay null.
            if (c.isArray || List::class.java.isAssignableFrom(c)) {
                val arrayList = (if (c.isArray) (0 until java.lang.reflect.Array.getLength(obj)).map { i -> java.lang.reflect.Array.get(obj, i) } else obj as List<Any?>).asSequence().map {
                    it?.let { getReader(it::class.java).writeObject(it) }
                }.toList()
                return arrayList
            }

            // Boxed numbers are normalized through convertNumberTo, for example a Float 1.5
            // written by the reader for Float stays 1.5f.
            if (c.simpleName.lowercase() in PRIMITIVE_NAMES) {
                return convertNumberTo(obj, c)
            }

            if (c.isPrimitive) {
                return obj
            }

            // LinkedHashMap keeps keys in getter discovery order, which is the output order.
            val map = LinkedHashMap<String, Any?>()

            valueGetMap.forEach {

                if (valueDefaultMap.containsKey(it.key)) {
                    val defaultValue = valueDefaultMap[it.key]
                    val t = valueRawGetMap[it.key]?.invoke(obj as T)

                    // Values equal to the default are left out; for example a property whose fresh
                    // value is 1.0 is omitted while it still reads 1.0 but written once it is 0.5.
                    if (defaultValue == t) {
                        return@forEach
                    }
                }

                map[it.key] = it.value(obj as T)
            }
            return map
        }

        /**
         * The value from writeRaw is itself written through the reader of its runtime class, so
         * returning a String yields plain text.
         */
        fun writeRaw(obj: T): Any? {
            if (obj == null) {
                return null
            }
            val readObj = valueRawGetMap["writeRaw"]!!.invoke(obj)
            if (readObj != null) {
                return getReader(readObj::class.java).writeObject(readObj)
            }
            return null
        }

        companion object {
            /**
             * Method names readParsableTypes accepts as value factories.
             */
            private val PARSE_METHODS = arrayOf("parse", "forValue", "parseRaw")
            /**
             * Compared with lowercased simple names, so both primitive and boxed types match, such
             * as "int" and "integer".
             */
            private val PRIMITIVE_NAMES = arrayListOf("boolean", "byte", "short", "long", "char", "int", "integer", "double", "float")
        }

    }

}
