/*
 * Routes state events to a FrameOptionToolPanel across two delivery paths.
 * FrameSettings.FRAME_CONFIG is synchronous and calls refresh. The other six are main-thread
 * events: history events call onHistoryChanged with the HistoryState model, layer list and
 * selection changes call onLayerOrderChange, and UiStateMenu.TOOL_STACK_CHANGED arms the
 * changeQuickOptionVisibility TimeOutObject. That timer's callback later calls
 * changeQuickOptionVisibility with the UiStateMenu model on the panel it was armed with. add
 * replays these handlers once for a new panel when initStates already names their events.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.events.$EventCall_FrameSettings_FRAME_CONFIG;
import ly.img.android.events.$EventCall_HistoryState_HISTORY_CREATED;
import ly.img.android.events.$EventCall_HistoryState_REDO;
import ly.img.android.events.$EventCall_HistoryState_UNDO;
import ly.img.android.events.$EventCall_LayerListSettings_LAYER_LIST;
import ly.img.android.events.$EventCall_LayerListSettings_SELECTED_LAYER;
import ly.img.android.events.$EventCall_UiStateMenu_TOOL_STACK_CHANGED;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;
import ly.img.android.pesdk.utils.TimeOutObject;

@Deprecated
@SuppressWarnings("all")
public class $FrameOptionToolPanel_EventAccessor extends $EventSet
        implements
        $EventCall_FrameSettings_FRAME_CONFIG.Synchrony<FrameOptionToolPanel>,
        $EventCall_HistoryState_UNDO.MainThread<FrameOptionToolPanel>,
        $EventCall_HistoryState_REDO.MainThread<FrameOptionToolPanel>,
        $EventCall_HistoryState_HISTORY_CREATED.MainThread<FrameOptionToolPanel>,
        $EventCall_LayerListSettings_SELECTED_LAYER.MainThread<FrameOptionToolPanel>,
        $EventCall_UiStateMenu_TOOL_STACK_CHANGED.MainThread<FrameOptionToolPanel>,
        $EventCall_LayerListSettings_LAYER_LIST.MainThread<FrameOptionToolPanel> {


    /**
     * FRAME_CONFIG is the only name here because its handler implements the Synchrony interface
     * instead of MainThread.
     */
    private final static String[] synchronyEventNames = new String[]{
            "FrameSettings.FRAME_CONFIG",
    };
    private final static String[] mainThreadEventNames = new String[]{
            "HistoryState.UNDO",
            "HistoryState.REDO",
            "HistoryState.HISTORY_CREATED",
            "LayerListSettings.SELECTED_LAYER",
            "UiStateMenu.TOOL_STACK_CHANGED",
            "LayerListSettings.LAYER_LIST",
    };
    private final static String[] workerThreadEventNames = new String[0];
    /**
     * The timer is shared by every panel this accessor serves, and the panel handed to setTimeOut
     * comes back as which.
     */
    private TimeOutObject<FrameOptionToolPanel> changeQuickOptionVisibility = new TimeOutObject<FrameOptionToolPanel>()
            .setCallback(new TimeOutObject.Callback<FrameOptionToolPanel>() {
                @Override
                public void onTimeOut(FrameOptionToolPanel which) {
                    which.changeQuickOptionVisibility(getStateModel(UiStateMenu.class));
                }
            });

    @Override
    public String[] getSynchronyEventNames() {
        return synchronyEventNames;
    }

    @Override
    public String[] getMainThreadEventNames() {
        return mainThreadEventNames;
    }

    @Override
    public String[] getWorkerThreadEventNames() {
        return workerThreadEventNames;
    }


    @Override
    public synchronized void add(Object instance) {
        final FrameOptionToolPanel object = (FrameOptionToolPanel) instance;
        super.add(object);

        // The history replay calls only onHistoryChanged. Unlike the live UNDO and REDO handlers,
        // it does not call updateSeekBarView.
        if (initStates.contains("HistoryState.UNDO") ||
                initStates.contains("HistoryState.REDO") ||
                initStates.contains("HistoryState.HISTORY_CREATED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.onHistoryChanged(getStateModel(HistoryState.class));
                }
            });
        }

        if (initStates.contains("LayerListSettings.LAYER_LIST") ||
                initStates.contains("LayerListSettings.SELECTED_LAYER")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.onLayerOrderChange();
                }
            });
        }

        // Runs refresh on the calling thread with no main-thread post, matching the synchronous
        // delivery of FRAME_CONFIG.
        if (initStates.contains("FrameSettings.FRAME_CONFIG")) {
            object.refresh();
        }

        // Here the timer is armed from inside a main-thread runnable, whereas BrushToolPanel's
        // replay arms its timer directly on the calling thread.
        if (initStates.contains("UiStateMenu.TOOL_STACK_CHANGED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    changeQuickOptionVisibility.setTimeOut(30, object);
                }
            });
        }
    }

    @Override
    public void $callEvent_FrameSettings_FRAME_CONFIG(FrameOptionToolPanel __eventInstance, boolean isSynchron) {
        __eventInstance.refresh();

    }

    @Override
    public void $callEvent_HistoryState_HISTORY_CREATED_MAIN_TREAD(FrameOptionToolPanel __eventInstance, boolean isSynchron) {
        // HISTORY_CREATED refreshes only the history state and leaves the seek bar alone, unlike
        // UNDO and REDO.
        __eventInstance.onHistoryChanged(getStateModel(HistoryState.class));

    }


    @Override
    public void $callEvent_HistoryState_REDO_MAIN_TREAD(FrameOptionToolPanel __eventInstance, boolean isSynchron) {
        // onHistoryChanged comes first, so updateSeekBarView runs after the panel has handled the
        // HistoryState model.
        __eventInstance.onHistoryChanged(getStateModel(HistoryState.class));

        __eventInstance.updateSeekBarView();

    }


    @Override
    public void $callEvent_HistoryState_UNDO_MAIN_TREAD(FrameOptionToolPanel __eventInstance, boolean isSynchron) {
        __eventInstance.onHistoryChanged(getStateModel(HistoryState.class));

        __eventInstance.updateSeekBarView();

    }

    @Override
    public void $callEvent_LayerListSettings_LAYER_LIST_MAIN_TREAD(FrameOptionToolPanel __eventInstance, boolean isSynchron) {
        __eventInstance.onLayerOrderChange();

    }


    @Override
    public void $callEvent_LayerListSettings_SELECTED_LAYER_MAIN_TREAD(FrameOptionToolPanel __eventInstance, boolean isSynchron) {
        __eventInstance.onLayerOrderChange();

    }


    /**
     * Does not call the panel directly. The visibility change happens only when the timer armed
     * with 30 fires its callback.
     */
    @Override
    public void $callEvent_UiStateMenu_TOOL_STACK_CHANGED_MAIN_TREAD(FrameOptionToolPanel __eventInstance, boolean isSynchron) {
        // Both synchronous and non-synchronous TOOL_STACK_CHANGED deliveries arm the timer.
        changeQuickOptionVisibility.setTimeOut(30, __eventInstance);


    }


}
