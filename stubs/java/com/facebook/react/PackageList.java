// Stand-in for the PackageList that React Native's autolinking generates at build time from the
// app's npm dependencies. The app adds its third-party packages by hand, so in its plainest form
// the list holds React Native's own main package only.
package com.facebook.react;

import com.facebook.react.shell.MainPackageConfig;
import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

public class PackageList {

    private final ReactNativeHost reactNativeHost;
    private final MainPackageConfig config;

    public PackageList(ReactNativeHost reactNativeHost, MainPackageConfig config) {
        this.reactNativeHost = reactNativeHost;
        this.config = config;
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Arrays.<ReactPackage>asList(new MainReactPackage(config)));
    }
}
