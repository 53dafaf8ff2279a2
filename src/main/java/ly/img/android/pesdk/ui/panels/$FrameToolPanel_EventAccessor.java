/*
 * Feeds TransformSettings.ASPECT, the only event handled, to a FrameToolPanel on the main thread
 * by passing the TransformSettings model to onAspectChange. add registers the panel through the
 * base $EventSet and, when initStates already names ASPECT, posts the same call to the main thread
 * once.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.events.$EventCall_TransformSettings_ASPECT;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;
import ly.img.android.pesdk.utils.ThreadUtils;

@Deprecated
@SuppressWarnings("all")
public class $FrameToolPanel_EventAccessor extends $EventSet
        implements
        $EventCall_TransformSettings_ASPECT.MainThread<FrameToolPanel> {


    private final static String[] synchronyEventNames = new String[0];
    private final static String[] mainThreadEventNames = new String[]{
            "TransformSettings.ASPECT",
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
        // The cast throws ClassCastException for any type other than FrameToolPanel.
        final FrameToolPanel object = (FrameToolPanel) instance;
        super.add(object);

        if (initStates.contains("TransformSettings.ASPECT")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    // The TransformSettings model is looked up when the runnable runs on the main
                    // thread.
                    object.onAspectChange(getStateModel(TransformSettings.class));
                }
            });
        }
    }

    @Override
    public void $callEvent_TransformSettings_ASPECT_MAIN_TREAD(FrameToolPanel __eventInstance, boolean isSynchron) {
        // isSynchron is ignored, so live events and the replay in add make the same call.
        __eventInstance.onAspectChange(getStateModel(TransformSettings.class));

    }



}
