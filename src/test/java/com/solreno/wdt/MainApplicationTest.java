/*
 * Checks what the application object sets up when Robolectric starts it from the manifest: the
 * worker factory WorkManager is configured with, the React Native package list and the Fresco
 * cache key factory. Workers are built straight through the factory with hand-made parameters
 * rather than enqueued, so each can be run synchronously and its output read at once. The package
 * list is reached by reflection, and Fresco is brought up through the bridge before its pipeline
 * is read.
 */
package com.solreno.wdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import android.net.Uri;

import com.facebook.cache.common.CacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.CacheKeyFactory;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.solreno.wdt.localimage.LocalImageViewPackage;
import com.solreno.wdt.localytics.RNLocalyticsPackage;
import com.solreno.wdt.pesdk.PESDKPackage;
import com.solreno.wdt.webimage.WebImagePackage;
import com.selrovik.keystone.android.upload.upload.workers.CameraScannerWorker;
import com.selrovik.keystone.android.upload.upload.workers.FileHashWorker;
import com.selrovik.keystone.android.upload.upload.workers.PeriodicalTaskWorker;
import com.selrovik.keystone.android.upload.upload.workers.UploadWorker;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import host.AppTestRunner;
import host.ReactBridge;

/** The app starts from its manifest with its WorkManager worker factory and its package list. */
@RunWith(AppTestRunner.class)
public class MainApplicationTest {

    /**
     * Builds WorkerParameters around a random id and the given input, with one direct executor
     * behind both the background executor and the task executor, so work started from these
     * parameters runs on the calling thread.
     */
    private static ListenableWorker create(WorkerFactory factory, Class<?> worker, Data input) {
        Executor direct = Runnable::run;
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, direct, new WorkManagerTaskExecutor(direct),
                factory, null, null);
        return factory.createWorker(RuntimeEnvironment.getApplication(), worker.getName(), params);
    }

    @Test
    public void workManagerGetsTheAppsWorkerFactory() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        WorkerFactory factory = ((WorkManagerImpl) WorkManager.getInstance(app)).getConfiguration().getWorkerFactory();
        // The factory must be the very instance the app exposes, not an equal copy.
        assertSame(app.getWorkerFactory(), factory);

        assertTrue(create(factory, CameraScannerWorker.class, Data.EMPTY) instanceof CameraScannerWorker);
        assertTrue(create(factory, PeriodicalTaskWorker.class, Data.EMPTY) instanceof PeriodicalTaskWorker);
        // UploadWorker is given its task as a JSON string under the params key.
        Data params = new Data.Builder().putString("params", "{\"taskId\":\"t1\"}").build();
        assertTrue(create(factory, UploadWorker.class, params) instanceof UploadWorker);
        // FileHashWorker is run, not just built: it hands the hash input back in its output
        // together with success set to true.
        ListenableWorker hash = create(factory, FileHashWorker.class, new Data.Builder().putString("hash", "abc").build());
        Data out = ((ListenableWorker.Result.Success) hash.startWork().get()).getOutputData();
        assertEquals("abc", out.getString("hash"));
        assertTrue(out.getBoolean("success", false));
    }

    @Test
    public void reactHostListsTheMainPackageThenTheAddedOnes() throws Exception {
        ReactNativeHost host = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost();
        // getPackages is not public on ReactNativeHost, so it is read through reflection with
        // access forced.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<ReactPackage> packages = (List<ReactPackage>) getPackages.invoke(host);
        // MainReactPackage must come first; the app's own packages may sit anywhere after it, and
        // each class's simple name is the failure message.
        assertTrue(packages.get(0) instanceof MainReactPackage);
        for (Class<?> own : new Class<?>[] {WebImagePackage.class, LocalImageViewPackage.class,
                RNLocalyticsPackage.class, PESDKPackage.class}) {
            assertTrue(own.getSimpleName(), packages.stream().anyMatch(own::isInstance));
        }
    }

    @Test
    public void imagesFetchedWithAnotherTokenShareTheirCacheKey() {
        // Fresco's pipeline is read only after its module has been fetched through the bridge.
        ReactBridge.module("FrescoModule");
        CacheKeyFactory keys = Fresco.getImagePipeline().getCacheKeyFactory();
        CacheKey first = keys.getEncodedCacheKey(ImageRequest.fromUri(Uri.parse("https://d/f/1?size=200c&access_token=a")), null);
        // Only the access_token differs, yet the encoded keys are equal, so one cached image
        // serves every token.
        assertEquals(first, keys.getEncodedCacheKey(ImageRequest.fromUri(Uri.parse("https://d/f/1?size=200c&access_token=b")), null));
        // The bitmap key keeps the rest of the query, including the ampersand that preceded the
        // removed token.
        assertEquals("https://d/f/1?size=200c&",
                keys.getBitmapCacheKey(ImageRequest.fromUri(Uri.parse("https://d/f/1?size=200c&access_token=c")), null).getUriString());
        // A different file path keeps its own key even with the same token.
        assertNotEquals(first, keys.getEncodedCacheKey(ImageRequest.fromUri(Uri.parse("https://d/f/2?size=200c&access_token=a")), null));
    }
}
