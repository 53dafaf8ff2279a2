package app.autobackup

import com.selrovik.keystone.android.upload.upload.enums.NetworkRate

import java.math.BigDecimal
import java.util.LinkedList

/**
 * Keeps a rolling window of response times and maps their average onto a NetworkRate.
 */
class NetworkRateTracker {

    private val maxSamples = 5

    private val defaultRate = NetworkRate.RATE_0_375

    // Keeps only the latest maxSamples response times, dropping the oldest one first
    private val responseTimes = object : LinkedList<BigDecimal>() {
        @Synchronized
        override fun add(item: BigDecimal): Boolean {
            return if (size < maxSamples) {
                super.add(item)
            } else {
                super.removeFirst()
                super.add(item)
            }
        }
    }

    /**
     * Returns the rounded average of all response times.
     */
    private fun averageResponseTime(): BigDecimal {
        if (responseTimes.size > 0) {
            var total = BigDecimal(0.0)
            for (p in responseTimes) {
                total = total.add(p)
            }
            // The 2 is the rounding mode (ceiling), not a number of decimal places, so the result
            // keeps the scale of total. For example, samples 3.5 and 4.0 total 7.5 (scale 1), and
            // 7.5 / 2 gives 3.8, not 3.75.
            return total.divide(BigDecimal(responseTimes.size), 2)
        }
        return BigDecimal(0)
    }

    /**
     * Adds a new positive response time to the response time list.
     */
    fun addResponseTime(responseTime: Double) {
        BigDecimal(responseTime).let {
            // Zero and negative times are dropped, so a zero average can only mean no samples.
            // BigDecimal(Double) throws on NaN or infinity.
            if (it > BigDecimal.ZERO) {
                responseTimes.add(it)
            }
        }
    }

    /**
     * Returns the network rate based on the average response time.
     */
    fun getRate(): NetworkRate {
        val averageResponseTime = averageResponseTime()
        // With no samples yet, the default rate is returned instead of the fastest rate.
        if (averageResponseTime.compareTo(BigDecimal.ZERO) == 0) {
            return defaultRate
        }

        // Returns the first rate, in declaration order, whose responseTime exceeds the average,
        // and RATE_0_MIN when none does.
        for (rate in NetworkRate.values()) {
            if (averageResponseTime < rate.responseTime) {
                return rate
            }
        }
        return NetworkRate.RATE_0_MIN
    }
}
