/*
 * Pairs response-time steps with a rate fraction and a chunk size in bytes, from 16 MiB down to
 * 128 KiB.
 */
package com.selrovik.keystone.android.upload.upload.enums

import java.math.BigDecimal

enum class NetworkRate(val responseTime: BigDecimal, val networkRate: BigDecimal, val chunkSize: Int) {
    /**
     * Response times rise by 2.0 per step from 0.5; RATE_0_875's chunk is 12 × 1048576 + 286 ×
     * 1024 = 12,875,776 bytes.
     */
    RATE_1_MAX(BigDecimal(.5), BigDecimal(1.0), 1024*1024*16),
    RATE_0_875(BigDecimal(2.5), BigDecimal(.875), 1024*1024*12+286*1024),
    RATE_0_750(BigDecimal(4.5), BigDecimal(.75),  1024*1024*9+56*1024),
    RATE_0_625(BigDecimal(6.5), BigDecimal(.625), 1024*1024*6+334*1024),
    RATE_0_500(BigDecimal(8.5), BigDecimal(.5),   1024*1024*4+96*1024),
    RATE_0_375(BigDecimal(10.5), BigDecimal(.375), 1024*1024*2+366*1024),
    RATE_0_250(BigDecimal(12.5), BigDecimal(.25),   1024*1024*1+120*1024),
    RATE_0_125(BigDecimal(14.5), BigDecimal(.125),    382*1024),
    RATE_0_MIN(BigDecimal(16.5), BigDecimal(0.0), 1024*128)
}
