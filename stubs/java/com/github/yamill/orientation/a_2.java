// Stand-in for the React Native orientation package (npm only, not served): no modules, no views.
package com.github.yamill.orientation;

public class a_2 extends rnstubs.EmptyReactPackage {
}
