// Stand-in for the editor SDK's generated root event map (the SDK is not served): each listener
// class to its generated $..._EventAccessor; the modules' maps fill it.
package ly.img.android.events;

import java.util.HashMap;

public final class $EventAccessorMap {
    public static final HashMap<Class<?>, Class<?>> a = new HashMap<>();
    public static final HashMap<Class<?>, Class<?>> classAccessorsMap = a;
}
