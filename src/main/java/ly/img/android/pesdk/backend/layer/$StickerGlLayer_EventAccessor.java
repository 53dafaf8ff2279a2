/*
 * Feeds EditorShowState.TRANSFORMATION to a StickerGlLayer as a main-thread call to
 * onWorldTransformationChanged with the current EditorShowState. That is the only name declared,
 * listed as a main-thread event, and the synchrony and worker lists are empty. add registers the
 * layer through $EventSet and replays that event once if its name is already in initStates.
 */
package ly.img.android.pesdk.backend.layer;

import ly.img.android.events.$EventCall_EditorShowState_TRANSFORMATION;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * State change / Event listener (StickerGlLayer.class)
 *
 * @see StickerGlLayer
 */
@Deprecated
public class $StickerGlLayer_EventAccessor extends $EventSet implements
    $EventCall_EditorShowState_TRANSFORMATION.MainThread<StickerGlLayer> {

  private static final String[] synchronyEventNames = {
  };
  private static final String[] mainThreadEventNames = {
    "EditorShowState.TRANSFORMATION"
  };
  private static final String[] workerThreadEventNames = {
  };

  @Override
  public synchronized void add(Object o) {
    final StickerGlLayer object = ((StickerGlLayer) o);
    super.add(object);
    // The replay is handed to ThreadUtils.runOnMainThread rather than called on the adding thread,
    // matching the MainThread handler below.
    if (initStates.contains("EditorShowState.TRANSFORMATION")) {
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
        @Override
        public void run() {
          object.onWorldTransformationChanged(getStateModel(
            EditorShowState.class));
        }
      });
    }
  }

  @Override
  public void $callEvent_EditorShowState_TRANSFORMATION_MAIN_TREAD(
    StickerGlLayer target, boolean setOnAdd) {
    target.onWorldTransformationChanged(getStateModel(
      EditorShowState.class));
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
  public String[] getSynchronyEventNames() {
    return synchronyEventNames;
  }
}
