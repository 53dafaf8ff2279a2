package ly.img.android.pesdk.ui.all.events;

import java.util.HashMap;

import ly.img.android.pesdk.ui.activity.$EditorActivity_EventAccessor;
import ly.img.android.pesdk.ui.activity.EditorActivity;
import ly.img.android.pesdk.ui.panels.$MenuToolPanel_EventAccessor;
import ly.img.android.pesdk.ui.panels.MenuToolPanel;

/**
 * Contains a map with each class and its belonging event accessor.
 */
@SuppressWarnings({"unused", "unchecked"})
public final class $EventAccessorMap {
    public static final HashMap<Class<?>, Class<?>> classAccessorsMap;

    static {
        // This aliases the map object rather than copying it, so the puts below fill that map too.
        classAccessorsMap = ly.img.android.events.$EventAccessorMap.a;
        // Touching the sub maps runs their static initializers, which register their entries.
        ly.img.android.pesdk.ui.events.$EventAccessorMap.classAccessorsMap.size(); //SUB MAP
        classAccessorsMap.size();
        // Loading this sub map runs its initializer before the entries below are put.
        ly.img.android.pesdk.backend.video_core.events.$EventAccessorMap.classAccessorsMap.size(); //SUB MAP
        //ENTRY MAPPING START
        classAccessorsMap.put(EditorActivity.class, $EditorActivity_EventAccessor.class);
        // A repeated key overwrites the earlier accessor, so the last put wins.
        classAccessorsMap.put(MenuToolPanel.class, $MenuToolPanel_EventAccessor.class);
    }
}
