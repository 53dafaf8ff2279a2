/*
 * Binds RoxLoadOperation to "EditorShowState.IMAGE_RECT" on the worker thread only, where each
 * delivery with isLift false calls uploadImageToTexture. Unlike the other accessors here, add
 * performs no initStates check, so registering the operation triggers no upload.
 */
package ly.img.android.pesdk.backend.operator.rox;

@Deprecated
public class $RoxLoadOperation_EventAccessor
  extends ly.img.android.pesdk.backend.model.state.manager.$EventSet
  implements
  ly.img.android.events.$EventCall_EditorShowState_IMAGE_RECT.WorkerThread<RoxLoadOperation>
{
  private final static String[] synchronyEventNames = {};
  private final static String[] mainThreadEventNames = {};
  private final static String[] workerThreadEventNames = {"EditorShowState.IMAGE_RECT"};

  @SuppressWarnings("unchecked")
  @Override
  public synchronized void add(Object observingObject) {
    RoxLoadOperation object = (RoxLoadOperation) observingObject;
    super.add(object);

  }

  @Override
  public void $callEvent_EditorShowState_IMAGE_RECT_WORKER_THREAD(RoxLoadOperation subscriber, boolean isLift) {
    // When isLift is true the event is dropped without calling uploadImageToTexture; only a false
    // isLift leads to the upload.
    if (isLift) {
      return;
    }
    subscriber.uploadImageToTexture();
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
