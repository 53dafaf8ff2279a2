/*
 * Adds BrushToolPanel's event accessor to the map shared with
 * ly.img.android.events.$EventAccessorMap, after touching the backend brush and ui maps so their
 * static blocks register their entries first.
 */
package ly.img.android.pesdk.ui.brush.events;

import java.util.HashMap;

import ly.img.android.pesdk.ui.panels.$BrushToolPanel_EventAccessor;
import ly.img.android.pesdk.ui.panels.BrushToolPanel;

public final class $EventAccessorMap {
  public static final HashMap<Class<?>, Class<?>> classAccessorsMap = ly.img.android.events.$EventAccessorMap.a;

  static {
    // Touch the dependent maps so their static initializers register their accessors first.
    ly.img.android.pesdk.backend.brush.events.$EventAccessorMap.classAccessorsMap.size();
    classAccessorsMap.size();
    ly.img.android.pesdk.ui.events.$EventAccessorMap.classAccessorsMap.size();

    classAccessorsMap.put(BrushToolPanel.class, $BrushToolPanel_EventAccessor.class);
  }
}
