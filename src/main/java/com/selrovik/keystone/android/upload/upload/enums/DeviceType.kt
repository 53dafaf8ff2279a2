/*
 * Names the device models with the titles stored by ConnectionPreferences. fromTitle needs an
 * exact, case-sensitive match, unlike RouteType, so "Monarch" does not find MONARCH. A title with
 * no match gives the same value as getDefault, so an unset or unrecognised device reads back as
 * MONARCH.
 */
package com.selrovik.keystone.android.upload.upload.enums

enum class DeviceType(val title: String) {
    AURORA("Aurora"),
    BLACK_CANYON("BlackCanyon"),
    BRYCE_CANYON("BryceCanyon"),
    DRAX("drax"),
    GLACIER("Glacier"),
    GRAND_TETON("GrandTeton"),
    KINGS_CANYON("MyCloud EX2"),
    LIGHTNING("MyCloud EX4"),
    MONARCH("monarch"),
    MONARCH2("monarch2"),
    PELICAN("pelican"),
    PELICAN2("pelican2"),
    RANGER_PEAK("RangerPeak"),
    ROCKET("rocket"),
    SEQUOIA("MyCloud"),
    SPRITE("Sprite"),
    YELLOWSTONE("Yellowstone"),
    YODA("yoda"),
    YODA_PLUS("yodaplus"),
    YODA_PLUS2("yodaplus2"),
    YOSEMITE("Yosemite"),
    ZION("MyCloud Mirror");

    companion object {
        fun fromTitle(text: String): DeviceType {
            values().forEach {
                if (it.title == text) {
                    return it
                }
            }
            /* Unknown titles fall back to MONARCH. */
            return MONARCH
        }

        fun getDefault(): DeviceType {
            return MONARCH
        }
    }
}
