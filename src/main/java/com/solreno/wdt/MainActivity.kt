/*
 * Hosts the React Native component "solreno" and adds native lifecycle work around it. onCreate
 * applies a theme and starts the cast module. onResume registers a new power-connected receiver
 * and rebuilds the React context when the app locale has changed. onPause unregisters that
 * receiver, so it depends on onResume having run first. onNewIntent turns "backup stopped" and
 * "root not found" intent extras into dialogs whose text comes from AutoSettingsStore.
 */
package com.solreno.wdt

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import analytics2.AnalyticsTracker
import app.di.ThemeResId
import com.bumptech.glide.Glide
import com.facebook.react.ReactActivity
import com.reactnative.dralerix.DraleRixModule
import com.selrovik.keystone.android.upload.broadcastreceiver.PowerConnectionReceiver
import com.selrovik.keystone.android.upload.model.AutoSettingsStore

class MainActivity : ReactActivity() {

  private lateinit var powerConnectionReceiver: PowerConnectionReceiver

  private fun showDialog(title: String?, message: String?, buttonText: String?) {
    val builder = AlertDialog.Builder(this)
    builder
        .setMessage(message)
        .setTitle(title)
        .setCancelable(true)
        .setPositiveButton(buttonText, null)
    builder.show()
  }

  override fun getMainComponentName(): String {
    return "solreno"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is set before super.onCreate so the views built during creation use it.
    this.setTheme(ThemeResId.value)
    // Passing null instead of savedInstanceState means the framework restores no saved state.
    super.onCreate(null)
    DraleRixModule.initializeCast(this)
  }

  public override fun onDestroy() {
    super.onDestroy()

    AnalyticsTracker.closeUploadSession(applicationContext)
    Glide.get(this).clearMemory()
  }

  public override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Later getIntent calls then return this intent rather than the one that started the activity.
    setIntent(intent)

    val settings = AutoSettingsStore

    // A stopped-backup extra takes precedence over a root-not-found extra, and the manual-upload
    // flag only changes the title and body. Both dialogs use the same OK text.
    if (intent.hasExtra("isAutobackupStopped")) {
      showDialog(
        if (intent.hasExtra("isManualUpload")) settings.getStoppedManualNotificationTitle(this) else settings.getStoppedNotificationTitle(this),
        if (intent.hasExtra("isManualUpload")) settings.getStoppedManualNotificationBody(this) else settings.getStoppedNotificationBody(this),
        settings.getStoppedNotificationOk(this))
    } else if (intent.hasExtra("isRootNotFound")) {
      showDialog(
        settings.getNotFoundNotificationTitle(this),
        settings.getNotFoundNotificationBody(this),
        settings.getStoppedNotificationOk(this))
    }
  }

  override fun onPause() {
    // The lateinit receiver must have been assigned by onResume, and it is unregistered before
    // super.onPause.
    unregisterReceiver(powerConnectionReceiver)
    // An AssertionError from super.onPause is swallowed, so the pause still completes.
    try {
      super.onPause()
    } catch (e: AssertionError) {
    }
  }

  override fun onResume() {
    // A new receiver is created on each resume to pair with the unregister in onPause.
    powerConnectionReceiver = PowerConnectionReceiver()
    val intentFilter = IntentFilter(Intent.ACTION_POWER_CONNECTED)
    registerReceiver(powerConnectionReceiver, intentFilter)

    // Reload the React context when the app locale has changed
    val currentLocale = (application as MainApplication).locale
    val newLocale = (application as MainApplication).computeLocale()
    // The stored locale is updated before the background reload, so the next resume compares
    // against the new value.
    if (currentLocale != newLocale) {
      (application as MainApplication).locale = newLocale
      reactInstanceManager.recreateReactContextInBackground()
    }
    super.onResume()
  }
}
