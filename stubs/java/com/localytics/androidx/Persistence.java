// Stand-in for the Localytics SDK's persistence type (the SDK is not served); the in-tree upload
// threads only hand it to UploadThread.
package com.localytics.androidx;

interface Persistence {
}
