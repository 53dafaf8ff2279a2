/*
 * Exposes MimeIntentManager to React Native as this package's only native module and adds no view
 * managers.
 */
package app.reactnative;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.mimeintent.MimeIntentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MimeIntentPackage implements ReactPackage {
  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // An empty list, so the package registers no custom views.
    return Arrays.<ViewManager>asList();
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();

    // A new manager is built on each call and bound to the given React context.
    modules.add(new MimeIntentManager(reactContext));


    return modules;
  }
}
