/*
 * Ties RoxFilterOperation to "FilterSettings.INTENSITY" and "FilterSettings.FILTER", both handled
 * synchronously by calling flagAsDirty. add first registers the operation through the base set,
 * then flags it dirty once if initStates contains either name. Changing the filter or only its
 * intensity therefore has the same effect on the operation.
 */
package ly.img.android.pesdk.backend.operator.rox;

@Deprecated
public class $RoxFilterOperation_EventAccessor
  extends ly.img.android.pesdk.backend.model.state.manager.$EventSet
  implements
  ly.img.android.events.$EventCall_FilterSettings_INTENSITY.Synchrony<RoxFilterOperation>,
  ly.img.android.events.$EventCall_FilterSettings_FILTER.Synchrony<RoxFilterOperation>
{
  private final static String[] synchronyEventNames = {"FilterSettings.INTENSITY", "FilterSettings.FILTER"};
  private final static String[] mainThreadEventNames = {};
  private final static String[] workerThreadEventNames = {};

  @SuppressWarnings("unchecked")
  @Override
  public synchronized void add(Object observingObject) {
    RoxFilterOperation object = (RoxFilterOperation) observingObject;
    super.add(object);

    // The check order differs from synchronyEventNames, which has no effect because any single
    // match is enough and the call happens once.
    if (false
      || initStates.contains("FilterSettings.FILTER")
      || initStates.contains("FilterSettings.INTENSITY")
      ) {
      object.flagAsDirty();
    }
  }

  @Override
  public void $callEvent_FilterSettings_FILTER(RoxFilterOperation subscriber, boolean isLift) {
    subscriber.flagAsDirty();
  }

  @Override
  public void $callEvent_FilterSettings_INTENSITY(RoxFilterOperation subscriber, boolean isLift) {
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
