/*
 * Connects a TextDesignGlLayer to two events. EditorShowState.TRANSFORMATION is delivered on the
 * main thread to onWorldTransformationChanged, and TransformSettings.HORIZONTAL_FLIP is delivered
 * synchronously to onFlipImage with the current TransformSettings. Each name sits in the array for
 * its delivery thread, which the base $EventSet reads through the three getters. add first
 * registers the layer with super.add, then replays each name already present in initStates through
 * the same handler once, so a layer added after these events still receives them.
 */
package ly.img.android.pesdk.backend.layer;

import ly.img.android.events.$EventCall_EditorShowState_TRANSFORMATION;
import ly.img.android.events.$EventCall_TransformSettings_HORIZONTAL_FLIP;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * State change / Event listener (TextDesignGlLayer.class)
 *
 * @see TextDesignGlLayer
 */
@Deprecated
public class $TextDesignGlLayer_EventAccessor extends $EventSet implements
    $EventCall_EditorShowState_TRANSFORMATION.MainThread<TextDesignGlLayer>,
    $EventCall_TransformSettings_HORIZONTAL_FLIP.Synchrony<TextDesignGlLayer> {

  private static final String[] synchronyEventNames = {
    "TransformSettings.HORIZONTAL_FLIP"
  };
  private static final String[] mainThreadEventNames = {
    "EditorShowState.TRANSFORMATION"
  };
  private static final String[] workerThreadEventNames = {
  };

  /**
   * Synchronized so that registration and the replays below are not interleaved with another add
   * on this accessor.
   */
  @Override
  public synchronized void add(Object o) {
    final TextDesignGlLayer object = ((TextDesignGlLayer) o);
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
    // Unlike the transformation replay above, which is posted to the main thread, the flip replay
    // runs directly on the thread calling add, inside its lock.
    if (initStates.contains("TransformSettings.HORIZONTAL_FLIP")) {
      object.onFlipImage(getStateModel(
        TransformSettings.class));
    }
  }

  @Override
  public void $callEvent_EditorShowState_TRANSFORMATION_MAIN_TREAD(
    TextDesignGlLayer target, boolean setOnAdd) {
    target.onWorldTransformationChanged(getStateModel(
      EditorShowState.class));
  }

  /**
   * The layer receives the whole TransformSettings model and reads the flip from it; nothing else
   * is passed with the event.
   */
  @Override
  public void $callEvent_TransformSettings_HORIZONTAL_FLIP(
    TextDesignGlLayer target, boolean setOnAdd) {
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
