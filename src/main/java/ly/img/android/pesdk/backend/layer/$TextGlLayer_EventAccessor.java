/*
 * Binds a TextGlLayer to the same pair of events as the text-design accessor. World transformation
 * changes reach onWorldTransformationChanged on the main thread, and horizontal flips reach
 * onFlipImage synchronously. The synchrony, main-thread and worker arrays hold one, one and zero
 * names, and the getters expose them to $EventSet. On add, the layer is registered first and then
 * caught up with any of the two events whose names are already in initStates.
 */
package ly.img.android.pesdk.backend.layer;

import ly.img.android.events.$EventCall_EditorShowState_TRANSFORMATION;
import ly.img.android.events.$EventCall_TransformSettings_HORIZONTAL_FLIP;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * State change / Event listener (TextGlLayer.class)
 *
 * @see TextGlLayer
 */
@Deprecated
public class $TextGlLayer_EventAccessor extends $EventSet implements
    $EventCall_EditorShowState_TRANSFORMATION.MainThread<TextGlLayer>,
    $EventCall_TransformSettings_HORIZONTAL_FLIP.Synchrony<TextGlLayer> {

  private static final String[] synchronyEventNames = {
    "TransformSettings.HORIZONTAL_FLIP"
  };
  private static final String[] mainThreadEventNames = {
    "EditorShowState.TRANSFORMATION"
  };
  private static final String[] workerThreadEventNames = {
  };

  /**
   * The cast happens before super.add, so an object of another type is rejected with a
   * ClassCastException and never registered.
   */
  @Override
  public synchronized void add(Object o) {
    final TextGlLayer object = ((TextGlLayer) o);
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
    // The flip catch-up runs immediately on the caller's thread, so onFlipImage has already run
    // when add returns.
    if (initStates.contains("TransformSettings.HORIZONTAL_FLIP")) {
      object.onFlipImage(getStateModel(
        TransformSettings.class));
    }
  }

  @Override
  public void $callEvent_EditorShowState_TRANSFORMATION_MAIN_TREAD(
    TextGlLayer target, boolean setOnAdd) {
    target.onWorldTransformationChanged(getStateModel(
      EditorShowState.class));
  }

  @Override
  public void $callEvent_TransformSettings_HORIZONTAL_FLIP(
    TextGlLayer target, boolean setOnAdd) {
    // This is the same call the replay in add makes, so a layer sees one code path whether the
    // flip comes before or after registration.
    target.onFlipImage(getStateModel(
      TransformSettings.class));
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
