// Stand-in for the React Native share package (npm only, not served): no modules, no views.
package cl.json;

public class b_2 extends rnstubs.EmptyReactPackage {
}
