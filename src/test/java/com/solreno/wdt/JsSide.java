/*
 * Builds React Native pieces for tests that have no JS engine. context gives a
 * ReactApplicationContext with its message queue threads set up, and module picks a native module
 * out of a package by name. Result supplies a Promise whose resolve or reject a test then waits
 * for. While waiting, Result runs the Robolectric main looper, so that module work posted to the
 * main thread can proceed and settle the promise.
 */
package com.solreno.wdt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** The JS side of the tests: a React context as the app's host makes it, modules from their packages, promises. */
public final class JsSide {

    private JsSide() {
    }

    public static ReactApplicationContext context() {
        // The queue threads are set up before any module uses the context; an exception on them is
        // rethrown as an AssertionError that fails the test.
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(
                ReactQueueConfigurationSpec.createDefault(), e -> {
                    throw new AssertionError(e);
                }));
        return context;
    }

    /** The module named {@code name} among those the package creates, as the package list would. */
    @SuppressWarnings("unchecked")
    public static <T extends NativeModule> T module(ReactPackage reactPackage, ReactApplicationContext context, String name) {
        // Returns the first module whose getName equals name; if none matches, the test fails.
        for (NativeModule module : reactPackage.createNativeModules(context)) {
            if (module.getName().equals(name)) return (T) module;
        }
        throw new AssertionError("no module " + name);
    }

    /** A promise as JS holds it: the value it resolves with, or the code it rejects with. */
    public static final class Result {
        /**
         * Either callback counts this down, so whichever settles first ends the wait.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile Object value;
        private volatile String error;
        public final Promise promise = new PromiseImpl(args -> {
            // Resolve keeps its first argument, or null when it is called with none.
            value = args.length > 0 ? args[0] : null;
            done.countDown();
        }, args -> {
            // Reject reads the code key from the map passed as its first argument.
            error = ((ReadableMap) args[0]).getString("code");
            done.countDown();
        });

        /** Waits for the value, running the main thread's tasks meanwhile; fails on a rejection. */
        @SuppressWarnings("unchecked")
        public <T> T value() throws InterruptedException {
            await();
            if (error != null) throw new AssertionError("rejected: " + error);
            return (T) value;
        }

        /** Waits for the rejection's code; fails on a value. */
        public String error() throws InterruptedException {
            await();
            if (error == null) throw new AssertionError("resolved: " + value);
            return error;
        }

        private void await() throws InterruptedException {
            // Polls every 10 ms for up to 10 s and idles the main looper between polls, so that
            // tasks posted to the main thread get to run and can settle the promise.
            long end = System.currentTimeMillis() + 10_000;
            while (!done.await(10, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > end) throw new AssertionError("promise not settled");
            }
        }
    }
}
