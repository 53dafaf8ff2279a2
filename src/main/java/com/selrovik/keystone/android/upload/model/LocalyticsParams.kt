/*
 * Mutable holder for a transfer's counts, transferred bytes, camera flag, device type, correlation
 * id and timing, defaulting to zero, false, an empty string and DeviceType.getDefault().
 */
package com.selrovik.keystone.android.upload.model

import com.selrovik.keystone.android.upload.upload.enums.DeviceType

data class LocalyticsParams(
  var totalCount: Int = 0,
  var imagesCount: Int = 0,
  var videosCount: Int = 0,
  var transferredSize: Long = 0,
  var isCamera: Boolean = false,
  var deviceType: DeviceType = DeviceType.getDefault(),
  var correlationId: String = "",
  var startTime: Long = 0,
  var duration: Long = 0
)
