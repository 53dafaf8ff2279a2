// Stand-in for the Cast React Native library's package (npm only, not served): no modules, no views.
package com.reactnative.dralerix;

public class c_2 extends rnstubs.EmptyReactPackage {
}
