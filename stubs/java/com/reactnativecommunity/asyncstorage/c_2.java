// Stand-in for the React Native async-storage package (npm only, not served): no modules, no views.
package com.reactnativecommunity.asyncstorage;

public class c_2 extends rnstubs.EmptyReactPackage {
}
