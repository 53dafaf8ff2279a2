/*
 * Extends Robolectric's JUnit runner so that each test's sandbox looks like the phone the app runs
 * on. When OBJECTBOX_STANDIN holds, the shadows in ObjectBoxStandIn.SHADOWS join Robolectric's
 * own, and io.objectbox is instrumented so that those shadows can apply. Before every test,
 * beforeTest does four things in turn. It turns on content-provider installation in the sandbox's
 * test environment. It clears the process-wide WorkManager and Fresco state left by the previous
 * test's app. It installs Android's URL stream handlers once per JVM. Only then does it hand over
 * to Robolectric's own set-up.
 */
package host;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Arrays;

import objectbox.ObjectBoxStandIn;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * The Robolectric runner of the app's tests and of the host example (the start command). The
 * host's own parts (shadows for what cannot run on the JVM) are joined here. As on a device, the
 * content providers the manifest declares are created before the application's onCreate.
 */
public class AppTestRunner extends RobolectricTestRunner {

    /**
     * ObjectBox's native library is served for x86-64 only; elsewhere, or with
     * -Dobjectbox.standin=true, its stand-in (stubs/host/objectbox) runs in its place.
     */
    static final boolean OBJECTBOX_STANDIN = Boolean.getBoolean("objectbox.standin")
            || !System.getProperty("os.arch").matches("amd64|x86_64");

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        // Robolectric's shadows for this method come first and the extra ones are appended after
        // them; with the flag off, the array goes back exactly as Robolectric gave it.
        Class<?>[] shadows = super.getExtraShadows(method);
        if (!OBJECTBOX_STANDIN) return shadows;
        // Makes a larger copy whose tail arraycopy then fills; for example, 3 base shadows and 2
        // extra give a 5-slot array with the extras at indexes 3 and 4.
        Class<?>[] all = Arrays.copyOf(shadows, shadows.length + ObjectBoxStandIn.SHADOWS.length);
        System.arraycopy(ObjectBoxStandIn.SHADOWS, 0, all, shadows.length, ObjectBoxStandIn.SHADOWS.length);
        return all;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Robolectric applies shadows only to classes its class loader instruments, so
        // io.objectbox is added to the instrumented packages for the ObjectBoxStandIn shadows to
        // take effect.
        InstrumentationConfiguration config = super.createClassLoaderConfig(method);
        return OBJECTBOX_STANDIN
                ? new InstrumentationConfiguration.Builder(config).addInstrumentedPackage("io.objectbox").build()
                : config;
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // The test environment is reached reflectively by method name rather than through a typed
        // call; if either method is absent, NoSuchMethodException fails the test before it runs.
        Object environment = sandbox.getClass().getMethod("getTestEnvironment").invoke(sandbox);
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        // One process, one app: WorkManager's process-wide instance must not outlive the test's app
        // (with the previous app's worker factory), so each test's app builds its own.
        Class<?> workManager = sandbox.getRobolectricClassLoader().loadClass("androidx.work.impl.WorkManagerImpl");
        // Both static fields are set to null; if a name is missing from WorkManagerImpl,
        // getDeclaredField throws and the test fails.
        for (String instance : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = workManager.getDeclaredField(instance);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Fresco, which the app's FrescoModule initializes once per process, likewise.
        Class<?> fresco = sandbox.getRobolectricClassLoader().loadClass("com.facebook.drawee.backends.pipeline.Fresco");
        // Fresco is shut down, and FrescoModule's sHasBeenInitialized reset to false, only when
        // Fresco reports it has been initialized; the next app's FrescoModule then initializes it
        // again, and on the first test nothing happens here.
        if ((Boolean) fresco.getMethod("hasBeenInitialized").invoke(null)) {
            fresco.getMethod("shutDown").invoke(null);
            Field once = sandbox.getRobolectricClassLoader()
                    .loadClass("com.facebook.react.modules.fresco.FrescoModule").getDeclaredField("sHasBeenInitialized");
            once.setAccessible(true);
            once.set(null, false);
        }
        // The sandbox's loader is passed on because the OkHttp handler classes are loaded from it.
        androidUrlHandlers(sandbox.getRobolectricClassLoader());
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /**
     * Guards the one-time factory installation; being static on the runner class, it is shared by
     * every test in the JVM.
     */
    private static boolean urlHandlersSet;

    /**
     * The app's HttpURLConnections are Android's (its OkHttp-based handlers in android-all), as on
     * a device: the JVM's own refuse PATCH, which the app sends. Set once per JVM.
     */
    private static synchronized void androidUrlHandlers(ClassLoader loader) throws ClassNotFoundException {
        // URL.setURLStreamHandlerFactory throws an Error when a factory is already set, so every
        // call after the first returns here.
        if (urlHandlersSet) {
            return;
        }
        // These classes come from the sandbox of the first test that gets here, and the factory
        // keeps them for the rest of the JVM's life, across later sandboxes.
        Class<?> http = loader.loadClass("com.android.okhttp.HttpHandler");
        Class<?> https = loader.loadClass("com.android.okhttp.HttpsHandler");
        URL.setURLStreamHandlerFactory(protocol -> {
            // Only http and https get Android's handlers; for any other protocol the factory
            // returns null, and URL then falls back to the JVM's default handler.
            Class<?> handler = "http".equals(protocol) ? http : "https".equals(protocol) ? https : null;
            try {
                // A new handler is built on each call through its public no-argument constructor;
                // reflective failures become IllegalStateException because the factory interface
                // cannot throw checked exceptions.
                return handler == null ? null : (URLStreamHandler) handler.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // The flag is set only after installation succeeds, so an exception above leaves it false.
        urlHandlersSet = true;
    }
}
