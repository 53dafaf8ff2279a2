/*
 * Subscribes RoxFocusOperation to four synchronous FocusSettings events: intensity, mode, position
 * and gradient radius. Each handler ignores isLift and calls flagAsDirty, so any focus change
 * marks the operation dirty in the same way. add registers the operation and, when initStates
 * contains any of the four names, flags it once right away. Nothing is declared for the main or
 * worker thread.
 */
package ly.img.android.pesdk.backend.operator.rox;

@Deprecated
public class $RoxFocusOperation_EventAccessor
  extends ly.img.android.pesdk.backend.model.state.manager.$EventSet
  implements
  ly.img.android.events.$EventCall_FocusSettings_INTENSITY.Synchrony<RoxFocusOperation>,
  ly.img.android.events.$EventCall_FocusSettings_MODE.Synchrony<RoxFocusOperation>,
  ly.img.android.events.$EventCall_FocusSettings_POSITION.Synchrony<RoxFocusOperation>,
  ly.img.android.events.$EventCall_FocusSettings_GRADIENT_RADIUS.Synchrony<RoxFocusOperation>
{
  /**
   * Each name here corresponds to one Synchrony interface in the implements clause and one
   * $callEvent method below.
   */
  private final static String[] synchronyEventNames = {"FocusSettings.INTENSITY", "FocusSettings.MODE", "FocusSettings.POSITION", "FocusSettings.GRADIENT_RADIUS"};
  private final static String[] mainThreadEventNames = {};
  private final static String[] workerThreadEventNames = {};

  @SuppressWarnings("unchecked")
  @Override
  public synchronized void add(Object observingObject) {
    RoxFocusOperation object = (RoxFocusOperation) observingObject;
    super.add(object);

    // With four || terms, add still calls flagAsDirty at most once, even if all four names are in
    // initStates.
    if (false
      || initStates.contains("FocusSettings.GRADIENT_RADIUS")
      || initStates.contains("FocusSettings.INTENSITY")
      || initStates.contains("FocusSettings.POSITION")
      || initStates.contains("FocusSettings.MODE")
      ) {
      object.flagAsDirty();
    }
  }

  @Override
  public void $callEvent_FocusSettings_GRADIENT_RADIUS(RoxFocusOperation subscriber, boolean isLift) {
    subscriber.flagAsDirty();
  }

  @Override
  public void $callEvent_FocusSettings_INTENSITY(RoxFocusOperation subscriber, boolean isLift) {
    subscriber.flagAsDirty();
  }

  @Override
  public void $callEvent_FocusSettings_MODE(RoxFocusOperation subscriber, boolean isLift) {
    subscriber.flagAsDirty();
  }

  @Override
  public void $callEvent_FocusSettings_POSITION(RoxFocusOperation subscriber, boolean isLift) {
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
