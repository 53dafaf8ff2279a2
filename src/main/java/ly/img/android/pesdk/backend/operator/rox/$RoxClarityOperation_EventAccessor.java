/*
 * Links RoxClarityOperation to the synchronous "ColorAdjustmentSettings.CLARITY" event: each
 * delivery calls flagAsDirty, and add does the same once when initStates already contains that
 * name. No main-thread or worker-thread events are declared, so both of those arrays stay empty.
 */
package ly.img.android.pesdk.backend.operator.rox;

@Deprecated
public class $RoxClarityOperation_EventAccessor
  extends ly.img.android.pesdk.backend.model.state.manager.$EventSet
  implements
  ly.img.android.events.$EventCall_ColorAdjustmentSettings_CLARITY.Synchrony<RoxClarityOperation>
{
  private final static String[] synchronyEventNames = {"ColorAdjustmentSettings.CLARITY"};
  private final static String[] mainThreadEventNames = {};
  private final static String[] workerThreadEventNames = {};

  @SuppressWarnings("unchecked")
  @Override
  public synchronized void add(Object observingObject) {
    RoxClarityOperation object = (RoxClarityOperation) observingObject;
    super.add(object);

    // The leading false only anchors the || chain; the branch runs solely when the contains check
    // is true.
    if (false
      || initStates.contains("ColorAdjustmentSettings.CLARITY")
      ) {
      object.flagAsDirty();
    }
  }

  @Override
  public void $callEvent_ColorAdjustmentSettings_CLARITY(RoxClarityOperation subscriber, boolean isLift) {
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
