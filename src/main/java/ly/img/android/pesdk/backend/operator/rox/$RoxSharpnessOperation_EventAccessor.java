/*
 * Connects RoxSharpnessOperation to the synchronous "ColorAdjustmentSettings.SHARPNESS" event;
 * each delivery calls flagAsDirty regardless of isLift. On add the operation is registered and, if
 * initStates holds the same name, flagged dirty at once.
 */
package ly.img.android.pesdk.backend.operator.rox;

@Deprecated
public class $RoxSharpnessOperation_EventAccessor
  extends ly.img.android.pesdk.backend.model.state.manager.$EventSet
  implements
  ly.img.android.events.$EventCall_ColorAdjustmentSettings_SHARPNESS.Synchrony<RoxSharpnessOperation>
{
  private final static String[] synchronyEventNames = {"ColorAdjustmentSettings.SHARPNESS"};
  private final static String[] mainThreadEventNames = {};
  private final static String[] workerThreadEventNames = {};

  @SuppressWarnings("unchecked")
  @Override
  public synchronized void add(Object observingObject) {
    RoxSharpnessOperation object = (RoxSharpnessOperation) observingObject;
    super.add(object);

    // The check uses the same literal as synchronyEventNames; changing one without the other would
    // leave add and event delivery keyed to different names.
    if (false
      || initStates.contains("ColorAdjustmentSettings.SHARPNESS")
      ) {
      object.flagAsDirty();
    }
  }

  @Override
  public void $callEvent_ColorAdjustmentSettings_SHARPNESS(RoxSharpnessOperation subscriber, boolean isLift) {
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
