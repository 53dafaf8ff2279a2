/*
 * Registers twelve UI classes with their generated event accessor classes in the map shared with
 * ly.img.android.events.$EventAccessorMap. Its static block runs on first use of the class; the
 * brush map triggers it by reading classAccessorsMap before adding its own entry.
 */
package ly.img.android.pesdk.ui.events;

import java.util.HashMap;

import ly.img.android.pesdk.ui.model.state.$UiStateMenu_EventAccessor;
import ly.img.android.pesdk.ui.model.state.$UiState_EventAccessor;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.$ColorOptionToolPanel_EventAccessor;
import ly.img.android.pesdk.ui.panels.ColorOptionToolPanel;
import ly.img.android.pesdk.ui.viewholder.$ColorViewHolder_EventAccessor;
import ly.img.android.pesdk.ui.viewholder.ColorViewHolder;
import ly.img.android.pesdk.ui.widgets.$EditorRootView_EventAccessor;
import ly.img.android.pesdk.ui.widgets.$ImgLyTitleBar_EventAccessor;
import ly.img.android.pesdk.ui.widgets.$ProgressView_EventAccessor;
import ly.img.android.pesdk.ui.widgets.$ToolContainer_EventAccessor;
import ly.img.android.pesdk.ui.widgets.EditorRootView;
import ly.img.android.pesdk.ui.widgets.ImgLyTitleBar;
import ly.img.android.pesdk.ui.widgets.ProgressView;
import ly.img.android.pesdk.ui.widgets.ToolContainer;
import ly.img.android.pesdk.ui.widgets.buttons.$AcceptButton_EventAccessor;
import ly.img.android.pesdk.ui.widgets.buttons.$AcceptTextButton_EventAccessor;
import ly.img.android.pesdk.ui.widgets.buttons.$CancelButton_EventAccessor;
import ly.img.android.pesdk.ui.widgets.buttons.$CancelTextButton_EventAccessor;
import ly.img.android.pesdk.ui.widgets.buttons.AcceptButton;
import ly.img.android.pesdk.ui.widgets.buttons.AcceptTextButton;
import ly.img.android.pesdk.ui.widgets.buttons.CancelButton;
import ly.img.android.pesdk.ui.widgets.buttons.CancelTextButton;

public final class $EventAccessorMap {
  /**
   * Aliases the shared map instead of creating one, so each put below lands in the same HashMap
   * that the brush accessor map also fills.
   */
  public static final HashMap<Class<?>, Class<?>> classAccessorsMap = ly.img.android.events.$EventAccessorMap.a;

  static {
    // Reads the shared map before writing to it; unlike the brush map, this block touches no other
    // accessor map, so none is forced to initialize first.
    classAccessorsMap.size();

    // Each key is a class and each value its $<Name>_EventAccessor class; HashMap keeps the last
    // value on a repeated key, and put order does not affect lookup.
    classAccessorsMap.put(UiState.class, $UiState_EventAccessor.class);
    classAccessorsMap.put(CancelButton.class, $CancelButton_EventAccessor.class);
    classAccessorsMap.put(ColorOptionToolPanel.class, $ColorOptionToolPanel_EventAccessor.class);
    classAccessorsMap.put(AcceptTextButton.class, $AcceptTextButton_EventAccessor.class);
    classAccessorsMap.put(ProgressView.class, $ProgressView_EventAccessor.class);
    classAccessorsMap.put(EditorRootView.class, $EditorRootView_EventAccessor.class);
    classAccessorsMap.put(UiStateMenu.class, $UiStateMenu_EventAccessor.class);
    classAccessorsMap.put(CancelTextButton.class, $CancelTextButton_EventAccessor.class);
    classAccessorsMap.put(ImgLyTitleBar.class, $ImgLyTitleBar_EventAccessor.class);
    classAccessorsMap.put(AcceptButton.class, $AcceptButton_EventAccessor.class);
    classAccessorsMap.put(ColorViewHolder.class, $ColorViewHolder_EventAccessor.class);
    classAccessorsMap.put(ToolContainer.class, $ToolContainer_EventAccessor.class);
  }
}
