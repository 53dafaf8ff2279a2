// Stand-in for the editor SDK's ImglyState (the SDK is not served): a model bound to the settings
// of one session and, inside the editor, to its StateHandler.
package ly.img.android.pesdk.backend.model.state.manager;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;
import ly.img.android.Feature;
import ly.img.android.IMGLYProduct;

public class ImglyState {
    private SettingsHolderInterface settingsHolder;
    private StateHandler settingsHandler;

    public SettingsHolderInterface getSettingsHolder() {
        return settingsHolder;
    }

    /** Null outside a running editor. */
    public StateHandler getSettingsHandler() {
        return settingsHandler;
    }

    public IMGLYProduct getProduct() {
        return settingsHolder instanceof SettingsList ? ((SettingsList) settingsHolder).getProduct() : IMGLYProduct.PESDK;
    }

    void bind(SettingsHolderInterface holder, StateHandler handler) {
        boolean created = settingsHolder == null;
        settingsHolder = holder;
        if (handler != null) settingsHandler = handler;
        if (created) onCreate();
    }

    public void onCreate() {
    }

    public <T extends ImglyState> T getStateModel(Class<T> type) {
        return settingsHandler != null ? settingsHandler.get(type) : settingsHolder.getSettingsModel(type);
    }

    public <T extends ImglyState> T getStateModel(KClass<T> type) {
        return getStateModel(JvmClassMappingKt.getJavaClass(type));
    }

    public boolean hasFeature(Feature feature) {
        return settingsHolder != null && settingsHolder.hasFeature(feature);
    }

    public void dispatchEvent(String event) {
        if (settingsHandler != null) settingsHandler.dispatchEvent(event);
    }

    public boolean hasModelNonDefaultValue(Class<? extends ImglySettings> type) {
        return getStateModel(type).hasNonDefaults();
    }

    /** A model whose class the build lacks has no values set. */
    public boolean hasModelNonDefaultValue(String className) {
        try {
            return hasModelNonDefaultValue(Class.forName(className).asSubclass(ImglySettings.class));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
