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

import audioplayer.bridge.AudioPlayerPackage;

import com.actionsheet.c_2;
import com.facebook.react.j0_2;
import com.facebook.react.j_2;
import com.facebook.react.k0_2;
import com.facebook.react.t_2;
import com.facebook.soloader.SoLoader;
import com.solreno.wdt.localimage.LocalImageViewPackage;
import com.solreno.wdt.photoview.PhotoViewPackage;
import com.solreno.wdt.webimage.WebImagePackage;
import com.reactnative.ivpusic.imagepicker.f_2;
import com.reactnativecommunity.art.b_2;
import com.selrovik.keystone.android.upload.model.AppData;

import collections.l_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import t4.k_2;

/**
 * Exposes one React Native host for the whole process through a(), and builds the androidx.work
 * configuration from workerFactory in c().
 */
public final class MainApplication extends ComponentApplication implements t_2, androidx.work.a_2.c_2 {

    /**
     * Must be assigned before c() is called; while it is null, getWorkerFactory calls l_2.o and
     * then returns null.
     */
    public g0.a_2 workerFactory;

    public String locale;

    private final j0_2 reactNativeHost = new j0_2(this) {

        @Override
        public boolean q() {
            return false;
        }

        @Override
        protected List<k0_2> k() {
            CacheKeyFactory cacheKeyFactory = new CacheKeyFactory();

            k_2 imagePipelineConfig = k_2
                    .L.i(MainApplication.this)
                    .P(cacheKeyFactory)
                    .Q(true)
                    .a();

            e6.a_2 config = new e6.a_2.a_3()
                    .c(imagePipelineConfig)
                    .b();

            // The host itself and the image pipeline config go into the main package, and the
            // extra packages below are appended to its list.
            j_2 mMainReactPackage = new j_2(this, config);

            ArrayList<k0_2> mainPkgs = mMainReactPackage.a();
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
            mainPkgs.add(new AudioPlayerPackage());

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
        AppDataHolder.Companion.initialize(this, appData, new UploadAnalytics());
    }

    @Override
    public j0_2 a() {
        return reactNativeHost;
    }

    @Override
    public androidx.work.a_2 c() {
        androidx.work.a_2 a2 = new androidx.work.a_2.b_2()
                .b(getWorkerFactory())
                .a();

        return a2;
    }

    /**
     * Null until onCreate has run setLocale; in that case l_2.o is called and null is returned.
     */
    public final String getLocale() {
        String str = this.locale;

        if (str != null) {
            return str;
        }

        l_2.o("locale");

        return null;
    }

    public final String computeLocale() {
        return getDeviceLocale()
                .toString();
    }

    public final g0.a_2 getWorkerFactory() {
        g0.a_2 a2 = this.workerFactory;
        if (a2 != null) {
            return a2;
        }
        l_2.o("workerFactory");
        return null;
    }

    public final void setLocale(String str) {
        this.locale = str;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SoLoader.l(this, false);

        n3.a_2.w(CrashlyticsLogger.Companion.b());

        com.github.ajalt.reprint.core.b_2.e(this);

        // Verbose logging in debug-log mode, otherwise only levels above INFO
        ah.a_2.a.m(Util.INSTANCE.isDebugLogsEnabled(this)
                ? new ah.a_2.a_3()
                : new ReleaseLogTree());

        AnalyticsTracker.instance.startSession(this);

        cd.a_2.a(this);

        Analytics.INSTANCE.initSumo(this);

        // Stored in Locale.toString() form, e.g. language "en" with country "US" gives "en_US".
        setLocale(computeLocale());

        // AppData is built with the hash salt Analytics returns at this point, after initSumo has
        // run.
        initUploadModel();
    }

    @Override
    public void onLowMemory() {
        com.bumptech.glide.c_2.d(this).c();
        super.onLowMemory();
    }

    /**
     * Used when debug logs are off.
     */
    private static final class ReleaseLogTree extends ah.a_2.c_2 {

        public ReleaseLogTree() {}

        @Override
        protected void j(int priority, String tag, String message, Throwable t) {
            // Log.INFO is 4, so only WARN (5), ERROR (6) and ASSERT (7) reach logcat; t is never
            // printed.
            if (priority > 4) {
                Log.println(priority, tag, message);
            }
        }
    }
}
