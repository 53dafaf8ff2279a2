/*
 * Extends the UILayer accessor so that a TransformUILayer also reacts to transform changes.
 * EditorShowState.TRANSFORMATION is handled synchronously by onTransformationUpdated, and
 * TransformSettings.ASPECT and ROTATION are handled on the main thread by the two onFitRectInvalid
 * callbacks. The getters return only this class's three names, grouped by delivery thread. add
 * calls super.add first, so whatever the parent does on registration comes before this class's own
 * replays of names already in initStates.
 */
package ly.img.android.pesdk.backend.layer;

import ly.img.android.events.$EventCall_TransformSettings_ASPECT;
import ly.img.android.events.$EventCall_TransformSettings_ROTATION;
import ly.img.android.pesdk.backend.layer.base.$UILayer_EventAccessor;
import ly.img.android.pesdk.backend.layer.base.UILayer;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * State change / Event listener (TransformUILayer.class)
 *
 * @see TransformUILayer
 */
@Deprecated
public class $TransformUILayer_EventAccessor extends $UILayer_EventAccessor implements
    $EventCall_TransformSettings_ASPECT.MainThread<TransformUILayer>,
    $EventCall_TransformSettings_ROTATION.MainThread<TransformUILayer> {

  private static final String[] synchronyEventNames = {
    "EditorShowState.TRANSFORMATION"
  };
  /**
   * Aspect and rotation have separate handlers, and both are dispatched on the main thread.
   */
  private static final String[] mainThreadEventNames = {
    "TransformSettings.ASPECT",
    "TransformSettings.ROTATION"
  };
  private static final String[] workerThreadEventNames = {
  };

  @Override
  public synchronized void add(Object o) {
    final TransformUILayer object = ((TransformUILayer) o);
    super.add(object);
    // Called inline, before the two main-thread posts below are even queued.
    if (initStates.contains("EditorShowState.TRANSFORMATION")) {
      object.onTransformationUpdated(getStateModel(
        EditorShowState.class));
    }
    if (initStates.contains("TransformSettings.ASPECT")) {
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
        @Override
        public void run() {
          object.onFitRectInvalidAfterAspectChange();
        }
      });
    }
    if (initStates.contains("TransformSettings.ROTATION")) {
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
        @Override
        public void run() {
          object.onFitRectInvalidAfterRotation();
        }
      });
    }
  }

  /**
   * This overrides the parent's handler. The parent's work for this event runs first, then the
   * target, typed as UILayer by the parent's signature, is cast to TransformUILayer for
   * onTransformationUpdated.
   */
  @Override
  public void $callEvent_EditorShowState_TRANSFORMATION(
    UILayer target, boolean setOnAdd) {
    super.$callEvent_EditorShowState_TRANSFORMATION(target, setOnAdd);
    ((TransformUILayer) target).onTransformationUpdated(getStateModel(
      EditorShowState.class));
  }

  @Override
  public void $callEvent_TransformSettings_ASPECT_MAIN_TREAD(
    TransformUILayer target, boolean setOnAdd) {
    target.onFitRectInvalidAfterAspectChange();
  }

  @Override
  public void $callEvent_TransformSettings_ROTATION_MAIN_TREAD(
    TransformUILayer target, boolean setOnAdd) {
    target.onFitRectInvalidAfterRotation();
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
