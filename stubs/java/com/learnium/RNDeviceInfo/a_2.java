// Stand-in for the React Native device-info package (npm only, not served): no modules, no views.
package com.learnium.RNDeviceInfo;

public class a_2 extends rnstubs.EmptyReactPackage {
}
