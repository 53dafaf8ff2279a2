// Stand-in for the React Native network-info package (npm only, not served): no modules, no views.
package com.pusherman.networkinfo;

public class a_2 extends rnstubs.EmptyReactPackage {
}
