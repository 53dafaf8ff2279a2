/*
 * Measures the throughput of one transfer: the start time is taken when the meter is built, finish
 * stamps the end time and byte count, and toString and elapsedSeconds read both, so they need
 * finish called first.
 */
package com.selrovik.keystone.android.upload.model

import java.text.DecimalFormat

class SpeedMeter {
    private val startTime: Long = System.currentTimeMillis()
    private var endTime: Long = 0
    var bytes: Int = 0
        private set

    fun finish(bytes: Int): SpeedMeter {
        endTime = System.currentTimeMillis()
        this.bytes = bytes
        return this
    }

    /**
     * Example: 5,242,880 bytes over 2,500 ms prints "[5 MB in 2.5 sec] 2 MB/s"; if finish lands in
     * the start millisecond, sec is 0 and the rate formats as infinity or NaN.
     */
    override fun toString(): String {
        val df = DecimalFormat("0.##")
        val mb = bytes / 1024.0 / 1024.0
        val sec = (endTime - startTime).toDouble() / 1000
        return ("[" + df.format(mb) + " MB in "
                + df.format(sec) + " sec] " + df.format(mb / sec) + " MB/s")
    }

    val elapsedSeconds: Double
        get() = (endTime - startTime).toDouble() / 1000
}
