/*
 * Routes state events to an AdjustmentToolPanel. All four events it handles are delivered on the
 * main thread, and none on the synchronous or worker paths. The three HistoryState events (UNDO,
 * REDO, HISTORY_CREATED) share one handler, which passes the current HistoryState model to
 * onHistoryButtonStateChanged. ColorAdjustmentSettings.STATE_REVERTED calls updateSeekBar. The
 * name arrays tell the base $EventSet which delivery path each event takes, and add replays the
 * matching handlers for a newly registered panel when initStates already names one of these
 * events.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.events.$EventCall_ColorAdjustmentSettings_STATE_REVERTED;
import ly.img.android.events.$EventCall_HistoryState_HISTORY_CREATED;
import ly.img.android.events.$EventCall_HistoryState_REDO;
import ly.img.android.events.$EventCall_HistoryState_UNDO;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;
import ly.img.android.pesdk.utils.ThreadUtils;

@Deprecated
@SuppressWarnings("all")
public class $AdjustmentToolPanel_EventAccessor extends $EventSet
        implements
        $EventCall_HistoryState_UNDO.MainThread<AdjustmentToolPanel>,
        $EventCall_HistoryState_REDO.MainThread<AdjustmentToolPanel>,
        $EventCall_ColorAdjustmentSettings_STATE_REVERTED.MainThread<AdjustmentToolPanel>,
        $EventCall_HistoryState_HISTORY_CREATED.MainThread<AdjustmentToolPanel> {


    /**
     * Empty because this accessor handles nothing synchronously. The getter below returns this
     * same static array on every call, shared by all instances, so writing into it would change
     * the list for every accessor.
     */
    private final static String[] synchronyEventNames = new String[0];
    /**
     * Must stay in step with the MainThread interfaces implemented above and with the
     * $callEvent_..._MAIN_TREAD methods below.
     */
    private final static String[] mainThreadEventNames = new String[]{
            "HistoryState.UNDO",
            "HistoryState.REDO",
            "ColorAdjustmentSettings.STATE_REVERTED",
            "HistoryState.HISTORY_CREATED",
    };
    private final static String[] workerThreadEventNames = new String[0];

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
        // The cast throws ClassCastException if anything other than an AdjustmentToolPanel is
        // registered here.
        final AdjustmentToolPanel object = (AdjustmentToolPanel) instance;
        // super.add runs first, and only then is initStates checked for events to replay.
        super.add(object);

        // Any one of the three history names is enough, and the handler runs once rather than once
        // per matching name.
        if (initStates.contains("HistoryState.UNDO") ||
                initStates.contains("HistoryState.REDO") ||
                initStates.contains("HistoryState.HISTORY_CREATED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    // getStateModel is read when the runnable runs on the main thread, not when
                    // add is called.
                    object.onHistoryButtonStateChanged(getStateModel(HistoryState.class));
                }
            });
        }

        if (initStates.contains("ColorAdjustmentSettings.STATE_REVERTED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.updateSeekBar();
                }
            });
        }
    }

    @Override
    public void $callEvent_ColorAdjustmentSettings_STATE_REVERTED_MAIN_TREAD(AdjustmentToolPanel __eventInstance, boolean isSynchron) {
        // The isSynchron flag is not used by any handler in this class.
        __eventInstance.updateSeekBar();

    }


    @Override
    public void $callEvent_HistoryState_HISTORY_CREATED_MAIN_TREAD(AdjustmentToolPanel __eventInstance, boolean isSynchron) {
        __eventInstance.onHistoryButtonStateChanged(getStateModel(HistoryState.class));

    }


    @Override
    public void $callEvent_HistoryState_REDO_MAIN_TREAD(AdjustmentToolPanel __eventInstance, boolean isSynchron) {
        __eventInstance.onHistoryButtonStateChanged(getStateModel(HistoryState.class));

    }


    @Override
    public void $callEvent_HistoryState_UNDO_MAIN_TREAD(AdjustmentToolPanel __eventInstance, boolean isSynchron) {
        __eventInstance.onHistoryButtonStateChanged(getStateModel(HistoryState.class));

    }



}
