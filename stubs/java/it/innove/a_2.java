// Stand-in for the React Native BLE manager package (npm only, not served): no modules, no views.
package it.innove;

public class a_2 extends rnstubs.EmptyReactPackage {
}
