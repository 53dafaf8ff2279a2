// Stand-in for the React Native mail package (npm only, not served): no modules, no views.
package com.chirag.RNMail;

public class a_2 extends rnstubs.EmptyReactPackage {
}
