/*
 * Builds the dependency graph by hand. The Builder requires an ApplicationContextModule, and build
 * creates AppComponentImpl, whose constructor wires six providers. inject gives MainApplication a
 * HiltWorkerFactory built from a map of worker class names to creator providers. Each provider is
 * a SwitchingProvider whose index selects what get returns. The upload manager and settings sit
 * behind DoubleCheck, so one instance of each is shared by every UploadWorker.
 */
package app.di;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import androidx.hilt.work.HiltWorkerFactory;
import androidx.hilt.work.WorkerAssistedFactory;
import androidx.hilt.work.WorkerFactoryModule_ProvideFactoryFactory;

import cache.LocalCache;

import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.SingleCheck;

import app.helpers.UploadHelperFactory;
import app.providers.UploadManagerFactory;
import app.providers.UploadSettingsFactory;
import app.upload.AutoBackupUploadManager;
import app.upload.UploadService;

import com.google.common.collect.ImmutableMap;
import com.solreno.wdt.MainApplication;
import com.selrovik.keystone.android.upload.upload.workers.CameraScannerWorker;
import com.selrovik.keystone.android.upload.upload.workers.FileHashWorker;
import com.selrovik.keystone.android.upload.upload.workers.PeriodicalTaskWorker;
import com.selrovik.keystone.android.upload.upload.workers.UploadWorker;

import java.util.Map;

import javax.inject.Provider;

/**
 * The application's dependency graph: supplies the worker creators and injects MainApplication.
 */
public final class AppComponent {

    /**
     * Creates a new builder for the AppComponent.
     *
     * @return a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder for the AppComponent.
     */
    public static final class Builder {

        private ApplicationContextModule module;

        private Builder() {
        }

        /**
         * Sets the application context module.
         *
         * @param module the module to use.
         * @return this builder instance.
         */
        public Builder setModule(ApplicationContextModule module) {
            // Null is rejected here with a NullPointerException, so build can only fail when
            // setModule was never called.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * Creates the component from the module that was set.
         *
         * @return a newly created component instance.
         */
        public GeneratedInjector build() {
            // Throws IllegalStateException when setModule was not called before build.
            Preconditions.checkBuilderRequirement(module, ApplicationContextModule.class);
            return new AppComponentImpl(module);
        }
    }

    private static final class AppComponentImpl extends GeneratedInjector {

        /**
         * Passed to every SwitchingProvider so creators can reach this component's module and
         * sibling providers.
         */
        private final AppComponentImpl self = this;

        private final ApplicationContextModule module;

        private Provider<AutoBackupUploadManager> repositoryProvider;

        private Provider<Object> uploadWorkerProvider;

        private Provider<UploadService> settingsProvider;

        private Provider<Object> fileHashProvider;

        private Provider<Object> cameraScannerProvider;

        private Provider<Object> periodicalTaskProvider;

        private AppComponentImpl(ApplicationContextModule module) {
            this.module = module;

            // Providers are only wired here; none creates anything until its get is first called.
            initialize(module);
        }


        private HiltWorkerFactory createWorkerFactory() {
            return WorkerFactoryModule_ProvideFactoryFactory.provideFactory(workerFactoryMap());
        }

        /**
         * Each index ties a field to a case in SwitchingProvider.get: 0 to 3 are worker creators,
         * 4 the upload manager and 5 the settings. DoubleCheck keeps one instance even under
         * concurrent calls, while SingleCheck caches without locking, so a race can create a
         * creator twice.
         */
        private void initialize(final ApplicationContextModule module) {
            this.cameraScannerProvider = SingleCheck.provider(new SwitchingProvider<>(self, 0));
            this.fileHashProvider = SingleCheck.provider(new SwitchingProvider<>(self, 1));
            this.periodicalTaskProvider = SingleCheck.provider(new SwitchingProvider<>(self, 2));
            this.repositoryProvider = DoubleCheck.provider(new SwitchingProvider<>(self, 4));
            this.settingsProvider = DoubleCheck.provider(new SwitchingProvider<>(self, 5));
            this.uploadWorkerProvider = SingleCheck.provider(new SwitchingProvider<>(self, 3));
        }

        private MainApplication injectApplication(MainApplication instance) {
            // Each call builds a new HiltWorkerFactory over a new map and writes it straight into
            // the application's field.
            ApplicationFieldInjector.setWorkerFactory(instance,createWorkerFactory());
            return instance;
        }

        // Worker creators keyed by the worker's class name.
        private Map<String, Provider<WorkerAssistedFactory<? extends ListenableWorker>>> workerFactoryMap() {
            return ImmutableMap
                    .<String, Provider<WorkerAssistedFactory<? extends ListenableWorker>>>of(
                            "com.selrovik.keystone.android.upload.upload.workers.CameraScannerWorker",
                            (Provider) cameraScannerProvider,
                            "com.selrovik.keystone.android.upload.upload.workers.FileHashWorker",
                            (Provider) fileHashProvider,
                            "com.selrovik.keystone.android.upload.upload.workers.PeriodicalTaskWorker",
                            (Provider) periodicalTaskProvider,
                            "com.selrovik.keystone.android.upload.upload.workers.UploadWorker",
                            (Provider) uploadWorkerProvider);
        }

        @Override
        public void inject(MainApplication application) {
            // Nothing is returned; the application passed in gets its field set in place.
            injectApplication(application);
        }

        // Creates the binding selected by its index.
        private static final class SwitchingProvider<T> implements Provider<T> {

            private final AppComponentImpl componentImpl;

            private final int index;

            SwitchingProvider(AppComponentImpl componentImpl, int index) {
                this.componentImpl = componentImpl;
                this.index = index;
            }

            @SuppressWarnings("unchecked")
            @Override
            public T get() {
                // Cases 0 to 2 return creators that need only the context and parameters
                // WorkManager supplies to create.
                switch (index) {
                    case 0:
                        return (T) (
                                new WorkerAssistedFactory() {
                                    @Override
                                    public CameraScannerWorker create(Context appContext, WorkerParameters params) {
                                        return new CameraScannerWorker(appContext, params);
                                    }
                                }

                        );

                    case 1:
                        return (T) (
                                new WorkerAssistedFactory() {
                                    @Override
                                    public FileHashWorker create(Context appContext, WorkerParameters params) {
                                        return new FileHashWorker(appContext, params);
                                    }
                                }
                        );
                    case 2:
                        return (T) (
                                new WorkerAssistedFactory() {
                                    @Override
                                    public PeriodicalTaskWorker create(Context appContext, WorkerParameters params) {
                                        return new PeriodicalTaskWorker(appContext, params);
                                    }
                                }
                        );
                    case 3:
                        return (T) (
                                new WorkerAssistedFactory() {
                                    @Override
                                    public UploadWorker create(Context appContext, WorkerParameters params) {
                                        // Each UploadWorker gets the same manager and settings
                                        // from the DoubleCheck providers, while
                                        // UploadHelperFactory.create() is called again for every
                                        // worker.
                                        return new UploadWorker(appContext, params
                                                , componentImpl.repositoryProvider.get(),
                                                componentImpl.settingsProvider.get()
                                                ,UploadHelperFactory.create());
                                    }
                                }
                        );
                    case 4:
                        // The context comes from the module, which ComponentApplication builds
                        // around the Application itself.
                        return (T) UploadManagerFactory.create(ApplicationContextModule_ProvideContextFactory.provideContext(componentImpl.module));
                    case 5:
                        return (T) UploadSettingsFactory.create();

                    default:
                        // Reached only for an index outside 0 to 5, which initialize never passes.
                        throw new AssertionError(index);
                }

            }
        }
    }


}
