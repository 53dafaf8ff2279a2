// Stand-in for the React Native image-crop-picker package (npm only, not served): no modules, no views.
package com.reactnative.ivpusic.imagepicker;

public class f_2 extends rnstubs.EmptyReactPackage {
}
