/*
 * Routes state events to a BrushToolPanel. Six events arrive on the main thread: history changes
 * refresh undo/redo through onHistoryButtonStateChanged, layer list and selection changes call
 * onLayerOrderChange, and brush colour changes call updateColorItem.
 * EditorShowState.LAYER_TOUCH_END is the only synchronous event. It does not call the panel
 * directly but arms the saveHistoryOnTouchEnd TimeOutObject, whose callback later calls
 * saveHistoryOnTouchEnd with the UiStateMenu model. add replays each handler once for a new panel
 * when initStates already names one of its events.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.events.$EventCall_BrushSettings_COLOR;
import ly.img.android.events.$EventCall_EditorShowState_LAYER_TOUCH_END;
import ly.img.android.events.$EventCall_HistoryState_HISTORY_CREATED;
import ly.img.android.events.$EventCall_HistoryState_REDO;
import ly.img.android.events.$EventCall_HistoryState_UNDO;
import ly.img.android.events.$EventCall_LayerListSettings_LAYER_LIST;
import ly.img.android.events.$EventCall_LayerListSettings_SELECTED_LAYER;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;
import ly.img.android.pesdk.utils.TimeOutObject;

@Deprecated
@SuppressWarnings("all")
public class $BrushToolPanel_EventAccessor extends $EventSet
        implements
        $EventCall_HistoryState_UNDO.MainThread<BrushToolPanel>,
        $EventCall_HistoryState_REDO.MainThread<BrushToolPanel>,
        $EventCall_BrushSettings_COLOR.MainThread<BrushToolPanel>,
        $EventCall_HistoryState_HISTORY_CREATED.MainThread<BrushToolPanel>,
        $EventCall_LayerListSettings_SELECTED_LAYER.MainThread<BrushToolPanel>,
        $EventCall_EditorShowState_LAYER_TOUCH_END.Synchrony<BrushToolPanel>,
        $EventCall_LayerListSettings_LAYER_LIST.MainThread<BrushToolPanel> {


    /**
     * Listed here rather than with the main-thread names because its handler implements the
     * Synchrony interface and only arms a timer.
     */
    private final static String[] synchronyEventNames = new String[]{
            "EditorShowState.LAYER_TOUCH_END",
    };
    private final static String[] mainThreadEventNames = new String[]{
            "HistoryState.UNDO",
            "HistoryState.REDO",
            "BrushSettings.COLOR",
            "HistoryState.HISTORY_CREATED",
            "LayerListSettings.SELECTED_LAYER",
            "LayerListSettings.LAYER_LIST",
    };
    private final static String[] workerThreadEventNames = new String[0];
    /**
     * There is one timer per accessor instance, shared by every panel passed to it. setTimeOut
     * receives the panel, and the callback gets that same panel back as which.
     */
    private TimeOutObject<BrushToolPanel> saveHistoryOnTouchEnd = new TimeOutObject<BrushToolPanel>()
            .setCallback(new TimeOutObject.Callback<BrushToolPanel>() {
                @Override
                public void onTimeOut(BrushToolPanel which) {
                    // The UiStateMenu model is fetched when the timeout fires, not when the touch
                    // ends.
                    which.saveHistoryOnTouchEnd(getStateModel(UiStateMenu.class));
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
        // The cast throws ClassCastException for any type other than BrushToolPanel.
        final BrushToolPanel object = (BrushToolPanel) instance;
        super.add(object);

        // Either layer name triggers a single onLayerOrderChange call on the main thread.
        if (initStates.contains("LayerListSettings.LAYER_LIST") ||
                initStates.contains("LayerListSettings.SELECTED_LAYER")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.onLayerOrderChange();
                }
            });
        }

        if (initStates.contains("HistoryState.UNDO") ||
                initStates.contains("HistoryState.REDO") ||
                initStates.contains("HistoryState.HISTORY_CREATED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.onHistoryButtonStateChanged(getStateModel(HistoryState.class));
                }
            });
        }

        // Unlike the other branches, this one arms the timer directly on the calling thread,
        // matching the synchronous delivery of the same event below.
        if (initStates.contains("EditorShowState.LAYER_TOUCH_END")) {
            // Uses the same value 30 as the live handler, so a replay and a real touch end go
            // through the same timer path.
            saveHistoryOnTouchEnd.setTimeOut(30, object);
        }

        if (initStates.contains("BrushSettings.COLOR")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.updateColorItem();
                }
            });
        }
    }

    @Override
    public void $callEvent_BrushSettings_COLOR_MAIN_TREAD(BrushToolPanel __eventInstance, boolean isSynchron) {
        __eventInstance.updateColorItem();

    }


    @Override
    public void $callEvent_EditorShowState_LAYER_TOUCH_END(BrushToolPanel __eventInstance, boolean isSynchron) {
        // isSynchron is ignored. The panel's history save happens only in the timer callback set
        // up on saveHistoryOnTouchEnd.
        saveHistoryOnTouchEnd.setTimeOut(30, __eventInstance);

    }

    @Override
    public void $callEvent_HistoryState_HISTORY_CREATED_MAIN_TREAD(BrushToolPanel __eventInstance, boolean isSynchron) {
        __eventInstance.onHistoryButtonStateChanged(getStateModel(HistoryState.class));

    }


    @Override
    public void $callEvent_HistoryState_REDO_MAIN_TREAD(BrushToolPanel __eventInstance, boolean isSynchron) {
        __eventInstance.onHistoryButtonStateChanged(getStateModel(HistoryState.class));

    }


    @Override
    public void $callEvent_HistoryState_UNDO_MAIN_TREAD(BrushToolPanel __eventInstance, boolean isSynchron) {
        __eventInstance.onHistoryButtonStateChanged(getStateModel(HistoryState.class));

    }

    /**
     * LAYER_LIST and SELECTED_LAYER both map to onLayerOrderChange, so the panel cannot tell which
     * of the two fired.
     */
    @Override
    public void $callEvent_LayerListSettings_LAYER_LIST_MAIN_TREAD(BrushToolPanel __eventInstance, boolean isSynchron) {
        __eventInstance.onLayerOrderChange();

    }


    @Override
    public void $callEvent_LayerListSettings_SELECTED_LAYER_MAIN_TREAD(BrushToolPanel __eventInstance, boolean isSynchron) {
        __eventInstance.onLayerOrderChange();

    }


}
