// Stand-in for the editor SDK's generated event accessor of EditorActivity (the SDK is not
// served): the menu's close, cancel, accept and save buttons and the source's load result reach the
// editor's handlers; a load result sent before the editor registered is handed on at once.
package ly.img.android.pesdk.ui.activity;

import ly.img.android.events.$EventCall_LoadState_SOURCE_INFO;
import ly.img.android.events.$EventCall_LoadState_SOURCE_IS_BROKEN;
import ly.img.android.events.$EventCall_UiStateMenu_ACCEPT_CLICKED;
import ly.img.android.events.$EventCall_UiStateMenu_CANCEL_CLICKED;
import ly.img.android.events.$EventCall_UiStateMenu_CLOSE_CLICKED;
import ly.img.android.events.$EventCall_UiStateMenu_SAVE_CLICKED;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;

public class $EditorActivity_EventAccessor extends $EventSet implements
        $EventCall_UiStateMenu_CLOSE_CLICKED.MainThread<EditorActivity>,
        $EventCall_UiStateMenu_CANCEL_CLICKED.MainThread<EditorActivity>,
        $EventCall_UiStateMenu_ACCEPT_CLICKED.MainThread<EditorActivity>,
        $EventCall_UiStateMenu_SAVE_CLICKED.MainThread<EditorActivity>,
        $EventCall_LoadState_SOURCE_INFO.MainThread<EditorActivity>,
        $EventCall_LoadState_SOURCE_IS_BROKEN.MainThread<EditorActivity> {

    private static final String[] mainThreadEventNames = {
            "UiStateMenu.CLOSE_CLICKED", "UiStateMenu.CANCEL_CLICKED", "UiStateMenu.ACCEPT_CLICKED",
            "UiStateMenu.SAVE_CLICKED", "LoadState.SOURCE_INFO", "LoadState.SOURCE_IS_BROKEN"
    };

    @Override
    public String[] getMainThreadEventNames() {
        return mainThreadEventNames;
    }

    @Override
    public synchronized void add(Object instance) {
        EditorActivity activity = (EditorActivity) instance;
        super.add(activity);
        if (initStates.contains("LoadState.SOURCE_INFO")) activity.onSourceInfoReady();
        if (initStates.contains("LoadState.SOURCE_IS_BROKEN")) activity.showLoadingErrorDialogIfNecessary();
    }

    @Override
    public void $callEvent_UiStateMenu_CLOSE_CLICKED_MAIN_TREAD(EditorActivity target, boolean isSynchron) {
        target.onCloseClicked();
    }

    @Override
    public void $callEvent_UiStateMenu_CANCEL_CLICKED_MAIN_TREAD(EditorActivity target, boolean isSynchron) {
        target.onCancelClicked();
    }

    @Override
    public void $callEvent_UiStateMenu_ACCEPT_CLICKED_MAIN_TREAD(EditorActivity target, boolean isSynchron) {
        target.onAcceptClicked();
    }

    @Override
    public void $callEvent_UiStateMenu_SAVE_CLICKED_MAIN_TREAD(EditorActivity target, boolean isSynchron) {
        target.onSaveClicked();
    }

    @Override
    public void $callEvent_LoadState_SOURCE_INFO_MAIN_TREAD(EditorActivity target, boolean isSynchron) {
        target.onSourceInfoReady();
    }

    @Override
    public void $callEvent_LoadState_SOURCE_IS_BROKEN_MAIN_TREAD(EditorActivity target, boolean isSynchron) {
        target.showLoadingErrorDialogIfNecessary();
    }
}
