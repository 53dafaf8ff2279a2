/*
 * Runs a Callable on the main thread and hands its result back to the calling thread, which blocks
 * until the main looper has run it.
 */
package com.localytics.androidx;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

class MainThreadValueHandler extends Handler {
    private final static String TAG = MainThreadValueHandler.class.getSimpleName();

    private final static int MESSAGE_GET_VALUE = 1;

    private Logger logger;

    MainThreadValueHandler(Logger logger) {
        super(Looper.getMainLooper());
        this.logger = logger;
    }

    /**
     * Must not be called on the main thread, because get() would wait for a message that the same,
     * now blocked, looper has to process. If the callable throws or the wait is interrupted, the
     * error is logged and obj is returned as a fallback.
     */
    public <T> T getValue(Callable<T> callable, T obj) {
        FutureTask<T> futureTask = new FutureTask<>(callable);
        sendMessage(obtainMessage(MESSAGE_GET_VALUE, futureTask));
        try {
            return futureTask.get();
        } catch (Exception e) {
            logger.logException(Logger.LogLevel.ERROR, "A failure occurred while retrieving value from future", e);

            return obj;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        if (msg.what == MESSAGE_GET_VALUE) {
            logger.log(Logger.LogLevel.DEBUG, String.format("%s handler received MESSAGE_GET_VALUE", TAG));

            FutureTask<?> futureTask = (FutureTask<?>) msg.obj;
            // Running the task on the main thread completes the future that getValue is waiting
            // on.
            futureTask.run();
        }
    }
 }
