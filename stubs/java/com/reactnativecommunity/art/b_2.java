// Stand-in for the React Native ART package (npm only, not served): no modules, no views.
package com.reactnativecommunity.art;

public class b_2 extends rnstubs.EmptyReactPackage {
}
