/*
 * Connects RoxAdjustOperation to the event named "ColorAdjustmentSettings.PREVIEW_DIRTY", which is
 * delivered synchronously and makes the operation call flagAsDirty. The same call also happens at
 * registration time when initStates already holds that name, so a newly added operation starts out
 * marked dirty.
 */
package ly.img.android.pesdk.backend.operator.rox;

@Deprecated
public class $RoxAdjustOperation_EventAccessor
  extends ly.img.android.pesdk.backend.model.state.manager.$EventSet
  implements
  ly.img.android.events.$EventCall_ColorAdjustmentSettings_PREVIEW_DIRTY.Synchrony<RoxAdjustOperation>
{
  private final static String[] synchronyEventNames = {"ColorAdjustmentSettings.PREVIEW_DIRTY"};
  private final static String[] mainThreadEventNames = {};
  private final static String[] workerThreadEventNames = {};

  @SuppressWarnings("unchecked")
  @Override
  public synchronized void add(Object observingObject) {
    // The cast throws ClassCastException for any other observer type; registration through
    // super.add happens before the initStates check.
    RoxAdjustOperation object = (RoxAdjustOperation) observingObject;
    super.add(object);

    if (false
      || initStates.contains("ColorAdjustmentSettings.PREVIEW_DIRTY")
      ) {
      object.flagAsDirty();
    }
  }

  @Override
  public void $callEvent_ColorAdjustmentSettings_PREVIEW_DIRTY(RoxAdjustOperation subscriber, boolean isLift) {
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
