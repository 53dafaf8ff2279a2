package app.di;

import app.base.BaseApplication;
import app.casts.UnsafeCast;
import app.context.AppContextModule;

import com.solreno.wdt.MainApplication;

/**
 * Application base that creates the dependency component lazily and injects the application once, before onCreate.
 *
 */
public abstract class ComponentApplication extends BaseApplication {

    private boolean injected = false;

    /**
     * The supplier below builds the component; it is not created in this constructor.
     */
    private final dagger.hilt.android.internal.managers.a_2 componentManager =
            new dagger.hilt.android.internal.managers.a_2(
                    new dagger.hilt.android.internal.managers.b_2() {

                        @Override
                        public Object get() {
                            return AppComponent.builder().setModule(new AppContextModule(ComponentApplication.this)).build();
                        }
                    }
            );


    public final dagger.hilt.android.internal.managers.a_2 getComponentManager() {
        return componentManager;
    }

    public final Object generatedComponent() {
        return getComponentManager().a();
    }

    protected void inject() {
        // The flag turns repeated calls into no-ops, so the application is injected only once.
        if (!injected) {
            injected = true;

            ((ApplicationInjector) generatedComponent()).inject((MainApplication) UnsafeCast.cast(this));
        }
    }

    @Override
    public void onCreate() {
        // Injection runs before super.onCreate, so the worker factory is already set when the base
        // onCreate runs.
        inject();
        super.onCreate();
    }
}
