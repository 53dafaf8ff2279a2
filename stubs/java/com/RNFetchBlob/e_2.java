// Stand-in for the React Native fetch-blob package (npm only, not served): no modules, no views.
package com.RNFetchBlob;

public class e_2 extends rnstubs.EmptyReactPackage {
}
