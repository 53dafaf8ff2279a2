// Stand-in for the editor SDK's Transformation (the SDK is not served): a matrix taken from a pool;
// this one keeps no pool.
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix

class Transformation : Matrix() {
    fun recycle() {}
}
