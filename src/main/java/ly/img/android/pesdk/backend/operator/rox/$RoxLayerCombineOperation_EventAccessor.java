/*
 * Wires RoxLayerCombineOperation to five synchronous events from four state sources: the layer
 * list and its preview flag, history creation, transformation and canvas mode. Every handler calls
 * flagAsDirty and ignores isLift, so the operation is invalidated whenever any of these changes,
 * whichever one it is. When add runs, the operation is registered through the base set and then
 * flagged once if initStates holds any of the five names. The thread-specific name arrays stay
 * empty, so no handler is declared for main-thread or worker-thread delivery.
 */
package ly.img.android.pesdk.backend.operator.rox;

@Deprecated
public class $RoxLayerCombineOperation_EventAccessor
  extends ly.img.android.pesdk.backend.model.state.manager.$EventSet
  implements
  ly.img.android.events.$EventCall_LayerListSettings_LAYER_LIST.Synchrony<RoxLayerCombineOperation>,
  ly.img.android.events.$EventCall_HistoryState_HISTORY_CREATED.Synchrony<RoxLayerCombineOperation>,
  ly.img.android.events.$EventCall_LayerListSettings_PREVIEW_DIRTY.Synchrony<RoxLayerCombineOperation>,
  ly.img.android.events.$EventCall_TransformSettings_TRANSFORMATION.Synchrony<RoxLayerCombineOperation>,
  ly.img.android.events.$EventCall_EditorShowState_CANVAS_MODE.Synchrony<RoxLayerCombineOperation>
{
  /**
   * Five names, one per Synchrony interface in the implements clause and one per $callEvent
   * method; the add check tests the same five in alphabetical order.
   */
  private final static String[] synchronyEventNames = {"LayerListSettings.LAYER_LIST", "HistoryState.HISTORY_CREATED", "LayerListSettings.PREVIEW_DIRTY", "TransformSettings.TRANSFORMATION", "EditorShowState.CANVAS_MODE"};
  private final static String[] mainThreadEventNames = {};
  private final static String[] workerThreadEventNames = {};

  @SuppressWarnings("unchecked")
  @Override
  public synchronized void add(Object observingObject) {
    RoxLayerCombineOperation object = (RoxLayerCombineOperation) observingObject;
    super.add(object);

    if (false
      || initStates.contains("EditorShowState.CANVAS_MODE")
      || initStates.contains("HistoryState.HISTORY_CREATED")
      || initStates.contains("LayerListSettings.LAYER_LIST")
      || initStates.contains("LayerListSettings.PREVIEW_DIRTY")
      || initStates.contains("TransformSettings.TRANSFORMATION")
      ) {
      object.flagAsDirty();
    }
  }

  @Override
  public void $callEvent_EditorShowState_CANVAS_MODE(RoxLayerCombineOperation subscriber, boolean isLift) {
    subscriber.flagAsDirty();
  }

  /**
   * Creating a history entry marks the operation dirty exactly as a layer-list change does.
   */
  @Override
  public void $callEvent_HistoryState_HISTORY_CREATED(RoxLayerCombineOperation subscriber, boolean isLift) {
    subscriber.flagAsDirty();
  }

  @Override
  public void $callEvent_LayerListSettings_LAYER_LIST(RoxLayerCombineOperation subscriber, boolean isLift) {
    subscriber.flagAsDirty();
  }

  @Override
  public void $callEvent_LayerListSettings_PREVIEW_DIRTY(RoxLayerCombineOperation subscriber, boolean isLift) {
    subscriber.flagAsDirty();
  }

  @Override
  public void $callEvent_TransformSettings_TRANSFORMATION(RoxLayerCombineOperation subscriber, boolean isLift) {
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
