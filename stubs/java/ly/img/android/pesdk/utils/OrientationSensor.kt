// Stand-in for the editor SDK's OrientationSensor (the SDK is not served): a device sensor the
// editor stops while paused; nothing is read here.
package ly.img.android.pesdk.utils

class OrientationSensor private constructor() {
    fun stop() {}

    companion object {
        private val instance = OrientationSensor()

        @JvmStatic
        fun getInstance() = instance
    }
}
