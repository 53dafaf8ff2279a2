package ly.img.android.pesdk.ui.adjustment.events;

import java.util.HashMap;

import ly.img.android.pesdk.ui.panels.$AdjustmentToolPanel_EventAccessor;
import ly.img.android.pesdk.ui.panels.AdjustmentToolPanel;

/**
 * Contains a map with each class and its belonging event accessor.
 */
@SuppressWarnings({"unused", "unchecked"})
public final class $EventAccessorMap {
    // The reference is final, but the map stays mutable and is filled during class initialization.
    public static final HashMap<Class<?>, Class<?>> classAccessorsMap;

    static {
        // The same map object is reused rather than copied, so entries put below also appear
        // there.
        classAccessorsMap = ly.img.android.events.$EventAccessorMap.a;
        // Touching the sub maps runs their static initializers, which register their entries.
        ly.img.android.pesdk.ui.events.$EventAccessorMap.classAccessorsMap.size(); //SUB MAP
        ly.img.android.pesdk.backend.adjustment.events.$EventAccessorMap.classAccessorsMap.size(); //SUB MAP
        classAccessorsMap.size();
        //ENTRY MAPPING START

        classAccessorsMap.put(AdjustmentToolPanel.class, $AdjustmentToolPanel_EventAccessor.class);
    }
}
