package host;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * The Robolectric runner of the app's tests and of the host example (the start command). The
 * host's own parts (shadows for what cannot run on the JVM) are joined here.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
