/*
 * Replaces Arguments.createMap and createArray with constructors of JavaOnlyMap and JavaOnlyArray,
 * so code that builds maps and arrays through Arguments gets ones that need no native library.
 * Each call returns a new, empty instance.
 */
package host;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: React Native's native maps and arrays need its C++ bridge, which cannot load on the
 * JVM, so the maps and arrays the code creates are React Native's own Java-only ones.
 */
@Implements(Arguments.class)
public class ShadowArguments {

    @Implementation
    protected static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    @Implementation
    protected static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
