// Stand-in for a third-party React Native package known only by this shortened name (npm only, not served): no modules, no views.
package zg;

public class b_2 extends rnstubs.EmptyReactPackage {
}
