/*
 * Delivers the EditorShowState RESUME and PAUSE events to EditorShowStateListener instances. It
 * implements the Synchrony interfaces of those two event calls, whose dispatchers cast the set and
 * call the matching $callEvent method for each listener. The name arrays tell the base set that
 * both events run on the calling thread, with none on the main or worker thread.
 */
package ly.img.android.opengl.egl;

import ly.img.android.events.$EventCall_EditorShowState_PAUSE;
import ly.img.android.events.$EventCall_EditorShowState_RESUME;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;

@Deprecated
public class EditorShowStateEventSet extends $EventSet implements $EventCall_EditorShowState_RESUME.Synchrony<EditorShowStateListener>,
    $EventCall_EditorShowState_PAUSE.Synchrony<EditorShowStateListener> {
  private final static String[] synchronyEventNames = new String[]{"EditorShowState.RESUME", "EditorShowState.PAUSE"};
  private final static String[] mainThreadEventNames = new String[]{};
  private final static String[] workerThreadEventNames = new String[]{};

  public EditorShowStateEventSet() {
    super();
  }

  @Override
  public synchronized void add(Object toAdd) {
    // The cast means adding anything other than an EditorShowStateListener throws
    // ClassCastException before the base set is touched.
    super.add((EditorShowStateListener) toAdd);
  }

  @Override
  public void $callEvent_EditorShowState_PAUSE(EditorShowStateListener listener, boolean debug) {
    // In debug mode the listener is not called at all; RESUME below follows the same rule.
    if (debug) {
      return;
    }

    listener.onPauseEvent();
  }

  @Override
  public void $callEvent_EditorShowState_RESUME(EditorShowStateListener listener, boolean debug) {
    if (debug) {
      return;
    }

    listener.onResumeEvent();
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
