/*
 * Keeps the contents of React Native's native maps and arrays in plain Java collections under
 * Robolectric, so the classes' own Java read paths get their data from the import methods and no
 * native code runs. The writers (put* and push*) store each value in an insertion-ordered map or a
 * list and turn ints into doubles. They then clear the real object's cached fields, so the next
 * read imports again. The import methods return keys, values and a matching array of types worked
 * out by typeOf. Each writable shadow extends its readable one, so a writable map or array reads
 * from the same store it writes to.
 */
package host;

import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host part: React Native's native maps and arrays keep their values in its C++ bridge, which
 * cannot load on the JVM. These shadows keep them in Java instead, handing them to the maps' and
 * arrays' own Java read side as the bridge would (numbers as doubles).
 */
public final class ShadowNativeMaps {

    private ShadowNativeMaps() {
    }

    /**
     * Sorts a stored value by class in the order null, Boolean, Number, String. Anything else is
     * Map if it is a ReadableNativeMap and Array otherwise, since the writers store only native
     * maps or arrays besides scalars.
     */
    static ReadableType typeOf(Object value) {
        if (value == null) return ReadableType.Null;
        if (value instanceof Boolean) return ReadableType.Boolean;
        if (value instanceof Number) return ReadableType.Number;
        if (value instanceof String) return ReadableType.String;
        return value instanceof ReadableNativeMap ? ReadableType.Map : ReadableType.Array;
    }

    /**
     * Shadow for ReadableNativeMap; its store is what the real map's read side imports.
     */
    @Implements(ReadableNativeMap.class)
    public static class ShadowReadableNativeMap {
        @RealObject ReadableNativeMap real;
        /**
         * Insertion order keeps importKeys, importValues and importTypes aligned index for index.
         * A repeated key replaces its value but keeps its first position.
         */
        final Map<String, Object> values = new LinkedHashMap<>();

        /**
         * Every write on the writable shadow passes through here, including each entry of a merge.
         * The field names given to setField must match the real class's private fields, or the
         * reflection fails.
         */
        void put(String key, Object value) {
            values.put(key, value);
            // The map caches what it read; a later put is read anew.
            ReflectionHelpers.setField(ReadableNativeMap.class, real, "mKeys", null);
            ReflectionHelpers.setField(ReadableNativeMap.class, real, "mLocalMap", null);
            ReflectionHelpers.setField(ReadableNativeMap.class, real, "mLocalTypeMap", null);
        }

        @Implementation
        protected String[] importKeys() {
            // Keys in insertion order; an empty map gives an empty array.
            return values.keySet().toArray(new String[0]);
        }

        @Implementation
        protected Object[] importValues() {
            return values.values().toArray();
        }

        @Implementation
        protected Object[] importTypes() {
            // Types are worked out afresh from the current values on each import, so they always
            // match importValues.
            return values.values().stream().map(ShadowNativeMaps::typeOf).toArray();
        }
    }

    /**
     * Inherits the store and put, so a WritableNativeMap read after writes sees every value
     * written.
     */
    @Implements(WritableNativeMap.class)
    public static class ShadowWritableNativeMap extends ShadowReadableNativeMap {
        @Implementation
        protected void putBoolean(String key, boolean value) {
            put(key, value);
        }

        @Implementation
        protected void putDouble(String key, double value) {
            put(key, value);
        }

        @Implementation
        protected void putInt(String key, int value) {
            // Stored as a double, as the bridge hands numbers over: putInt("n", 3) reads back 3.0
            // with type Number.
            put(key, (double) value);
        }

        @Implementation
        protected void putNull(String key) {
            // Null is kept as a value, so the key is present and its type is Null.
            put(key, null);
        }

        @Implementation
        protected void putString(String key, String value) {
            put(key, value);
        }

        @Implementation
        protected void putNativeMap(String key, ReadableNativeMap value) {
            put(key, value);
        }

        @Implementation
        protected void putNativeArray(String key, ReadableNativeArray value) {
            put(key, value);
        }

        @Implementation
        protected void mergeNativeMap(ReadableNativeMap source) {
            // Shadow.extract gives the source's shadow, whose values are copied here entry by
            // entry. Keys already present are overwritten in place, and new ones are appended in
            // the source's order.
            ShadowReadableNativeMap from = Shadow.extract(source);
            from.values.forEach(this::put);
        }
    }

    /**
     * Shadow for ReadableNativeArray; a list takes the place of the native storage.
     */
    @Implements(ReadableNativeArray.class)
    public static class ShadowReadableNativeArray {
        @RealObject ReadableNativeArray real;
        final List<Object> values = new ArrayList<>();

        /**
         * Appends, then clears the real array's two caches so the next read imports again.
         */
        void push(Object value) {
            values.add(value);
            ReflectionHelpers.setField(ReadableNativeArray.class, real, "mLocalArray", null);
            ReflectionHelpers.setField(ReadableNativeArray.class, real, "mLocalTypeArray", null);
        }

        @Implementation
        protected Object[] importArray() {
            return values.toArray();
        }

        @Implementation
        protected Object[] importTypeArray() {
            // One type per element, in the same order as importArray.
            return values.stream().map(ShadowNativeMaps::typeOf).toArray();
        }
    }

    @Implements(WritableNativeArray.class)
    public static class ShadowWritableNativeArray extends ShadowReadableNativeArray {
        @Implementation
        protected void pushNull() {
            push(null);
        }

        @Implementation
        protected void pushBoolean(boolean value) {
            push(value);
        }

        @Implementation
        protected void pushDouble(double value) {
            push(value);
        }

        @Implementation
        protected void pushInt(int value) {
            // Stored as a double: pushInt(2) reads back 2.0.
            push((double) value);
        }

        @Implementation
        protected void pushString(String value) {
            push(value);
        }

        @Implementation
        protected void pushNativeArray(ReadableNativeArray value) {
            push(value);
        }

        @Implementation
        protected void pushNativeMap(ReadableNativeMap value) {
            push(value);
        }
    }
}
