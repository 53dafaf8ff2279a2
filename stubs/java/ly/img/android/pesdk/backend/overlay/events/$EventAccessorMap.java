// Stand-in for the editor SDK's backend overlay event map (the SDK is not served): the overlay
// renderer is not here, so it maps none.
package ly.img.android.pesdk.backend.overlay.events;

import java.util.HashMap;

public final class $EventAccessorMap {
    public static final HashMap<Class<?>, Class<?>> classAccessorsMap = ly.img.android.events.$EventAccessorMap.a;
}
