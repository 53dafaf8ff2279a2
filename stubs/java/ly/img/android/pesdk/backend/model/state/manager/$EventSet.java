// Stand-in for the editor SDK's $EventSet (the SDK is not served): the base of the generated
// $..._EventAccessor classes, holding the listeners of one class and the events already sent.
package ly.img.android.pesdk.backend.model.state.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import ly.img.android.pesdk.backend.model.EventSetInterface;

public class $EventSet implements EventSetInterface {
    private final ArrayList<Object> listeners = new ArrayList<>();
    private StateHandler stateHandler;
    protected Set<String> initStates = Collections.emptySet();

    void bind(StateHandler stateHandler, Set<String> sentEvents) {
        this.stateHandler = stateHandler;
        this.initStates = sentEvents;
    }

    public synchronized void add(Object listener) {
        listeners.add(listener);
    }

    public synchronized void remove(Object listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized Object get(int index) {
        return index < listeners.size() ? listeners.get(index) : null;
    }

    @Override
    public boolean readLock() {
        return true;
    }

    @Override
    public void readUnlock() {
    }

    protected <T extends ImglyState> T getStateModel(Class<T> type) {
        return stateHandler.get(type);
    }

    public String[] getSynchronyEventNames() {
        return NONE;
    }

    public String[] getMainThreadEventNames() {
        return NONE;
    }

    public String[] getWorkerThreadEventNames() {
        return NONE;
    }

    private static final String[] NONE = new String[0];
}
