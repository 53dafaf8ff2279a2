/*
 * JavaScript module named WebImageView. clearDiskCache runs a task off the UI thread that calls
 * into Glide and empties the shared ETag cache. The host lifecycle keeps that cache on storage: it
 * is saved on every pause and loaded on every resume.
 */
package com.solreno.wdt.webimage;

import android.os.AsyncTask;

import com.bumptech.glide.Glide;
import com.facebook.react.bridge.GuardedAsyncTask;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * The native calls behind the web image JavaScript API
 */
class WebImageViewModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private static class ClearDiskCacheTask extends GuardedAsyncTask<Void, Void> {
        private final ReactApplicationContext context;

        private ClearDiskCacheTask(ReactApplicationContext context) {
            super(context);
            this.context = context;
        }

        @Override
        protected void doInBackgroundGuarded(Void... params) {
            Glide.d(context).b();
            // Clearing the ETags here too stops OkHttpStreamLoader from sending If-None-Match for
            // entries the cache has just dropped.
            ImageEtagCache.getInstance().clear();
        }
    }

    private final ReactApplicationContext mContext;

    WebImageViewModule(ReactApplicationContext context) {
        super(context);

        mContext = context;
        context.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return "WebImageView";
    }

    @ReactMethod
    public void clearDiskCache() {
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        new ClearDiskCacheTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onHostDestroy() {
    }

    @Override
    public void onHostPause() {
        ImageEtagCache.getInstance().save(getReactApplicationContext());
    }

    @Override
    public void onHostResume() {
        ImageEtagCache.getInstance().load(getReactApplicationContext());
    }

}
