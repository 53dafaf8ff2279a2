// Stand-in for the React Native touch-id package (npm only, not served): no modules, no views.
package co.eleken.react_native_touch_id_android;

public class a_2 extends rnstubs.EmptyReactPackage {
}
