// Stand-in for the Localytics SDK's upload kinds (the SDK is not served): the ones the in-tree
// upload threads name.
package com.localytics.androidx;

enum UploadType { ANALYTICS, MANIFEST, MARKETING }
