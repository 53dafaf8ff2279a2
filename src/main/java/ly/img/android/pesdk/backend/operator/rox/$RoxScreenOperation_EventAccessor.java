/*
 * Hooks RoxScreenOperation to the synchronous "EditorShowState.PREVIEW_DIRTY" event, calling
 * flagAsDirty on each delivery whatever isLift holds. add registers the operation first and then
 * flags it once if initStates already contains that name, so it does not wait for the next event.
 */
package ly.img.android.pesdk.backend.operator.rox;

@Deprecated
public class $RoxScreenOperation_EventAccessor
  extends ly.img.android.pesdk.backend.model.state.manager.$EventSet
  implements
  ly.img.android.events.$EventCall_EditorShowState_PREVIEW_DIRTY.Synchrony<RoxScreenOperation>
{
  private final static String[] synchronyEventNames = {"EditorShowState.PREVIEW_DIRTY"};
  private final static String[] mainThreadEventNames = {};
  private final static String[] workerThreadEventNames = {};

  @SuppressWarnings("unchecked")
  @Override
  public synchronized void add(Object observingObject) {
    // An argument that is not a RoxScreenOperation throws ClassCastException here, before
    // super.add is reached.
    RoxScreenOperation object = (RoxScreenOperation) observingObject;
    super.add(object);

    if (false
      || initStates.contains("EditorShowState.PREVIEW_DIRTY")
      ) {
      object.flagAsDirty();
    }
  }

  @Override
  public void $callEvent_EditorShowState_PREVIEW_DIRTY(RoxScreenOperation subscriber, boolean isLift) {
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
