// Stand-in for the React Native file-system package (npm only, not served): no modules, no views.
package com.rnfs;

public class f_2 extends rnstubs.EmptyReactPackage {
}
