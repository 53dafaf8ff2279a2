package ly.img.android.pesdk.ui.overlay.events;

import java.util.HashMap;

import ly.img.android.pesdk.ui.viewholder.$OverlayViewHolder_EventAccessor;
import ly.img.android.pesdk.ui.viewholder.OverlayViewHolder;

/**
 * All maps named classAccessorsMap in these packages refer to the same HashMap, so an entry put
 * through any of them can be looked up through every one.
 */
@SuppressWarnings("all")
public final class $EventAccessorMap {
    /**
     * {@link java.util.HashMap HashMap} that maps the StateHandlers class to the $EventSet<br>
     * Format:<br>
     * <code>
     * Map<
     * Class<? extends StateHandler>, <br>
     * Class<? extends $EventSet>
     * ></code>
     */
    public static final HashMap<Class<?>, Class<?>> classAccessorsMap = ly.img.android.events.$EventAccessorMap.classAccessorsMap;

    static {
        // Touching the other maps initialises their classes, so their accessors end up in the shared map
        ly.img.android.pesdk.backend.overlay.events.$EventAccessorMap.classAccessorsMap.size();
        ly.img.android.pesdk.ui.events.$EventAccessorMap.classAccessorsMap.size();
        // The class then adds its own entry to that same shared map.
        classAccessorsMap.size();
        // After this line, a lookup of OverlayViewHolder finds $OverlayViewHolder_EventAccessor.
        classAccessorsMap.put(OverlayViewHolder.class, $OverlayViewHolder_EventAccessor.class);
    }
}
