/*
 * The supplier wraps the Application in an ApplicationContextModule and builds AppComponent when
 * the manager first asks for it. inject casts that component to ApplicationInjector and this
 * object to MainApplication before calling inject.
 */
package app.di;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.UnsafeCasts;

import com.solreno.wdt.MainApplication;

/**
 * Application base that creates the dependency component lazily and injects the application once, before onCreate.
 *
 */
public abstract class ComponentApplication extends Application {

    private boolean injected = false;

    private final ApplicationComponentManager componentManager =
            new ApplicationComponentManager(
                    new ComponentSupplier() {

                        @Override
                        public Object get() {
                            return AppComponent.builder().setModule(new ApplicationContextModule(ComponentApplication.this)).build();
                        }
                    }
            );


    public final ApplicationComponentManager getComponentManager() {
        return componentManager;
    }

    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    protected void inject() {
        if (!injected) {
            // The flag is set before injecting, so a second call, from onCreate or a subclass,
            // does nothing.
            injected = true;

            ((ApplicationInjector) generatedComponent()).inject((MainApplication) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public void onCreate() {
        // Injection runs before super.onCreate, so a subclass that calls super.onCreate first has
        // its fields set afterward.
        inject();
        super.onCreate();
    }
}
