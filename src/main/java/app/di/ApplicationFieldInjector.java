/*
 * Writes a worker factory into MainApplication's workerFactory field; AppComponentImpl calls it
 * while injecting.
 */
package app.di;

import androidx.hilt.work.HiltWorkerFactory;

import com.solreno.wdt.MainApplication;

// Sets injected fields on MainApplication.
public final class ApplicationFieldInjector{

    public static void setWorkerFactory(MainApplication instance, HiltWorkerFactory workerFactory) {
        instance.workerFactory = workerFactory;
    }

}
