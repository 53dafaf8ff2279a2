/*
 * Registers RoxCropMaskOperation for two synchronous events, "ProgressState.EXPORT_START" and
 * "TransformSettings.ASPECT", and routes both to the same flagAsDirty call, so the operation
 * cannot tell which event marked it dirty. On add, one flagAsDirty call covers the case where
 * initStates holds either name.
 */
package ly.img.android.pesdk.backend.operator.rox;

@Deprecated
public class $RoxCropMaskOperation_EventAccessor
  extends ly.img.android.pesdk.backend.model.state.manager.$EventSet
  implements
  ly.img.android.events.$EventCall_ProgressState_EXPORT_START.Synchrony<RoxCropMaskOperation>,
  ly.img.android.events.$EventCall_TransformSettings_ASPECT.Synchrony<RoxCropMaskOperation>
{
  private final static String[] synchronyEventNames = {"ProgressState.EXPORT_START", "TransformSettings.ASPECT"};
  private final static String[] mainThreadEventNames = {};
  private final static String[] workerThreadEventNames = {};

  @SuppressWarnings("unchecked")
  @Override
  public synchronized void add(Object observingObject) {
    RoxCropMaskOperation object = (RoxCropMaskOperation) observingObject;
    super.add(object);

    // If both names are present the || short-circuits, so flagAsDirty still runs only once per
    // add.
    if (false
      || initStates.contains("ProgressState.EXPORT_START")
      || initStates.contains("TransformSettings.ASPECT")
      ) {
      object.flagAsDirty();
    }
  }

  @Override
  public void $callEvent_ProgressState_EXPORT_START(RoxCropMaskOperation subscriber, boolean isLift) {
    subscriber.flagAsDirty();
  }

  @Override
  public void $callEvent_TransformSettings_ASPECT(RoxCropMaskOperation subscriber, boolean isLift) {
    subscriber.flagAsDirty();
  }

  @Override
  public String[] getMainThreadEventNames() {
    return mainThreadEventNames;
  }

  @Override
  public String[] getSynchronyEventNames() {
    return synchronyEventNames;
  }

  @Override
  public String[] getWorkerThreadEventNames() {
    return workerThreadEventNames;
  }
}
