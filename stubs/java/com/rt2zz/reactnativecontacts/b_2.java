// Stand-in for the React Native contacts package (npm only, not served): no modules, no views.
package com.rt2zz.reactnativecontacts;

public class b_2 extends rnstubs.EmptyReactPackage {
}
