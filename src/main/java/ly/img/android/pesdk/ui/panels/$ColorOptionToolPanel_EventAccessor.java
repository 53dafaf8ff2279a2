/*
 * Keeps a ColorOptionToolPanel in step with ColorPipetteState.COLOR, its only event, which is
 * delivered on the main thread and calls setPipetteColor. add registers the panel with the base
 * $EventSet and, when initStates already names that event, posts one setPipetteColor call to the
 * main thread.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.events.$EventCall_ColorPipetteState_COLOR;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;
import ly.img.android.pesdk.utils.ThreadUtils;

@Deprecated
@SuppressWarnings("all")
public class $ColorOptionToolPanel_EventAccessor extends $EventSet
        implements
        $EventCall_ColorPipetteState_COLOR.MainThread<ColorOptionToolPanel> {


    private final static String[] synchronyEventNames = new String[0];
    private final static String[] mainThreadEventNames = new String[]{
            "ColorPipetteState.COLOR",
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
        // The cast fails with ClassCastException for any other type.
        final ColorOptionToolPanel object = (ColorOptionToolPanel) instance;
        super.add(object);

        if (initStates.contains("ColorPipetteState.COLOR")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    // Takes no argument, so this accessor does not pass the colour in.
                    object.setPipetteColor();
                }
            });
        }
    }

    @Override
    public void $callEvent_ColorPipetteState_COLOR_MAIN_TREAD(ColorOptionToolPanel __eventInstance, boolean isSynchron) {
        // This is the same call as the replay in add, and the isSynchron flag is ignored.
        __eventInstance.setPipetteColor();

    }



}
