package com.solreno.wdt;

import android.annotation.TargetApi;
import android.util.Log;

import analytics.Analytics;
import analytics.UploadAnalytics;

import analytics2.AnalyticsTracker;

import app.data.AppDataHolder;

import app.di.CacheKeyFactory;
import app.di.ComponentApplication;
import app.di.IconResId;
import app.di.TextResId;

import app.media.Util;

import androidx.hilt.work.HiltWorkerFactory;
import androidx.work.Configuration;
import app.reactnative.MimeIntentPackage;

import app.share.ShareExtensionPackage;
import audioplayer.bridge.AudioPlayerPackage;

import com.actionsheet.c_2;
import com.bumptech.glide.Glide;
import com.facebook.common.logging.FLog;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainPackageConfig;
import com.facebook.soloader.SoLoader;
import com.solreno.wdt.cameraroll.CameraRollPackage;
import com.solreno.wdt.localimage.LocalImageViewPackage;
import com.solreno.wdt.localytics.RNLocalyticsPackage;
import com.solreno.wdt.photoview.PhotoViewPackage;
import com.solreno.wdt.theme.ThemeManagerPackage;
import com.solreno.wdt.webimage.WebImagePackage;
import com.github.ajalt.reprint.core.Reprint;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.reactnative.ivpusic.imagepicker.f_2;
import com.reactnativecommunity.art.b_2;
import com.selrovik.keystone.android.upload.model.AppData;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Exposes one React Native host for the whole process through a(), and builds the androidx.work
 * configuration from workerFactory in c().
 */
public final class MainApplication extends ComponentApplication implements ReactApplication, Configuration.Provider {

    /**
     * Must be assigned before getWorkManagerConfiguration() is called; while it is null,
     * getWorkerFactory throws.
     */
    public HiltWorkerFactory workerFactory;

    public String locale;

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {

        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            CacheKeyFactory cacheKeyFactory = new CacheKeyFactory();

            ImagePipelineConfig imagePipelineConfig = ImagePipelineConfig
                    .newBuilder(MainApplication.this)
                    .setCacheKeyFactory(cacheKeyFactory)
                    .setDownsampleEnabled(true)
                    .build();

            MainPackageConfig config = new MainPackageConfig.Builder()
                    .setFrescoConfig(imagePipelineConfig)
                    .build();

            // The host itself and the image pipeline config go into the main package, and the
            // extra packages below are appended to its list.
            PackageList mMainReactPackage = new PackageList(this, config);

            ArrayList<ReactPackage> mainPkgs = mMainReactPackage.getPackages();
            mainPkgs.add(new c_2());
            mainPkgs.add(new b_2());
            mainPkgs.add(new com.pusherman.networkinfo.a_2());
            mainPkgs.add(new com.learnium.RNDeviceInfo.a_2());
            mainPkgs.add(new u6.b_2());
            mainPkgs.add(new nd.a_2());
            mainPkgs.add(new PhotoViewPackage());
            mainPkgs.add(new dd.e_2());
            mainPkgs.add(new com.RNFetchBlob.e_2());
            mainPkgs.add(new fd.e_2());
            mainPkgs.add(new f_2());
            mainPkgs.add(new WebImagePackage());
            mainPkgs.add(new com.chirag.RNMail.a_2());
            mainPkgs.add(new be.a_2());
            mainPkgs.add(new d2.b_2());
            mainPkgs.add(new com.github.yamill.orientation.a_2());
            mainPkgs.add(new co.eleken.react_native_touch_id_android.a_2());
            mainPkgs.add(new cl.json.b_2());
            mainPkgs.add(new com.rnfs.f_2());
            mainPkgs.add(new id.f_2());
            mainPkgs.add(new com.telephony.f_2());
            mainPkgs.add(new zg.b_2());
            mainPkgs.add(new it.innove.a_2());
            mainPkgs.add(new com.rt2zz.reactnativecontacts.b_2());
            mainPkgs.add(new LocalImageViewPackage());
            mainPkgs.add(new com.reactnativecommunity.asyncstorage.c_2());
            mainPkgs.add(new yd.c_2());
            mainPkgs.add(new com.reactnative.dralerix.c_2());
            mainPkgs.add(new com.rpt.reactnativecheckpackageinstallation.a_2());
            mainPkgs.add(new RNLocalyticsPackage());
            mainPkgs.add(new com.solreno.wdt.pesdk.PESDKPackage());
            mainPkgs.add(new CameraRollPackage());
            mainPkgs.add(new ThemeManagerPackage());
            mainPkgs.add(new ShareExtensionPackage());
            mainPkgs.add(new MimeIntentPackage());
            mainPkgs.add(new AudioPlayerPackage());
            mainPkgs.add(new com.selrovik.solreno.WDTransferManagerPackage());

                    return mainPkgs;
        }

    };

    /**
     * getLocales() exists only from API 24; the annotation silences lint and adds no runtime
     * check.
     */
    @TargetApi(24)
    private Locale getDeviceLocale() {
        return getResources().getConfiguration().getLocales().get(0);
    }

    private void initUploadModel() {
        String applicationName = getString(TextResId.value);
        AppData appData = new AppData(MainActivity.class, applicationName, IconResId.value, Analytics.INSTANCE.getPipHashSalt(this));
        AppDataHolder.instance.initialize(this, appData, new UploadAnalytics());
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        Configuration a2 = new Configuration.Builder()
                .setWorkerFactory(getWorkerFactory())
                .build();

        return a2;
    }

    /**
     * Null until onCreate has run setLocale; until then this throws.
     */
    public final String getLocale() {
        String str = this.locale;

        if (str != null) {
            return str;
        }

        Intrinsics.throwUninitializedPropertyAccessException("locale");

        return null;
    }

    public final String computeLocale() {
        return getDeviceLocale()
                .toString();
    }

    public final HiltWorkerFactory getWorkerFactory() {
        HiltWorkerFactory a2 = this.workerFactory;
        if (a2 != null) {
            return a2;
        }
        Intrinsics.throwUninitializedPropertyAccessException("workerFactory");
        return null;
    }

    public final void setLocale(String str) {
        this.locale = str;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SoLoader.init(this, false);

        FLog.setLoggingDelegate(CrashlyticsLogger.getInstance());

        Reprint.initialize(this);

        // Verbose logging in debug-log mode, otherwise only levels above INFO
        Timber.plant(Util.INSTANCE.isDebugLogsEnabled(this)
                ? new Timber.DebugTree()
                : new ReleaseLogTree());

        AnalyticsTracker.INSTANCE.startSession(this);

        AndroidThreeTen.init(this);

        Analytics.INSTANCE.initSumo(this);

        // Stored in Locale.toString() form, e.g. language "en" with country "US" gives "en_US".
        setLocale(computeLocale());

        // AppData is built with the hash salt Analytics returns at this point, after initSumo has
        // run.
        initUploadModel();
    }

    @Override
    public void onLowMemory() {
        Glide.get(this).clearMemory();
        super.onLowMemory();
    }

    /**
     * Used when debug logs are off.
     */
    private static final class ReleaseLogTree extends Timber.Tree {

        public ReleaseLogTree() {}

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // Log.INFO is 4, so only WARN (5), ERROR (6) and ASSERT (7) reach logcat; t is never
            // printed.
            if (priority > 4) {
                Log.println(priority, tag, message);
            }
        }
    }
}
