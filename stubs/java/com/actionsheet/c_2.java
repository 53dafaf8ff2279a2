// Stand-in for an action-sheet React Native package (npm only, not served): no modules, no views.
package com.actionsheet;

public class c_2 extends rnstubs.EmptyReactPackage {
}
