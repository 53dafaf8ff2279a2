/*
 * Makes native library loading a no-op on the JVM: init does nothing and loadLibrary reports
 * success without loading anything, so callers go on as if the library were present.
 */
package host;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: the JVM has none of the app's Android native libraries, so loading one is a no-op
 * and the loader needs no setup.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {

    @Implementation
    protected static void init(Context context, boolean nativeExopackage) {
    }

    @Implementation
    protected static boolean loadLibrary(String shortName) {
        return true;
    }
}
