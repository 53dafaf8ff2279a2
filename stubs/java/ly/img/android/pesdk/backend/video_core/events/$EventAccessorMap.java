// Stand-in for the editor SDK's video_core event map (the SDK is not served): the video classes are
// not here, so it maps none.
package ly.img.android.pesdk.backend.video_core.events;

import java.util.HashMap;

public final class $EventAccessorMap {
    public static final HashMap<Class<?>, Class<?>> classAccessorsMap = ly.img.android.events.$EventAccessorMap.a;
}
