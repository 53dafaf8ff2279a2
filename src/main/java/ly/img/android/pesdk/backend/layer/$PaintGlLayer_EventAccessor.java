/*
 * Routes two editor events to a PaintGlLayer. The transformation event goes to
 * onWorldTransformationChanged with the current EditorShowState, and the canceled-layer event goes
 * to onTouchEnd. The three name arrays tell the base $EventSet which names are delivered on the
 * main thread, synchronously or on a worker thread, and the $callEvent methods are the handlers
 * for those names. add registers a layer and, for each of the two names already in the inherited
 * initStates, fires the matching handler once at registration.
 */
package ly.img.android.pesdk.backend.layer;

import ly.img.android.events.$EventCall_EditorShowState_CANCELED_LAYER_EVENT;
import ly.img.android.events.$EventCall_EditorShowState_TRANSFORMATION;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * State change / Event listener (PaintGlLayer.class)
 *
 * @see PaintGlLayer
 */
@Deprecated
public class $PaintGlLayer_EventAccessor extends $EventSet implements
    $EventCall_EditorShowState_TRANSFORMATION.MainThread<PaintGlLayer>,
    $EventCall_EditorShowState_CANCELED_LAYER_EVENT.Synchrony<PaintGlLayer> {

  private static final String[] synchronyEventNames = {
    "EditorShowState.CANCELED_LAYER_EVENT"
  };
  private static final String[] mainThreadEventNames = {
    "EditorShowState.TRANSFORMATION"
  };
  private static final String[] workerThreadEventNames = {
  };

  @Override
  public synchronized void add(Object o) {
    // A ClassCastException is thrown here for anything but a PaintGlLayer, before super.add is
    // reached.
    final PaintGlLayer object = ((PaintGlLayer) o);
    super.add(object);
    if (initStates.contains("EditorShowState.TRANSFORMATION")) {
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
        @Override
        public void run() {
          object.onWorldTransformationChanged(getStateModel(
            EditorShowState.class));
        }
      });
    }
    // The touch-end replay is called inline, not posted, so it runs on the thread calling add
    // while the synchronized lock is still held.
    if (initStates.contains("EditorShowState.CANCELED_LAYER_EVENT")) {
      object.onTouchEnd();
    }
  }

  @Override
  public void $callEvent_EditorShowState_CANCELED_LAYER_EVENT(
    PaintGlLayer target, boolean setOnAdd) {
    target.onTouchEnd();
  }

  @Override
  public void $callEvent_EditorShowState_TRANSFORMATION_MAIN_TREAD(
    PaintGlLayer target, boolean setOnAdd) {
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
