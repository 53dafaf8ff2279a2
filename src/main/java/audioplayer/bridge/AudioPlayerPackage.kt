/*
 * Registers the audio player with React Native: createNativeModules gives each new React context
 * one ReactNativeAudioPlayerModule, and createViewManagers supplies a
 * ReactNativeAudioPlayerViewManager for native views.
 */
package audioplayer.bridge

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.selrovik.reactnative.audioplayer.react.ReactNativeAudioPlayerModule
import com.selrovik.reactnative.audioplayer.react.ReactNativeAudioPlayerViewManager

class AudioPlayerPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule>
    {
        return mutableListOf<NativeModule>(ReactNativeAudioPlayerModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
    {
        return listOf(ReactNativeAudioPlayerViewManager())
    }

}
