/*
 * Named battery thresholds, each carrying a level of 20, 30 or 50.
 */
package com.selrovik.keystone.android.upload.upload.enums

enum class BatteryLevel(val level: Int) {
    CRITICAL(20),
    LOW(30),
    MIDDLE(50)
}
