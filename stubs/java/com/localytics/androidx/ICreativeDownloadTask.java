// Stand-in for the Localytics SDK's creative download task type (the SDK is not served); the
// in-tree CreativeDownloadListener only names it.
package com.localytics.androidx;

interface ICreativeDownloadTask {
}
