// Stand-in for the React Native check-package-installation package (npm only, not served): no modules, no views.
package com.rpt.reactnativecheckpackageinstallation;

public class a_2 extends rnstubs.EmptyReactPackage {
}
