// Stand-in for a third-party React Native telephony package known only by this shortened name (npm only, not served): no modules, no views.
package com.telephony;

public class f_2 extends rnstubs.EmptyReactPackage {
}
