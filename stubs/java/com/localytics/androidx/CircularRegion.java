// Stand-in for the Localytics SDK's geofence region type (the SDK is not served); the in-tree
// LocalyticsStorage only names it.
package com.localytics.androidx;

class CircularRegion {
}
