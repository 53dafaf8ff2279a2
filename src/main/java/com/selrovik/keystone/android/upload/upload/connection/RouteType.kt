/*
 * Lists the kinds of connection route. Their titles serve as ConnectionPreferences key suffixes
 * and as the stored route type, and fromTitle matches them ignoring case, returning null when none
 * match.
 */
package com.selrovik.keystone.android.upload.upload.connection

enum class RouteType(val title: String) {
    NO_ROUTE(""),
    INTERNAL_DNS("internalDNSName"),
    INTERNAL("internalURL"),
    PF("portForwardURL"),
    RELAY("proxyURL");

    companion object {
        fun fromTitle(text: String): RouteType? {
            RouteType.values().forEach {
                if (it.title.equals(text, ignoreCase = true)) {
                    return it
                }
            }
            return null
        }
    }
}
