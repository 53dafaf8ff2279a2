/*
 * Gathers the listeners, options and request settings for a native ad load through setter methods,
 * and U1 then passes all of them to a new AdLoader. Setters may be called in any order and more
 * than once, and each call overwrites its field. Any value never set reaches AdLoader as null,
 * except the two template maps, which start empty. Custom template click handlers and ads are kept
 * in two maps keyed by template id.
 */
package app.ads.internal;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.formats.PublisherAdViewOptions;
import com.google.android.gms.internal.ads.aa0;
import com.google.android.gms.internal.ads.da0;
import com.google.android.gms.internal.ads.ga0;
import com.google.android.gms.internal.ads.ja0;
import com.google.android.gms.internal.ads.k2_2;
import com.google.android.gms.internal.ads.kg0;
import com.google.android.gms.internal.ads.r30;
import com.google.android.gms.internal.ads.r40;
import com.google.android.gms.internal.ads.t90;
import com.google.android.gms.internal.ads.u30;
import com.google.android.gms.internal.ads.w90;
import com.google.android.gms.internal.ads.y30;
import com.google.android.gms.internal.ads.zzang;
import com.google.android.gms.internal.ads.zzjn;
import com.google.android.gms.internal.ads.zzpl;

/**
 * Collects listeners and options and builds an {@link AdLoader} from them.
 */
@k2_2
public final class NativeAdBuilder extends y30 {

    private final Context context;
    private final String adUnitId;
    private final kg0 settings;
    private final zzang versionInfo;

    private final AdExtras extras;

    private PublisherAdViewOptions publisherAdViewOptions;
    private zzjn adRequestParcel;

    private r30 adListener;
    private ga0 unifiedAdListener;

    private t90 contentAdListener;
    private ja0 appInstallAdListener;
    private r40 nativeAdOptions;

    private w90 adEventListener;
    /**
     * In this class only X3 writes to this map and to customTemplateAds, each time under the same
     * id, so both maps hold the same set of keys.
     */
    private s.g_2<String, da0> customTemplateClickHandlers;
    private s.g_2<String, aa0> customTemplateAds;

    private zzpl videoOptions;

    public NativeAdBuilder(Context context, String adUnitId, kg0 settings,
                    zzang versionInfo, AdExtras extras) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.settings = settings;
        this.versionInfo = versionInfo;
        // Created here rather than lazily, so U1 always passes non-null maps, even when no custom
        // template was registered.
        this.customTemplateClickHandlers = new s.g_2<>();
        this.customTemplateAds = new s.g_2<>();
        this.extras = extras;
    }

    @Override
    public final void A7(ga0 unifiedAdListener, zzjn adRequestParcel) {
        this.unifiedAdListener = unifiedAdListener;
        // The listener and the parcel are replaced together, so the loader never pairs one call's
        // listener with another call's parcel.
        this.adRequestParcel = adRequestParcel;
    }

    @Override
    public final void M5(zzpl videoOptions) {
        this.videoOptions = videoOptions;
    }

    @Override
    public final u30 U1() {
        // Each call builds a separate AdLoader from the fields' current values. Setter calls made
        // afterwards reassign this builder's fields and do not change the references already
        // handed to an existing loader.
        return new AdLoader(this.context, this.adUnitId, this.settings,
                this.versionInfo, this.adListener, this.contentAdListener, this.appInstallAdListener,
                this.adEventListener, this.customTemplateClickHandlers,
                this.customTemplateAds, this.videoOptions, this.nativeAdOptions, this.extras,
                this.unifiedAdListener, this.adRequestParcel, this.publisherAdViewOptions);
    }

    @Override
    public final void X3(String customTemplateId, da0 clickHandler,
                         aa0 ad) {
        // TextUtils.isEmpty is true for both null and "", so either one is rejected before any map
        // is touched, leaving both maps unchanged.
        if (TextUtils.isEmpty(customTemplateId)) {
            throw new IllegalArgumentException("Custom template ID for native custom template ad is empty. Please provide a valid template id.");
        }
        // The handler and the ad are stored under the same id so that the two maps stay aligned by
        // key; null values are stored as they are given.
        this.customTemplateClickHandlers.put(customTemplateId, clickHandler);
        this.customTemplateAds.put(customTemplateId, ad);
    }

    @Override
    public final void Y4(r40 options) {
        this.nativeAdOptions = options;
    }

    @Override
    public final void Z2(PublisherAdViewOptions options) {
        this.publisherAdViewOptions = options;
    }

    @Override
    public final void f7(w90 adEventListener) {
        this.adEventListener = adEventListener;
    }

    @Override
    public final void j7(ja0 appInstallAdListener) {
        this.appInstallAdListener = appInstallAdListener;
    }

    @Override
    public final void m6(t90 contentAdListener) {
        this.contentAdListener = contentAdListener;
    }

    @Override
    public final void u1(r30 adListener) {
        this.adListener = adListener;
    }
}
